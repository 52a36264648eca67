#!/bin/bash
# Called by pom.xml with the AAR dependencies: unpacks their classes and resources, makes R for the
# app and every library with Debian's aapt, and tells Robolectric where the manifest and resources are.
set -e
t=target; rm -rf $t/aar $t/r; mkdir -p $t/aar $t/r $t/classes $t/test-classes/com/android/tools
res=(); pkgs=()
for a in "$@"; do
  d=$t/aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  [ ! -d "$d/res" ] || { find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +; res+=(-S "$d/res"); }
  pkgs+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -J $t/r -F $t/app.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lanvavel.moonlight\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.ap_" > $t/test-classes/com/android/tools/test_config.properties
