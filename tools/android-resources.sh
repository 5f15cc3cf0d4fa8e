#!/usr/bin/env bash
# Build step (Maven runs it at generate-sources): unpacks the Android libraries that Maven copied to
# target/android, puts their classes on the class path, takes the viewpagerindicator sources that the
# layouts use, and runs Debian's aapt: R.java for the app and for each library whose resources it
# links, and the resource package that Robolectric loads (named in test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD lib=target/android gen=target/generated-sources/android
rm -rf "$gen" && mkdir -p "$gen" target/classes target/test-classes target/classes/com/android/tools
unzip() { python3 -m zipfile -e "$1" "$2"; }
res=() packages=()
for aar in "$lib"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip "$aar" "$dir"
  classes=target/classes
  case $(basename "$aar") in *.monitor-*) classes=target/test-classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip "$dir/classes.jar" "$classes"
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for apklib in "$lib"/*.apklib; do
  dir=${apklib%.apklib}
  rm -rf "$dir" && unzip "$apklib" "$dir"
  res+=(-S "$dir/res") packages+=(com.viewpagerindicator)
  mkdir -p "$gen/com/viewpagerindicator"
  cp "$dir"/src/com/viewpagerindicator/{PageIndicator,CirclePageIndicator}.java "$gen/com/viewpagerindicator/"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$lib/resources.ap_"
cat > target/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$lib/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.pelronex.google.cutememo
PROPS
