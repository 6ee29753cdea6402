#!/usr/bin/env bash
# Compiles src/main/res with the libraries' resources (unpacked by libs/unpack-aars.sh) into R classes
# for nl.melbetor, nl.alverex.wemalibrary and each library, and into the resource package that Robolectric
# loads. androidx.cardview gets no generated R: the first commit's src/main/java/androidx/cardview/R.java is it.
set -eu
app=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$app")
out=$app/target
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
args=()
packages=nl.alverex.wemalibrary
for lib in "$top"/libs/target/aar/*/; do
  [ -d "$lib/res" ] && args+=(-S "$lib/res")
  if [ -s "$lib/R.txt" ]; then
    package=$(grep -o 'package="[^"]*"' "$lib/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ "$package" = androidx.cardview ] || packages="$packages:$package"
  fi
done
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$top/src/main/res" "${args[@]}" --extra-packages "$packages" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=nl.melbetor
EOT
