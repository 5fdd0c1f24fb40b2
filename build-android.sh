#!/bin/bash
# Run by Maven (generate-sources): AAR classes onto the class path, resources
# through aapt1 into target/app-resources.ap_, R classes, Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")"
B=$PWD/target
X=$B/aar-x
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$X" "$B/generated-sources/r"
mkdir -p "$X/res" "$B/classes" "$B/test-classes" "$B/generated-sources/r"
RES=()
PKGS=()
if [ -d src/main/res ]; then RES+=(-S src/main/res); fi

# unpack AAR-FILE DEST-CLASSES
unpack() {
  local n d
  n=$(basename "$1" .aar)
  d=$X/$n
  unzip -qo "$1" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
  for j in "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  if [ -d "$d/res" ]; then
    # aapt1 can't parse <id name> or the API 31 attr android:lStar
    cp -r "$d/res" "$X/res/$n"
    find "$X/res/$n" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    RES+=(-S "$X/res/$n")
  fi
}

for f in "$B"/aar-files/main/*.aar; do unpack "$f" "$B/classes"; done
for f in "$B"/aar-files/all/*.aar; do
  if [ ! -f "$B/aar-files/main/$(basename "$f")" ]; then unpack "$f" "$B/test-classes"; fi
done

# manifest for the .ap_: the app's plus ui-test-manifest's activity (createComposeRule)
M=$X/AndroidManifest.xml
cp src/main/AndroidManifest.xml "$M"
T=$X/androidx.compose.ui.ui-test-manifest/AndroidManifest.xml
if [ -f "$T" ]; then
  A=$(tr -s '\n ' ' ' < "$T" | grep -o '<activity[^>]*/>' || true)
  if [ -n "$A" ]; then
    awk -v a="$A" '/<\/application>/ { print "        " a } { print }' src/main/AndroidManifest.xml > "$M"
  fi
fi

EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id -M "$M" -I "$FW" "${RES[@]}" \
  --extra-packages "$EXTRA" -J "$B/generated-sources/r" -F "$B/app-resources.ap_"
find "$B/generated-sources/r" -name R.java > "$X/r-files"
javac -nowarn -encoding UTF-8 -d "$B/classes" @"$X/r-files"

C=$B/test-classes/com/android/tools
mkdir -p "$C"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$B/app-resources.ap_" "$M" > "$C/test_config.properties"
