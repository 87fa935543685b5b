#!/usr/bin/env bash
# Called by Maven (pom.xml, generate-sources and generate-test-resources): turns the AARs that
# copy-dependencies put under target/aar-main and target/aar-test into class files on the class
# paths, packages the app's and the libraries' resources with Debian's aapt (writing the library R
# classes), and copies the sources that are in the build (all but README's "Out of the build" list).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk

unpack() {   # unpack <main|test> <classes dir>
    find "$T/aar-$1" -name '*.aar' | sort | while read -r aar; do
        d="$T/aar/$1/$(basename "$aar" .aar)"
        [ -f "$d.done" ] && continue
        mkdir -p "$d"; unzip -qo "$aar" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$2"; done
        # this aapt rejects <id name="x"/> inside <resources>
        [ ! -d "$d/res" ] || { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
        touch "$d.done"
    done
}

case "${1:-main}" in
main)
    # the sources in the build
    rm -rf "$T/included-src"; mkdir -p "$T/included-src"; cp -r src/main/java/. "$T/included-src/"
    sed -n 's/^- `\([^`]*\.kt\)`.*/\1/p' README.md | while read -r f; do rm -f "$T/included-src/pl/solrerio/app/$f"; done

    mkdir -p "$T/classes"; unpack main "$T/classes"
    # a tiny "android" package with the newer framework attr lStar that AARs use
    x="$T/aapt/fw-ext"; mkdir -p "$x/res/values"
    echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$x/AndroidManifest.xml"
    echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$x/res/values/attrs.xml"
    aapt package -f -x -M "$x/AndroidManifest.xml" -S "$x/res" -I "$FW" -F "$T/aapt/framework-ext.apk" 2>/dev/null
    res=(); pkgs=()
    for d in "$T"/aar/main/*/; do
        [ -f "$d/AndroidManifest.xml" ] || continue
        [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res") && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    done
    mkdir -p "$T/generated-sources/r"
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" -I "$T/aapt/framework-ext.apk" \
        -S src/main/res "${res[@]}" -F "$T/aapt/resources.ap_" -J "$T/generated-sources/r" \
        --custom-package pl.solrerio.app.libs --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
        --output-text-symbols "$T/aapt" 2>&1 | grep -v 'ResourceType' || true
    rm -rf "$T/generated-sources/r/pl/solrerio/app/libs"
    echo "resources packaged: $T/aapt/resources.ap_ ($(wc -c < "$T/aapt/resources.ap_") bytes)"
    ;;
test)
    mkdir -p "$T/test-classes/com/android/tools"; unpack test "$T/test-classes"
    printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=pl.solrerio.app\n' \
        "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/aapt/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
    ;;
esac
