/*
 * Sends one attendance record as a JSON POST to a webhook URL, off the caller's thread. A single
 * shared OkHttp client serves every call, and each call starts its own IO coroutine and returns at
 * once. The caller gets no result, and failures are only logged.
 */
package com.example.util

import android.content.Context
import android.util.Log
import com.example.data.model.DailyAttendance
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object GoogleSheetSyncManager {
    private const val TAG = "GoogleSheetSync"
    /**
     * Built once and reused by every sync; a connect or read that exceeds 15 seconds throws and is
     * caught below.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    fun syncAttendanceRecord(context: Context, webhookUrl: String, record: DailyAttendance) {
        // A blank or whitespace-only URL turns syncing off, so nothing is sent and no coroutine
        // starts.
        if (webhookUrl.isBlank()) {
            return // Skip if no URL is configured
        }

        // The blocking execute call below runs on the IO dispatcher, never on the calling thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val jsonObject = JSONObject().apply {
                    put("recordId", record.recordId)
                    put("empCode", record.empCode)
                    put("empName", record.empName)
                    put("date", record.date)
                    put("punchIn", record.punchIn)
                    put("punchOut", record.punchOut)
                    put("workHours", record.workHours)
                    put("status", record.status)
                    put("lateMinutes", record.lateMinutes)
                    put("manualStatus", record.manualStatus)
                }

                val requestBody = jsonObject.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                val request = Request.Builder()
                    .url(webhookUrl)
                    .post(requestBody)
                    .build()

                // Any HTTP status counts as finished: the code is logged and nothing is retried.
                val response = client.newCall(request).execute()
                Log.d(TAG, "Google Sheet sync response code: ${response.code}")
                response.close()
            } catch (e: Exception) {
                Log.e(TAG, "Google Sheet sync failed: ${e.message}")
            }
        }
    }
}
