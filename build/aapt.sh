#!/usr/bin/env bash
# Runs Debian's aapt over the app's res/ and the unpacked libraries' res/ (target/libs), writes
# R.java for the app and the libraries' packages, packages resources.ap_, puts the libraries'
# classes into target/classes (androidx.test's go on surefire's class path), copies the apklib
# sources that are compiled from source, and writes Robolectric's test_config.properties.
set -euo pipefail
T="$1"; B="$(cd "$(dirname "$0")/.." && pwd)"; L="$T/libs"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/generated-sources/libs"
# unpack each AAR and apklib beside itself, then classes.jar of each AAR
for a in $(find "$L" -name '*.aar' -o -name '*.apklib'); do d="${a%.*}"; [ -d "$d" ] || { mkdir -p "$d"; (cd "$d" && unzip -qo "$a"); }; done
for cj in $(find "$L" -name classes.jar); do
  case "$cj" in */androidx/*) continue;; esac
  (cd "$T/classes" && unzip -qqo "$cj" -x "META-INF/*" 2>/dev/null || true)
done
# apklib sources: all of PullToRefresh, two files of ViewPagerIndicator
PTR=$(find "$L/com/github/chrisbanes/pulltorefresh" -maxdepth 5 -type d -name src | head -1); [ -d "$PTR/com" ]
cp -r "$PTR"/. "$T/generated-sources/libs/"
VPI=$(find "$L/com/viewpagerindicator" -maxdepth 5 -type d -name src | head -1); [ -d "$VPI/com" ]
mkdir -p "$T/generated-sources/libs/com/viewpagerindicator"
cp "$VPI"/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java "$T/generated-sources/libs/com/viewpagerindicator/"
# res dirs and packages of the libraries
args=(); pkgs=()
for m in $(find "$L" -name AndroidManifest.xml | sort); do
  d=$(dirname "$m")
  case "$d" in */androidx/*|*/org/robolectric/*) continue;; esac
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); pkgs+=("$p"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${args[@]}" -A "$B/src/main/assets" -I "$FW" -F "$T/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
# The app keeps its own Manifest class (src/main/java/com/talderex/highlife/Manifest.java).
rm -f "$T/generated-sources/r/com/talderex/highlife/Manifest.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.talderex.highlife
P
