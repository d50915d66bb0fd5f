#!/bin/sh
# Run by Maven in process-resources: puts the AARs' classes into target/classes, compiles the app's and the
# AARs' resources with Debian's aapt into target/resources.apk, compiles the libraries' R classes and tells
# Robolectric where the manifest and the APK are.
set -e
t=target
rm -rf $t/aar-x $t/gen
mkdir -p $t/aar-x $t/gen $t/classes/com/android/tools
res=""
packages=""
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $aar .aar)
  unzip -qo $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do
    if [ -f $jar ]; then unzip -qo $jar -d $t/classes; fi
  done
  if [ -d $d/res ]; then
    # aapt v1 knows no <id> tag and API 29 has no android:lStar
    find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res="$res -S $d/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
# API 29's framework has no android:dataExtractionRules (API 31): aapt gets the manifest without it
sed '/dataExtractionRules/d' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${packages#:} -J $t/gen -F $t/resources.apk
rm $t/gen/com/example/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$t/resources.apk" > $t/classes/com/android/tools/test_config.properties
