#!/usr/bin/env bash
# Does the Android build's part that Maven has no plugin for: unpacks the AARs that pom.xml copies into
# target/aars, links the app's and the libraries' resources with Debian's aapt into target/app.apk, compiles
# the R classes, and tells Robolectric where the apk and the manifest are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
[ -f $T/app.apk ] && [ -z "$(find pom.xml src/main/res src/main/AndroidManifest.xml -newer $T/app.apk)" ] && exit 0
rm -rf $T/aar $T/gen && mkdir -p $T/aar $T/gen $T/classes $T/test-classes/com/android/tools
res=() pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for f in $T/aars/$kind/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    if [ $kind = main ] && [ -d "$d/res" ]; then
      # aapt 1 on the API 29 framework knows no API 31+ folders nor android:lStar, and reads ids in its own form.
      rm -rf "$d"/res/*-v3[0-9]*
      find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$d/res")
      [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
  done
done
fw=/usr/share/android-framework-res/framework-res.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $fw \
  -J $T/gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/app.apk
# androidx.core reads this styleable field, whose attribute the API 29 framework lacks.
find $T/gen -name R.java -exec sed -i 's/\(public static final int \)ColorStateListItem_lStar\(=[0-9]*;\)/&\n\1ColorStateListItem_android_lStar\2/' {} +
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=com.obrara.ai
EOF
