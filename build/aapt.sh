#!/bin/sh
# Unpacks the support library's .aar files and compiles the app's resources with them.
set -e
t=target
rm -rf $t/aar-res && mkdir -p $t/aar-res $t/classes $t/generated-sources/aapt $t/test-classes/com/android/tools
res="-S src/main/res" pkgs=""
for aar in $t/aar/*.aar; do
  n=$(basename $aar .aar)
  unzip -o -q $aar classes.jar -d $t/aar-res/$n
  (cd $t/classes && unzip -o -q ../aar-res/$n/classes.jar)
  unzip -o -q $aar 'res/*' AndroidManifest.xml -d $t/aar-res/$n 2>/dev/null || true
  [ -d $t/aar-res/$n/res ] && res="$res -S $t/aar-res/$n/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar-res/$n/AndroidManifest.xml)
  pkgs="$pkgs${pkgs:+:}$p"
done
aapt package -f -m -0 "" --auto-add-overlay --extra-packages "$pkgs" -J $t/generated-sources/aapt \
  -M src/main/AndroidManifest.xml $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
# Robolectric needs androidx.test:monitor, which comes as an .aar: its classes go on the test class path
unzip -o -q "$1/androidx/test/monitor/1.8.0/monitor-1.8.0.aar" classes.jar -d $t/aar-test
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
P
