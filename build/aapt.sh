#!/bin/bash
# Unpacks the AAR dependencies, generates R with Debian's aapt and the resource APK Robolectric reads,
# and makes the stand-in server's key store (also the app's trust store in tests).
set -e
T="$1"; FW="$2"; ADDR="${3:-127.0.0.1}"; B="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=(); PKGS="com.brineno.app.res"
for aar in "$T"/aar/*/*.aar; do
  d="${aar%.aar}.d"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'; done
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} + 2>/dev/null || true
  fi
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"; fi
done
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -I "$FW" -S "$B/src/main/res" "${RES[@]}" \
  -A "$B/src/main/assets" --extra-packages "$PKGS" -J "$T/generated-sources/r" -F "$T/app.ap_" >"$T/aapt.log" 2>&1 \
  || { grep -v "warning" "$T/aapt.log" | head -50; exit 1; }
echo "android_resource_apk=$T/app.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
if [ ! -f "$T/stub.p12" ]; then
  hosts=$(awk '{for (i=1;i<=NF;i++) printf "dns:%s,", $i}' "$B/stubs/hosts")
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=${hosts}ip:127.0.0.1" -storetype PKCS12 -keystore "$T/stub.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
fi
echo "$ADDR $(cat "$B/stubs/hosts")" > "$T/hosts"
