#!/bin/bash
# Build step run by Maven before compiling: unpacks the aar libraries that Maven copied to
# target/aars, puts their classes on the class path (target/classes), compiles the resources
# with aapt into target/app.ap_ and the R classes, and writes Robolectric's test config.
set -e
cd "$(dirname "$0")/.."
root=$(pwd)
out=${1:-$root/target}
mkdir -p $out/classes $out/test-classes/com/android/tools $out/generated-sources/r $out/unpacked

extra=""
res=""
for aar in $out/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/unpacked/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && { unzip -q -o "$jar" -d $out/classes -x 'META-INF/*' || [ $? -eq 11 ]; } 2>/dev/null
        done
        touch "$dir/.done"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && extra="$extra:$pkg"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res="$res -S $dir/res"
    fi
done

aapt package -f -m --auto-add-overlay --extra-packages "${extra#:}" \
    -J $out/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $res \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $out/app.ap_

cat > $out/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$out/app.ap_
android_custom_package=com.welmenex.mobiletv.Saramad
EOF
