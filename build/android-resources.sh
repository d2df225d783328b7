#!/usr/bin/env bash
# Called by Maven (pom.xml, generate-sources): opens the AAR dependencies that copy-dependencies put in
# target/aar/{main,test}, puts their classes on the class paths, runs aapt over the app's and the
# libraries' resources (R.java for every package, and the resources apk) and writes the file that tells
# Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

open_aars() { # $1: folder of .aar files, $2: class folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    out=$target/aar/open/$(basename "$aar" .aar)
    rm -rf "$out" && mkdir -p "$out"
    unzip -qo "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    true
  done
}

open_aars "$target/aar/main" "$target/classes"
open_aars "$target/aar/test" "$target/test-classes"

# Resource forms that Debian's aapt (API 29) does not read, rewritten on the extracted copies.
res_args=(-S src/main/res)
packages=()
for out in "$target"/aar/open/*; do
  [ -d "$out/res" ] || continue
  find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="\(android:[A-Za-z]*\)"#<attr name="\1"#g' {} +
  find "$out/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  res_args+=(-S "$out/res")
  if [ -s "$out/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
  fi
done

gen=$target/generated-sources/r
mkdir -p "$gen"
asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${res_args[@]}" "${asset_args[@]}" --extra-packages "$extra" -J "$gen" -F "$target/resources.apk"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.jalvavan.boai
PROPS
