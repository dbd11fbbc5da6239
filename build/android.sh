#!/usr/bin/env bash
# Android part of the Maven build: puts the classes of each AAR (copied to $1/aar by maven-dependency-plugin) on the
# class path, links src/main/res with the AARs' res under Debian's aapt, writes the R classes that the code names and
# the test config through which Robolectric finds the manifest and the linked resources.
set -euo pipefail
B=$(realpath -m "$1")
ROOT=${ANDROID_ROOT:-$(cd "$(dirname "$0")/.." && pwd)}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
X="$B/aar-x"
mkdir -p "$X" "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"
RES=(-S "$ROOT/src/main/res")
PACKAGES=com.dorrono.elertssharedsdk
for aar in "$B"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$X/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt 10 reads no <id name="x"/> tag
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)" ?/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    out="$B/classes"
    case "$name" in monitor-*) out="$B/test-classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES+=(-S "$dir/res")
    PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$ROOT/src/main/AndroidManifest.xml" "${RES[@]}" \
  -I "$FRAMEWORK" -J "$B/generated-sources/r" -F "$B/resources.ap_" \
  --custom-package com.dorrono.ecsdk.ui --extra-packages "$PACKAGES"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=com.dorrono.seesay
PROPS
