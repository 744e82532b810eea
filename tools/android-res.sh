#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources. Args: <basedir> <build dir>
# 1. unzip the AARs Maven copied to target/aars/{main,test}
# 2. put their classes.jar (+ libs/*.jar) into target/classes resp. target/test-classes
# 3. aapt1-compile app res + library res into one resource apk, and generate
#    R.java for every library package (app's own R.java is hand-written, ids pinned by public.xml)
set -euo pipefail
BASEDIR=$1
BUILD=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MIN_SDK=26
TARGET_SDK=34
OUT=$BUILD/android
GEN=$BUILD/generated-sources/aapt
rm -rf "$OUT" "$GEN"
mkdir -p "$OUT/aar" "$OUT/libres" "$GEN" "$BUILD/classes" "$BUILD/test-classes"

for f in aapt unzip perl; do command -v $f >/dev/null || { echo "missing $f: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install -y android-framework-res" >&2; exit 1; }

extract_classes() { # $1 = unpacked aar dir, $2 = class output dir
  local d=$1 dest=$2 j
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'module-info.class' >/dev/null 2>&1 || [ $? -eq 11 ]  # keep META-INF/*.kotlin_module (Kotlin needs it for top-level/extension functions)
  done
}

for scope in main test; do
  [ -d "$BUILD/aars/$scope" ] || continue
  for aar in "$BUILD/aars/$scope"/*.aar; do
    n=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$OUT/aar/$n"
    if [ $scope = main ]; then extract_classes "$OUT/aar/$n" "$BUILD/classes"
    else extract_classes "$OUT/aar/$n" "$BUILD/test-classes"; fi
  done
done

# --- library resources: only main-scope AARs ---
# precedence (aapt1: first -S wins): app, then libraries that depend on others before their deps.
PRIORITY="com.google.android.material.material androidx.appcompat.appcompat androidx.appcompat.appcompat-resources
androidx.constraintlayout.constraintlayout androidx.coordinatorlayout.coordinatorlayout androidx.recyclerview.recyclerview
androidx.viewpager2.viewpager2 androidx.fragment.fragment androidx.transition.transition androidx.cardview.cardview androidx.core.core"
rank() { local i=0 p; for p in $PRIORITY; do case "$1" in "$p"-[0-9]*) echo $i; return;; esac; i=$((i+1)); done; echo 99; }

# app res is staged too: public.xml is rewritten (aapt1 insists on attr = type 0x01, see AaptIds.java)
APPRES=$OUT/appres
cp -r "$BASEDIR/src/main/res" "$APPRES"
if [ -f "$APPRES/values/public.xml" ]; then
  java "$BASEDIR/tools/AaptIds.java" stage "$BASEDIR/src/main/res/values/public.xml" "$APPRES/values/public.xml" "$OUT/typemap.txt"
else : > "$OUT/typemap.txt"; fi

SARGS=(-S "$APPRES")
EXTRA=()
# public framework attrs aapt1 can resolve (API 29); newer ones (android:lStar, API 31) are rewritten below
export FW_ATTRS=$(aapt dump resources "$FRAMEWORK" | sed -nE 's/.*spec resource 0x0101[0-9a-f]{4} android:attr\/(\w+): flags=0x40000000.*/\1/p' | tr '\n' ' ')
for n in $(for aar in "$BUILD/aars/main"/*.aar; do b=$(basename "$aar" .aar); echo "$(rank "$b") $b"; done | sort -n -k1,1 -s | cut -d' ' -f2); do
  d=$OUT/aar/$n
  # R.java for every library whose R.txt is non-empty (its code reads <pkg>.R.*)
  if [ -s "$d/R.txt" ]; then
    EXTRA+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$OUT/libres/$n"
  # resource dirs for API > 29 (values-v31, color-v31, values-v34: @android:color/system_*, ...) -> dropped
  for r in "$OUT/libres/$n"/*-v[0-9]*; do [ -d "$r" ] && [ "${r##*-v}" -gt 29 ] && rm -rf "$r"; done
  # aapt2-only syntax that aapt1 rejects:
  #  <id name="x"/>                         -> <item type="id" name="x"/>
  #  <attr format=".." name="android:x"/> in styleables (redefinition of framework attr) -> drop format
  find "$OUT/libres/$n" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -pi -e '
    s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
    s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g;'
  #  framework attr newer than API 29 (X = lStar, ...): styleable entry <attr name="android:X"/> -> private
  #  attr "android_X" (same R.styleable.Foo_android_X field, never set); XML attribute / style item -> dropped
  find "$OUT/libres/$n" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e 'BEGIN { %fw = map { $_ => 1 } split " ", $ENV{FW_ATTRS} }
    s{<attr\s+name="android:(\w+)"\s*/>}{$fw{$1} ? $& : "<attr name=\"android_$1\" format=\"string\"/>"}ge;
    s{\s+android:(\w+)="[^"]*"}{$fw{$1} ? $& : ""}ge;
    s{\s*<item\s+name="android:(\w+)"[^>]*>[^<]*</item>}{$fw{$1} ? $& : ""}ge;'
  SARGS+=(-S "$OUT/libres/$n")
