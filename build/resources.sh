#!/usr/bin/env bash
# Android build steps that Maven lacks, run at generate-sources with the project root as the working
# directory and Capacitor's src/main as $1:
#  - unzips each AAR that dependency:copy-dependencies put in target/aar: classes onto the class
#    path (target/classes), res for aapt;
#  - links the app's, Capacitor's and the AARs' resources and assets with Debian's aapt into
#    target/resources.ap_, the apk that Robolectric reads (src/test/resources/.../test_config.properties),
#    and writes R for Capacitor and the AAR packages (the app's own R.java files are hand-written).
set -euo pipefail
capacitor=$1
out=target
mkdir -p $out/classes $out/assets $out/generated-sources/r
res_args=(-S src/main/res -S "$capacitor/res")
packages=()
for aar in $out/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $out/classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt v1 reads no <id> tag, and the API 29 framework has no android:lStar (API 31): it becomes
    # a local attribute whose R field keeps its name (ColorStateListItem_android_lStar).
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
    res_args+=(-S "$dir/res")
  fi
done
cp -r src/main/assets/. "$capacitor/assets/." $out/assets/
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" -A $out/assets -F $out/resources.ap_ -J $out/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$extra"
