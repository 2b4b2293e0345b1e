#!/bin/sh
# Unpacks the Android libraries (aar) and builds R.java and the resource package with aapt.
set -e
T=target
rm -rf $T/aar
for aar in $T/aars/*.aar; do
  n=$(basename $aar .aar)
  mkdir -p $T/aar/$n
  unzip -qo $aar classes.jar 'res/*' AndroidManifest.xml -d $T/aar/$n 2>/dev/null || true
  [ -f $T/aar/$n/classes.jar ] && unzip -qo $T/aar/$n/classes.jar -d $T/classes -x META-INF/MANIFEST.MF 2>/dev/null || true
done
sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' $T/aar/*/res/values/values.xml
sed -i 's/"@id\//"@+id\//g' $T/aar/*/res/layout*/*.xml
PKGS=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/*/AndroidManifest.xml | sort -u | tr '\n' ':')
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  $(for d in $T/aar/*/res; do echo -S $d; done) -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages ${PKGS%:} -F $T/resources.ap_
mkdir -p $T/classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.velmerex.usholli\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/classes/com/android/tools/test_config.properties
