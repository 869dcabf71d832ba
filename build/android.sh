#!/bin/bash
# What Maven does not do by itself for this Android app: unpack the libraries' AARs (classes into the
# class folders, res for aapt), make R and the resource apk with Debian's aapt, and compile the native
# stand-in library with gcc. pom.xml runs it in generate-sources: android.sh <target folder> <java.home>.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$1
java_home=$2
aar_dir=$target/aar
rm -rf "$aar_dir" "$target/test-aar"
mkdir -p "$aar_dir" "$target/test-aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/native"

unpack() { # <aar> <unpack folder> <classes folder>
    local dir=$2/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$3"; fi
    done
}
for aar in "$target"/aars/*.aar; do unpack "$aar" "$aar_dir" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do
    if [ ! -e "$target/aars/$(basename "$aar")" ]; then unpack "$aar" "$target/test-aar" "$target/test-classes"; fi
done

# aapt 1 rejects three forms that newer libraries use; android:lStar (API 31) becomes a local attr so that
# R.styleable.ColorStateListItem_android_lStar, which core reads, still exists.
find "$aar_dir" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"\s*/>#<attr name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +

res_args=(-S src/main/res)
packages=()
for dir in "$aar_dir"/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    stubs/native/NativeSenderManager.c -o "$target/native/libNativeSenderManager.so" -lpthread
