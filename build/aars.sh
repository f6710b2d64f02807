#!/usr/bin/env bash
# Build step run by Maven at generate-sources (pom.xml): Maven puts no AAR on a class path, so this unpacks the
# classes of each AAR given in $1 (a ':'-separated list) into the classes of the build folder $2 (target/), then links the app's resources with
# the AARs' resources through aapt into R classes (the app's and each library's package) and target/app.ap_, which
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${2:-$base/target}
unpacked=$target/aar
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$gen"

res_args=()
packages=()
IFS=: read -ra aars <<< "$1"
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  version_dir=$(dirname "$aar")
  artifact=$(basename "$(dirname "$version_dir")")
  group_path=$(dirname "$(dirname "$version_dir")")
  group=$(basename "$group_path")
  dir=$unpacked/$group-$(basename "$aar" .aar)
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qqo "$jar" -d "$target/classes"
    done
    touch "$dir/.unpacked"
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  has_res=false
  { [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; } && has_res=true
  [ -s "$dir/R.txt" ] && has_res=true
  $has_res || continue
  case "$group_path" in
    */com/android/support|*/android/arch/*) continue ;;  # the old support libraries: classes only, their resources clash with AndroidX
  esac
  packages+=("$package")
  case "$artifact" in
    lifecycle-runtime|lifecycle-viewmodel|savedstate) continue ;;  # aapt v1 can't read their <id/> tags: the ids are in the app's res
  esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done

app_res=(-S "$base/src/main/res")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
echo "$extra" > "$unpacked/extra-packages.txt"
echo "${res_args[*]}" > "$unpacked/res-args.txt"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${app_res[@]}" "${res_args[@]}" "${assets[@]}" --extra-packages "$extra" -J "$gen" -F "$target/app.ap_"
echo "android_resource_apk=$target/app.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
