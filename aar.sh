#!/bin/bash
# Maven can't use AARs: unpack their jars onto the class path, build the resources with aapt.
# Run by the pom: "aar.sh main" (generate-sources), "aar.sh test" (generate-test-sources).
set -euo pipefail
cd target
if [ "$1" = test ]; then
  for a in aar/test/*.aar; do
    [ -e aar/main/${a##*/} ] && continue
    d=aar/x/$(basename $a .aar)
    unzip -qo $a -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -e $j ] && unzip -qo $j -d test-classes; done
  done
  mkdir -p test-classes/com/android/tools
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=space.garbedex.starfablereply\n' \
    $PWD/res.apk $PWD/../src/main/AndroidManifest.xml > test-classes/com/android/tools/test_config.properties
  exit
fi
rm -rf aar/x r && mkdir -p aar/x classes r
res=() pkgs=()
for a in aar/main/*.aar; do
  d=aar/x/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -e $j ] && unzip -qo $j -d classes; done
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
# aapt 10 knows neither the <id name=".."/> shorthand nor android:lStar (API 31).
sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"/d' aar/x/*/res/values*/*.xml
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --custom-package throwaway.r --extra-packages $extra -J r -F res.apk
rm -r r/throwaway  # the app uses its own src/main/java/.../R.java
sed -i 's/int ColorStateListItem_lStar = \([0-9]*\);/&\n  public static final int ColorStateListItem_android_lStar = \1;/' r/androidx/core/R.java
