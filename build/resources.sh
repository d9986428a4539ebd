#!/bin/bash
# Unpacks the AARs' classes into <out>/classes and builds R and <out>/resources.ap_ with Debian's aapt.
set -e
out=${1:-target}
mkdir -p "$out/classes" "$out/generated-sources/r"
res=(); pkgs=()
for a in "$out"/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
own=com.meltarix.portal.mobilemessenger.library:com.meltarix.portal.android.android.lib:com.meltarix.davsync
extra=$(IFS=:; echo "$own:${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  --extra-packages "$extra" -F "$out/resources.ap_"
# aapt writes a Manifest class for the manifest's <permission>s; the app has its own (com/melletix/k9/Manifest.java).
rm -f "$out/generated-sources/r/com/melletix/k9/Manifest.java"
