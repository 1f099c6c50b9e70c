#!/usr/bin/env bash
# Links src/main/res with the unpacked AndroidX AARs' resources through Debian's aapt2 and writes R for the app
# and every library package; puts the AARs' classes on the classpath and tells Robolectric where the app is.
# Usage: link-resources.sh <build dir> <framework-res.apk>
set -euo pipefail
out=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$out/aars
work=$out/aapt
rm -rf "$aars" "$work" "$out/generated-sources/r"
mkdir -p "$aars" "$work" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"
for f in "$out"/aar-files/*.aar; do unzip -qo "$f" -d "$aars/$(basename "$f" .aar)"; done

overlays=()
packages=()
for aar in "$aars"/*/; do
  name=$(basename "$aar")
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes"
  [ -f "$aar/AndroidManifest.xml" ] &&
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  if [ -d "$aar/res" ]; then
    # API 29's framework has no android:lStar; the library's code only reads the generated field's name.
    find "$aar/res" -name '*.xml' -exec sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
    aapt2 compile --dir "$aar/res" -o "$work/$name.zip"
    overlays+=(-R "$work/$name.zip")
  fi
done

aapt2 compile --dir "$root/src/main/res" -o "$work/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" --auto-add-overlay -A "$root/src/main/assets" \
  --stable-ids "$root/src/main/stable-ids.txt" "${overlays[@]}" -R "$work/app.zip" \
  --java "$out/generated-sources/r" --extra-packages "$extra" -o "$out/app.apk"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/app.apk
android_merged_assets=$root/src/main/assets
android_custom_package=com.meltavo.mealwidget
EOF
