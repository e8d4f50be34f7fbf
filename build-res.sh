#!/bin/sh
# Puts the AARs' classes on the class path and compiles src/main/res with the libraries'
# resources into R classes and target/res.apk (run by Maven at generate-sources).
# Usage: build-res.sh <framework-res.apk> <target dir>
set -e
framework=$1
target=$2
base=$(cd "$(dirname "$0")" && pwd)

rm -rf "$target/aar-x" "$target/gen"
mkdir -p "$target/aar-x" "$target/gen" "$target/classes"

resdirs=""
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-x/$name"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        resdirs="$resdirs -S $dir/res"
    fi
done

# aapt v1 does not take some newer resource syntax of these libraries.
find "$target/aar-x" -path '*/res/*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#\(<attr [^>]*name="android:[^"]*"[^>]*\) format="[^"]*"#\1#g' \
    -e 's#\(<attr [^>]*\)format="[^"]*" \([^>]*name="android:[^"]*"\)#\1\2#g' \
    {} +
find "$target/aar-x" -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +

# Every library package whose classes read their own R.
packages=$(grep -rhoaE '[a-z][a-zA-Z0-9_/]+/R\$[a-z]+' "$target/classes" --include='*.class' \
    --exclude='R.class' --exclude='R$*.class' \
    | sed 's#/R\$.*##' | grep -v -e '^android$' -e '^com/w38s$' | sort -u | tr / . | paste -sd: -)

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" $resdirs \
    -J "$target/gen" --extra-packages "$packages" -F "$target/res.apk"

javac -nowarn -d "$target/classes" $(find "$target/gen" -name R.java)
