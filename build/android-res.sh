#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by maven-antrun-plugin before compiling:
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes into
# target/classes (main) and target/test-classes (test), makes R for the app and for each library
# with Debian's aapt, packs the resources and assets into target/resources.ap_ for Robolectric,
# and writes BuildConfig. Argument: the framework-res.apk that aapt links against.
set -euo pipefail
framework=$1
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
gen=target/generated-sources/aapt
# Nothing to do when the resource package is newer than every input.
if [ -f target/resources.ap_ ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml target/aars \
        -newer target/resources.ap_ -print -quit)" ]; then
    exit 0
fi
mkdir -p target/aar "$gen/com/quaveren/nicelock3" target/classes target/test-classes

res_dirs=()
packages=()
unpack() { # $1: the .aar, $2: the folder its classes go to
    local dir=target/aar/$(basename "$1" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$root/$1")
        # aapt 1 does not know <id name="x"/>, which newer library resources use.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$2" && jar xf "$root/$jar" && rm -rf META-INF)
        done
    fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}
for aar in target/aars/main/*.aar; do unpack "$aar" target/classes; done
for aar in target/aars/test/*.aar; do unpack "$aar" target/test-classes; done

aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -A src/main/assets --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework" -F target/resources.ap_

cat > "$gen/com/quaveren/nicelock3/BuildConfig.java" <<JAVA
package com.quaveren.nicelock3;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
JAVA
