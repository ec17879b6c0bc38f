#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): takes each unpacked AAR's classes into the build, compiles
# the app's and the AARs' resources with aapt2, links them against Debian's framework-res.apk into the
# resource apk that Robolectric loads, and generates R for the app and for every AAR package.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/res-link
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/flat" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

packages=()
overlays=()
for file in "$target"/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  aar=$target/aar/$name
  rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && unzip -qo "$file")
  [ -f "$aar/classes.jar" ] && (cd "$target/classes" && unzip -qo "$aar/classes.jar")
  [ -f "$aar/AndroidManifest.xml" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    aapt2 compile --dir "$aar/res" -o "$work/flat/$name.zip"
    overlays+=(-R "$work/flat/$name.zip")
  fi
done
aapt2 compile --dir "$base/src/main/res" -o "$work/flat/app.zip"

# The hand-written com.zaldedor.sdk.ui.R keeps its numbers: its resources get those ids.
awk '/static final class/ {type=$5} type == "styleable" {next} /public static final int/ {gsub(/;/, "", $7); printf "com.solrator.identityGuard.mobilesc:%s/%s = 0x%08x\n", type, $5, $7}' \
  "$base/src/main/java/com/zaldedor/sdk/ui/R.java" > "$work/stable-ids.txt"

extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$base/src/main/assets"
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" -A "$base/src/main/assets" \
  "${overlays[@]}" -R "$work/flat/app.zip" --auto-add-overlay --stable-ids "$work/stable-ids.txt" \
  --java "$target/generated-sources/r" --extra-packages "$extra" -o "$target/app-res.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app-res.apk
android_merged_assets=$base/src/main/assets
android_custom_package=com.solrator.identityGuard.mobilesc
PROPS
