#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes into target/classes) and makes R with Debian's aapt.
set -euo pipefail
base="$1"; out="$2"
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/aar-res"
args=(); pkgs="io.almezo.manage:io.almezo.map:io.almezo.order:io.almezo.shelf:io.almezo.shop"
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar); dir="$out/aar-res/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
    fi
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
