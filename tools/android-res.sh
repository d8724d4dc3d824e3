#!/usr/bin/env bash
# Android resource step of the Maven build (exec-maven-plugin, phase generate-sources).
#
# maven-dependency-plugin has already copied the AARs into target/aar-files/{main,test}.
# This script
#   1. unpacks each AAR into target/aar/<scope>/<groupId.artifactId-version>/,
#      and the classes of main AARs into target/classes, of test AARs into target/test-classes
#      (javac and surefire put those two folders on their class paths on their own);
#   2. runs Debian's aapt (1.x, package aapt) over app res + every AAR's res, which writes
#      R.java for the app package and for each library package (--extra-packages) into
#      target/generated-sources/r, and the binary resource package target/resources.ap_
#      that Robolectric loads (test_config.properties: android_resource_apk).
#
# usage: android-res.sh <basedir> <build-dir> [framework-res.apk]
set -euo pipefail

BASEDIR=$1
BUILD=$2
FRAMEWORK=${3:-/usr/share/android-framework-res/framework-res.apk}

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
GEN=$BUILD/generated-sources/r
APK=$BUILD/resources.ap_
STAMP=$BUILD/android-res.stamp

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# Up to date? (nothing newer than the stamp among the inputs, and the outputs still there)
if [ -f "$STAMP" ] && [ -f "$APK" ] && [ -d "$GEN" ] && [ -d "$BUILD/classes/android/support" ] &&
   [ -z "$(find "$MANIFEST" "$APP_RES" "$BUILD/aar-files" "$0" $( [ -d "$APP_ASSETS" ] && echo "$APP_ASSETS") \
            -newer "$STAMP" -print -quit)" ]; then
    exit 0
fi

unpack() { # <scope: main|test> <classes-dir>
    local scope=$1 classes=$2 f name dir j
    rm -rf "$BUILD/aar/$scope"
    mkdir -p "$BUILD/aar/$scope" "$classes"
    for f in "$BUILD/aar-files/$scope"/*.aar; do
        [ -e "$f" ] || continue
        name=$(basename "$f" .aar)
        dir=$BUILD/aar/$scope/$name
        mkdir -p "$dir"
        unzip -qqo "$f" -d "$dir"
        for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$j" ] && unzip -qqo "$j" -d "$classes"
        done
    done
    rm -f "$classes/META-INF/MANIFEST.MF"
}
unpack main "$BUILD/classes"
unpack test "$BUILD/test-classes"

# res dirs: the app's first (aapt: the first match wins), then each AAR's in name order
# (for support 28.0.0 the only names defined twice are in appcompat-v7 and its own
# dependencies support-compat/support-media-compat, so appcompat wins, as with Gradle);
# R classes for the app package plus every library package that has resources (non-empty R.txt)
RES_ARGS=(-S "$APP_RES")
PKGS=()
for dir in "$BUILD"/aar/main/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        # animated-vector-drawable and support-vector-drawable share a package
        [[ " ${PKGS[*]} " == *" $pkg "* ]] || PKGS+=("$pkg")
    fi
done
EXTRA_ARGS=()
[ ${#PKGS[@]} -gt 0 ] && EXTRA_ARGS=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")
ASSET_ARGS=()
[ -d "$APP_ASSETS" ] && ASSET_ARGS=(-A "$APP_ASSETS")

rm -rf "$GEN" "$APK"
mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$MANIFEST" \
    -I "$FRAMEWORK" \
    "${RES_ARGS[@]}" \
    "${ASSET_ARGS[@]}" \
    "${EXTRA_ARGS[@]}" \
    -J "$GEN" \
    -F "$APK"
touch "$STAMP"
