#!/usr/bin/env bash
# Does the Android part of the build that Gradle would do: unpacks the AARs that Maven copied to
# target/aar, puts their classes in target/classes, and has Debian's aapt make the resource
# package target/app.apk (with the app's and Capacitor's assets) and the R classes.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/android
rm -rf "$out" target/generated-sources/r
mkdir -p "$out/assets" target/classes target/generated-sources/r
res=()
packages=()
for aar in target/aar/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name="…"/> nor Android 12's attribute android:lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
cp -r src/main/assets/. "$cap/assets/." "$out/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$out/assets" -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/app.apk
