#!/usr/bin/env bash
# Unpacks the library aars that Maven copied to target/aars (their classes onto the class path,
# their resources to aapt) and has Debian's aapt make R for the app and each library package,
# and the resource table (target/resources.ap_) that Robolectric loads.
# Usage (run by Maven from the project root): bash build/aapt.sh <framework-res.apk>
set -euo pipefail
framework=$1
target=target
unpack() { # aar dir, class output dir
  for aar in "$target/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    # a test-scoped aar that the app already has is on the class path once, with the app
    [ "$1" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
    name=$(basename "$aar" .aar)
    out="$target/aars/unpacked/$name"
    if [ ! -d "$out" ]; then
      mkdir -p "$out" && unzip -qo "$aar" -d "$out"
    fi
    mkdir -p "$2"
    for jar in "$out/classes.jar" "$out"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
    done
    echo "$out"
  done
}
main=$(unpack main "$target/classes")
unpack test "$target/test-classes" > /dev/null
args=() packages=()
for lib in $main; do
  if [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ]; then
    args+=(-S "$lib/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res "${args[@]}" -I "$framework" -A src/main/assets \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
