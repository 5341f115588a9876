#!/bin/sh
# Unpacks each AAR in the current folder (classes into $2, res beside it) and makes R and the
# resource APK with Debian's aapt. Called by the pom: aapt.sh BASEDIR CLASSES GEN APK
set -e
base=$1 classes=$2 gen=$3 apk=$4
res="-S $base/src/main/res" pkgs=""
for aar in *.aar; do
  d="x/${aar%.aar}"
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$d" || [ $? -eq 11 ]
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d "$classes"; fi
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" $res \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" -J "$gen" -F "$apk"
