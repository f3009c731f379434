#!/usr/bin/env bash
# Android build step that Maven lacks: unpacks the AARs that Maven fetched (classes onto the class
# path, res beside the app's), runs Debian's aapt to make R and the resource package, and tells
# Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=()
packages=()
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  -F $t/resources.ap_ --extra-packages "$extra"
for aar in $t/test-aars/*.aar; do
  unzip -p "$aar" classes.jar > $t/test-aar.jar && unzip -qo $t/test-aar.jar -d $t/test-classes
done
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.christlobby.chat
PROPS