done

# aapt1 resolves @id/x only if x is already defined (forward refs, public.xml ids that are only
# "@+id" in layouts): declare every referenced id that a res dir does not declare in values
declare_ids() {
  local d=$1 used decl ids i
  used=$(grep -rohE '@\+?id/[A-Za-z0-9_.]+' "$d" --include='*.xml' | sed 's/.*id\///' | sort -u || true)
  used=$(printf '%s\n%s\n' "$used" "$(grep -ohE '<public[^>]*type="id"[^>]*>' "$d"/values/public.xml 2>/dev/null | grep -oE 'name="[^"]*"' | sed 's/name="//;s/"//' || true)" | sort -u)
  decl=$(cat "$d"/values*/*.xml 2>/dev/null | grep -oE '<item[^>]*type="id"[^>]*>' | grep -oE 'name="[^"]*"' | sed 's/name="//;s/"//' | sort -u || true)
  ids=$(comm -23 <(echo "$used") <(echo "$decl") | grep -v '^$' || true)
  [ -n "$ids" ] || return 0
  mkdir -p "$d/values"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    for i in $ids; do echo "  <item type=\"id\" name=\"$i\"/>"; done; echo '</resources>'; } > "$d/values/aapt1_ids.xml"
}
declare_ids "$APPRES"
for d in "$OUT"/libres/*; do declare_ids "$d"; done

EXTRA_PKGS=$(IFS=:; echo "${EXTRA[*]}")
mkdir -p "$OUT/r"
set -x
aapt package -f -m \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${SARGS[@]}" \
  --auto-add-overlay \
  --min-sdk-version $MIN_SDK --target-sdk-version $TARGET_SDK \
  --extra-packages "$EXTRA_PKGS" \
  --output-text-symbols "$OUT" \
  -J "$OUT/r" \
  -F "$OUT/resources.ap_"
{ set +x; } 2>/dev/null
java "$BASEDIR/tools/AaptIds.java" remap "$OUT/typemap.txt" "$OUT/resources.ap_" "$OUT/R.txt" "$OUT/r"

# keep library R classes; the app's own R.java is checked in (src/main/java): verify it agrees
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASEDIR/src/main/AndroidManifest.xml" | head -1)
APP_DIR=$(echo "$APP_PKG" | tr . /)
java "$BASEDIR/tools/AaptIds.java" check "$OUT/R.txt" "$BASEDIR/src/main/java/$APP_DIR/R.java"
mkdir -p "$OUT/r-app"
mv "$OUT/r/$APP_DIR/R.java" "$OUT/r-app/R.java"
cp -r "$OUT/r/." "$GEN/"
