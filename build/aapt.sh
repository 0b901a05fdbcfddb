#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes,
# and makes the R classes of the app and of each AAR that has resources, and the resource
# table that Robolectric loads (target/resources.ap_).
set -e
top=$(pwd); out=target/generated-sources/r
mkdir -p "$out" target/classes
res=""; packages=""
for aar in target/aar/*.aar; do
  d="${aar%.aar}"
  mkdir -p "$d"
  (cd "$d" && jar xf "$top/$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd target/classes && jar xf "$top/$j" && rm -rf META-INF)
  done
  [ -d "$d/res" ] || continue
  # this aapt knows <item type="id"> but not the newer <id> tag, nor attributes past API 29
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's#<attr name="android:lStar"/>##g' {} +
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  res="$res -S $d/res"; packages="$packages:$p"
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" \
  -J "$out" -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
