#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes into the class path), then makes R for the app and for each
# library package, and one resource package per app (phone, TV), with Debian's aapt from src/main/res and
# the AARs' res folders (the app's own come first).
# Usage: tools/aapt.sh <build directory> <framework-res.apk>
set -euo pipefail
target=$(realpath "$1")
framework=$2
res=(-S src/main/res)
packages=()
mkdir -p "$target/classes" "$target/generated-sources/r"
for file in "$target"/aar-files/*.aar; do
    aar="$target/aars/$(basename "$file" .aar)"
    if [ ! -d "$aar" ]; then
        mkdir -p "$aar"
        (cd "$aar" && jar xf "$file")
        [ -f "$aar/classes.jar" ] && (cd "$target/classes" && jar xf "$aar/classes.jar")
    fi
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" -I "$framework" \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/phone.ap_"
aapt package -f --auto-add-overlay -M src/tv/AndroidManifest.xml "${res[@]}" "${assets[@]}" -I "$framework" \
    -F "$target/tv.ap_"
