#!/bin/sh
# Build step for the Android parts that Maven has no plugin for (run by the pom in generate-sources):
# the classes of the AAR libraries go on the class path, aapt makes R.java and the resource package
# that Robolectric loads, and test_config.properties tells Robolectric where they are.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-res
RES=""
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "$T/aar-res/$name" && mkdir -p "$T/aar-res/$name"
    (cd "$T/aar-res/$name" && unzip -qo "../../../$aar" 'classes.jar' 'res/*' 2>/dev/null || true)
    if [ -f "$T/aar-res/$name/classes.jar" ]; then (cd $T/classes && unzip -qo "../aar-res/$name/classes.jar"); fi
    if [ -d "$T/aar-res/$name/res" ]; then RES="$RES -S $T/aar-res/$name/res"; fi
done
rm -rf $T/classes/META-INF
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
    -J $T/generated-sources/r -F $T/app.ap_
B=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_resource_apk=$B/$T/app.ap_
android_custom_package=com.seldetor.instameter2
PROPS
