#!/usr/bin/env bash
# Build step for Maven (generate-sources): unpacks the AARs that target/aar/ holds, puts their
# classes into target/classes (test-only ones into target/test-classes), and makes R for the app and
# each library, with the resource apk that Robolectric loads, by Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
res=(-S ../src/main/res)
packages=()
for scope in main test; do
    classes=$([ "$scope" = main ] && echo classes || echo test-classes)
    mkdir -p "$classes"
    for aar in aar/$scope/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            # this aapt knows no <id name="x"/>
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J generated-sources/r -F resources.apk
