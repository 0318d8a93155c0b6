#!/usr/bin/env bash
# Unpacks the libraries' AARs (their classes into target/classes, which every compiler and the tests
# see), copies the compile set (build/compile-set/*.txt) into target/selected, and links the app's and
# the libraries' resources with aapt into R.java there and into the resource apk Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
sel=target/selected
rm -rf "$sel" && mkdir -p "$sel"
{ cat build/compile-set/*.txt | grep -v '^#' | grep . || true; } | (cd src/main/java && xargs -r cp --parents -t "$top/$sel")

mkdir -p target/classes target/aar
for aar in target/aar-files/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  [ -d "$dir" ] && continue
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
  done
done

libres=() packages=()
for dir in target/aar/*/; do
  name=$(basename "$dir")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] || continue
  out=target/aar-res/$name
  if [ ! -d "$out" ]; then
    mkdir -p "$out" && cp -r "$dir/res" "$out/"
    # aapt 10 rejects the short <id name="x"/> form
    find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name=#<item type="id" name=#g; s#</id>#</item>#g' {} +
  fi
  libres+=(-S "$out/res")
done
packages+=($(cat build/r-packages.txt))
extra=$(printf '%s\n' "${packages[@]}" | grep . | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${libres[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$sel" --extra-packages "$extra" -F target/resources.ap_

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
android_custom_package=com.daldetia
PROPS
