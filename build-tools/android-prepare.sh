#!/usr/bin/env bash
# Run by maven-antrun-plugin in generate-sources, after maven-dependency-plugin has copied the
# AndroidX / Google libraries to $BUILD_DIR/aars/{main,test}/. It
#   1. extracts each jar, and each AAR's classes.jar (and libs/*.jar), into target/classes or target/test-classes,
#   2. copies the AARs' res/ (patched where API 29's aapt cannot link it) and assets/,
#   3. links app + AAR resources with Debian's aapt into target/android/resources.ap_, pinning the
#      app's ids with src/main/res/values/public.xml, and generates one R class per AAR package,
#   4. checks the pinned ids against src/main/java/com/example/R.java,
#   5. compiles the AAR R classes and writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
: "${BASEDIR:?}" "${BUILD_DIR:?}"
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
JAVA_BIN="${JAVA_HOME:+$JAVA_HOME/bin/}"
OUT="$BUILD_DIR/android"
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_R="$BASEDIR/src/main/java/com/example/R.java"

command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ] || { echo "apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$OUT" && mkdir -p "$OUT/res" "$OUT/assets" "$OUT/gen" "$BUILD_DIR/classes" "$BUILD_DIR/test-classes"

res_args=(-S "$BASEDIR/src/main/res")
main_pkgs=() test_pkgs=()
for scope in main test; do
  dest="$BUILD_DIR/classes"; [ "$scope" = test ] && dest="$BUILD_DIR/test-classes"
  for file in "$BUILD_DIR/aars/$scope"/*.jar; do (cd "$dest" && "${JAVA_BIN}jar" xf "$file"); done
  for file in "$BUILD_DIR/aars/$scope"/*.aar; do
    name="$(basename "$file" .aar)"; aar="$BUILD_DIR/aars/$scope/$name"
    rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && "${JAVA_BIN}jar" xf "$file")
    for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$dest" && "${JAVA_BIN}jar" xf "$jar")
    done
    pkg="$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    if [ "$scope" = main ]; then main_pkgs+=("$pkg"); else test_pkgs+=("$pkg"); fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
      cp -r "$aar/res" "$OUT/res/$name"
      res_args+=(-S "$OUT/res/$name")
    fi
    [ -d "$aar/assets" ] && cp -r "$aar/assets/." "$OUT/assets/"
  done
done
rm -rf "$BUILD_DIR/classes/META-INF/MANIFEST.MF" "$BUILD_DIR/test-classes/META-INF/MANIFEST.MF"

# aapt1 knows no <id name="x"/> shorthand: spell it as an item. API 29's framework has no
# android:lStar (API 31): drop it from androidx.core's ColorStateListItem (its R field is aliased below).
{ grep -rlZ --include='*.xml' -e '<id name=' -e '<attr name="android:lStar"' "$OUT/res" || true; } |
  xargs -0 -r sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d'

all_pkgs="$(printf '%s\n' "${main_pkgs[@]}" "${test_pkgs[@]}" | sort -u | paste -sd: -)"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  "${res_args[@]}" -J "$OUT/gen" --extra-packages "$all_pkgs" -F "$OUT/resources.ap_"

# The app's R class is the checked-in one: check that aapt gave the same ids.
app_pkg="$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)"
gen_app_r="$OUT/gen/${app_pkg//.//}/R.java"
fail=0
while read -r name id; do
  got="$(grep -E "public static int $name=" "$gen_app_r" | head -1 | sed -E 's/.*=(0x[0-9a-f]+);.*/\1/')"
  if [ "$got" != "${id,,}" ]; then echo "R.java id mismatch: $name is $id in R.java, aapt gave ${got:-nothing}" >&2; fail=1; fi
done < <(grep -E 'public static (final )?int [A-Za-z0-9_]+ *= *0x' "$APP_R" | sed -E 's/.* int ([A-Za-z0-9_]+) *= *(0x[0-9a-fA-F]+).*/\1 \2/')
[ "$fail" = 0 ] || exit 1
rm -rf "$OUT/gen/${app_pkg//.//}"
find "$OUT/gen" -name R.java -print0 | xargs -0 sed -i -E \
  's/^([[:space:]]*)public static int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static int ColorStateListItem_android_lStar = \2;/'

for p in "${main_pkgs[@]}"; do f="$OUT/gen/${p//.//}/R.java"; [ -f "$f" ] && echo "$f"; done | sort -u > "$OUT/r-main.txt"
for p in "${test_pkgs[@]}"; do f="$OUT/gen/${p//.//}/R.java"; [ -f "$f" ] && ! grep -qx "$f" "$OUT/r-main.txt" && echo "$f"; done | sort -u > "$OUT/r-test.txt" || true
"${JAVA_BIN}javac" -nowarn --release 8 -Xlint:-options -d "$BUILD_DIR/classes" @"$OUT/r-main.txt"
if [ -s "$OUT/r-test.txt" ]; then
  "${JAVA_BIN}javac" -nowarn --release 8 -Xlint:-options -d "$BUILD_DIR/test-classes" -cp "$BUILD_DIR/classes" @"$OUT/r-test.txt"
fi

mkdir -p "$BUILD_DIR/test-classes/com/android/tools"
cat > "$BUILD_DIR/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=com.example
PROPS
