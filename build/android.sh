#!/bin/sh
# Puts the Android libraries (target/deps) on the class path and makes R and the resources apk:
# each AAR's classes.jar and libs/*.jar and each plain jar are unpacked into target/classes, its
# resources are cleaned for Debian's aapt, and aapt links them with src/main/res.
set -e
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/generated-sources/r
aapt dump resources $FW | sed -n 's/.* android:attr\/\([A-Za-z_]*\):.*/\1/p' | sort -u > $T/aar/known-attrs
res="" pkgs=""
for f in $T/deps/*.jar; do unzip -q -o "$f" -d $T/classes; done
for f in $T/deps/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  [ -d "$d/res" ] || continue
  find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' -exec rm -r {} +
  find "$d/res" -name '*.xml' -exec perl -0pi -e '
    BEGIN { open K, "<", "'$T'/aar/known-attrs"; %k = map { chomp; $_ => 1 } <K> }
    s/<id name=/<item type="id" name=/g;
    s/<(macro|public|overlayable)\b.*?(\/>|<\/\1>)//gs;
    s/<attr name="android:(\w+)"[^>]*\/>/$k{$1} ? $& : ""/ge;
    s/<item name="android:(\w+)"[^>]*>.*?<\/item>/$k{$1} ? $& : ""/gse;
    s/\s+android:(\w+)="[^"]*"/$k{$1} ? $& : ""/ge;' {} +
  res="$res -S $d/res"
done
rm -f $T/classes/META-INF/MANIFEST.MF
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I $FW --extra-packages "${pkgs#:}" -J $T/generated-sources/r -F $T/app.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=app.zaldetec.android
P
