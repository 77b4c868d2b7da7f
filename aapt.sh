#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their
# classes on the class path, and has aapt compile the app's and the AARs' resources into target/resources.ap_
# (read by Robolectric) and R classes into target/generated-sources/r.
set -euo pipefail
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
JAR="${JAVA_HOME:+$JAVA_HOME/bin/}jar"
ROOT=$PWD
rm -rf target/aar target/generated-sources/r
mkdir -p target/generated-sources/r target/classes target/test-classes
res=()
packages=()
for kind in main test; do
    [ "$kind" = main ] && classes=$ROOT/target/classes || classes=$ROOT/target/test-classes
    for aar in target/aars/$kind/*.aar; do
        [ -e "$aar" ] || continue
        dir=$ROOT/target/aar/$kind/$(basename "$aar" .aar)
        mkdir -p "$dir"
        (cd "$dir" && "$JAR" xf "$ROOT/$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && (cd "$classes" && "$JAR" xf "$jar")
        done
        [ "$kind" = main ] || continue
        if [ -d "$dir/res" ]; then
            # aapt v1 takes ids only as <item type="id">
            find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
            res+=(-S "$dir/res")
        fi
        if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res[@]}" -A src/main/assets ${extra:+--extra-packages "$extra"} \
    -J target/generated-sources/r -F target/resources.ap_
