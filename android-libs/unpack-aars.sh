#!/bin/bash
# Unzips every AAR copied to target/aars: its classes (and libs/*.jar) go into target/classes,
# its res folder stays for aapt; target/aapt-res lists the -S folders, target/aapt-packages the R packages.
cd "$(dirname "$0")/target" || exit 1
jar_into_classes() { unzip -qo "$1" -d classes -x 'META-INF/*'; [ $? -le 1 ] || [ $? -eq 11 ]; }
: > aapt-res; packages=""
for f in $(find aars -name '*.aar' | sort); do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d" || exit 1
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d classes -x 'META-INF/*'; r=$?; [ $r -le 1 ] || [ $r -eq 11 ] || exit 1; fi
  done
  if [ -s "$d/R.txt" ]; then
    [ -d "$d/res" ] && echo "$PWD/$d/res" >> aapt-res
    packages="$packages${packages:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
echo -n "$packages" > aapt-packages
