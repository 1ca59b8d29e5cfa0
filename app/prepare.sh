#!/bin/bash
# Compiles the app's resources with Debian's aapt into target/resources.ap_ and R sources (for the app
# and every AAR package, one set of ids), and unzips the test-only AARs' classes for surefire.
app=$(cd "$(dirname "$0")" && pwd); root=$(dirname "$app"); libs=$root/android-libs/target; out=$app/target
mkdir -p "$out/generated-sources/r" "$out/assets" "$out/test-aar-classes" || exit 1
res=(); while read -r d; do res+=(-S "$d"); done < "$libs/aapt-res"
packages=$(tr ':' '\n' < "$libs/aapt-packages" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$out/assets" \
  -S "$root/src/main/res" "${res[@]}" --extra-packages "$packages" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" || exit 1
for f in $(find "$out/test-aars" -name '*.aar' 2>/dev/null); do
  unzip -qo "$f" classes.jar -d "$out/tmp-aar" && unzip -qo "$out/tmp-aar/classes.jar" -d "$out/test-aar-classes" -x 'META-INF/*'
done
exit 0
