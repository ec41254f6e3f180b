#!/bin/sh
# Puts the support library AARs' classes into target/classes, makes R for the app and each AAR
# package with Debian's aapt, and tells Robolectric where the resource apk is.
set -e
cd "$(dirname "$0")/target"
res=""
for aar in aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
    done
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | sort -u | paste -sd:)
mkdir -p generated-sources/r classes/com/android/tools
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res $res --extra-packages "$packages" \
    -J generated-sources/r -F resources.ap_
echo "android_resource_apk=$(pwd)/resources.ap_" > classes/com/android/tools/test_config.properties
