#!/bin/bash
# Called by exec-maven-plugin in generate-sources (after dependency:copy-dependencies put the AARs in
# target/aar-files/{main,test}).
#  1. unzip each AAR into target/aars/<name>/ (classes.jar, libs/, res/, R.txt, AndroidManifest.xml, assets/)
#  2. explode classes.jar + libs/*.jar into target/classes (main) or target/test-classes (test AARs),
#     which Maven already has on the javac/kotlinc/surefire class paths
#  3. aapt (v1) over app res + all AAR res: R.java for the app package and for each AAR package that
#     has resources (--extra-packages), R.txt, and a resource APK (resources.ap_) for Robolectric
# usage: aar-aapt.sh <basedir> <builddir>
set -euo pipefail
BASE=$1; BUILD=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_RES=$BASE/src/main/res
APP_MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$BUILD/generated-sources/aapt
OUT=$BUILD/aapt
AARS=$BUILD/aars
rm -rf "$GEN" "$OUT" "$AARS"; mkdir -p "$GEN" "$OUT" "$AARS" "$BUILD/classes" "$BUILD/test-classes"

explode() { # $1=aar file, $2=class output dir
  local aar=$1 dest=$2 name dir j
  name=$(basename "$aar" .aar); dir=$AARS/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  # AAR values.xml files are written for aapt2; make them acceptable to aapt v1:
  #  - <id name="x"/> shorthand -> <item type="id" name="x"/>
  #  - <attr format="..." name="android:x"/> in declare-styleable (re-declaring a framework attr's format) -> drop format
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
    #  - forward references to ids declared later (aapt2 resolves them, aapt v1 does not): "@id/x" -> "@+id/x"
    find "$dir/res" -name '*.xml' -not -path '*/values*/*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
  fi
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qq -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' >/dev/null
  done
}
n=0
for aar in "$BUILD"/aar-files/main/*.aar; do [ -f "$aar" ] && { explode "$aar" "$BUILD/classes"; n=$((n+1)); }; done
# the old support library: classes only (its resources repeat androidx's; its R packages come from --extra-packages)
for aar in "$BUILD"/aar-files/classonly/*.aar; do [ -f "$aar" ] && { explode "$aar" "$BUILD/classes"; n=$((n+1)); }; done
for aar in "$BUILD"/aar-files/test/*.aar; do [ -f "$aar" ] && { explode "$aar" "$BUILD/test-classes"; n=$((n+1)); }; done
echo "aar-aapt: exploded $n AARs"

# resources: app first (wins), then every main AAR (test AARs carry no resources needed by the app)
res_args=(-S "$APP_RES")
pkgs=()
for aar in "$BUILD"/aar-files/main/*.aar; do
  [ -f "$aar" ] || continue
  dir=$AARS/$(basename "$aar" .aar)
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then pkgs+=("$pkg"); fi
done
for aar in "$BUILD"/aar-files/classonly/*.aar; do
  [ -f "$aar" ] || continue
  dir=$AARS/$(basename "$aar" .aar)
  if [ -s "$dir/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
done
# the app's own resources serve every R package that its code imports
pkgs+=(com.lenovo.base.lib com.lenovo.leos.cloud.lcp com.lenovo.leos.cloud.lcp.common com.lenovo.leos.cloud.lcp.cloudbiz zui.platform)
extra=$(IFS=:; echo "${pkgs[*]}")
asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args=(-A "$BASE/src/main/assets")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$APP_MANIFEST" \
  "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  --extra-packages "$extra" \
  --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"
# The app keeps its own Manifest.java (permission names); aapt's copy of it would be a duplicate.
find "$GEN" -name Manifest.java -delete
cp "$APP_MANIFEST" "$OUT/AndroidManifest.xml"
echo "aar-aapt: $(( ${#res_args[@]} / 2 )) res dirs, $(find "$GEN" -name R.java | wc -l) R.java files, resources.ap_ $(stat -c %s "$OUT/resources.ap_") bytes"
