package com.example;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f080074;

    public static int ic_launcher_foreground = 0x7f080075;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001e;

    public static int default_web_client_id = 0x7f0f003f;

    public static int firestore_database_id = 0x7f0f004b;

    public static int gcm_defaultSenderId = 0x7f0f004c;

    public static int google_api_key = 0x7f0f0050;

    public static int google_app_id = 0x7f0f0051;

    public static int google_crash_reporting_api_key = 0x7f0f0052;

    public static int google_storage_bucket = 0x7f0f0053;

    public static int project_id = 0x7f0f0091;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication = 0x7f100110;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f120000;
  }
}
