#!/bin/bash
# generate-sources step (run by exec-maven-plugin): turns the AARs copied by maven-dependency-plugin
# (target/aars, repository layout) into what the Android Gradle plugin gives a unit test:
#  - every AAR's classes.jar (+ libs/*.jar) unpacked into target/classes (on every class path)
#  - one resource APK built by Debian's aapt (framework API 29) from src/main/res + all AAR res,
#    with the ids of the hand-written src/main/java/<pkg>/R.java pinned through a generated public.xml
#  - R.java for every AAR package (ids from that APK) in target/generated-sources/aar-r
#  - target/test-classes/com/android/tools/test_config.properties telling Robolectric where all that is
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
NAMESPACE=${2:-}   # the app's namespace (AGP 8 manifests may have no package="...")
MIN_SDK=${MIN_SDK:-24}
TARGET_SDK=${TARGET_SDK:-35}
BASE=$(cd "$(dirname "$0")/.." && pwd)
T=$BASE/target
AARS=$T/aars
W=$T/android-res
GEN=$T/generated-sources/aar-r
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$W" "$GEN"; mkdir -p "$W" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# 1. unpack every AAR next to itself; their classes -> target/classes
while IFS= read -r -d '' aar; do
  d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
done < <(find "$AARS" -name '*.aar' -print0 | sort -z)
rm -f "$T/classes/META-INF/MANIFEST.MF"

# 2. app manifest and res; public.xml from the hand-written R.java pins its ids
APP_MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_PKG=${NAMESPACE:-$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$APP_MANIFEST" | head -1)}
[ -n "$APP_PKG" ] || { echo "no package in $APP_MANIFEST and no namespace argument" >&2; exit 1; }
touch "$W/aar-activities.xml"
cp -r "$BASE/src/main/res" "$W/app-res"
APP_R=$BASE/src/main/java/${APP_PKG//.//}/R.java
# R.java may name resources that no code uses and src/main/res leaves out: only those present are pinned
defined() {
  case $1 in
    style) grep -rqE "<style[^>]+name=\"${2//_/[._]}\"" "$BASE/src/main/res"/values* ;;
    color|string) grep -rqE "<$1[^>]+name=\"$2\"" "$BASE/src/main/res"/values* ;;
    *) compgen -G "$BASE/src/main/res/$1*/$2.*" >/dev/null ;;
  esac
}
if [ -f "$APP_R" ]; then
  STYLES=$(grep -rhoE '<style[^>]+name="[^"]+"' "$BASE/src/main/res" | sed -E 's/.*name="([^"]+)"/\1/' || true)
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    awk '/class[ \t]+[a-z]+[ \t]*\{/ { match($0, /class[ \t]+[a-z]+/); split(substr($0, RSTART, RLENGTH), a, /[ \t]+/); type=a[2] }
         /int[ \t]+[A-Za-z0-9_]+[ \t]*=[ \t]*0x[0-9a-fA-F]+/ && type != "styleable" {
           match($0, /int[ \t]+[A-Za-z0-9_]+/); split(substr($0, RSTART, RLENGTH), b, /[ \t]+/);
           match($0, /0x[0-9a-fA-F]+/); print type, b[2], substr($0, RSTART, RLENGTH) }' "$APP_R" |
    while read -r type field id; do
      defined "$type" "$field" || continue
      name=$field
      if [ "$type" = style ]; then
        for s in $STYLES; do [ "${s//./_}" = "$field" ] && name=$s; done
      fi
      echo "  <public type=\"$type\" name=\"$name\" id=\"$id\"/>"
    done
    echo '</resources>'
  } > "$W/app-res/values/zz_public_from_R.xml"
fi

# 3. AAR res: copied, minus what aapt 10 (API 29) cannot compile
RES_ARGS=(-S "$W/app-res")
PKGS=()
i=0
while IFS= read -r -d '' man; do
  d=$(dirname "$man")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$man" | head -1)
  # an R class only for AARs whose code refers to R: non-empty R.txt (or no R.txt but resources)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && { [ -s "$d/R.txt" ] || { [ ! -e "$d/R.txt" ] && [ -d "$d/res" ]; }; }; then
    PKGS+=("$pkg")
  fi
  # manifest merge, activities only (e.g. ui-test-manifest's ComponentActivity for createComposeRule())
  awk -v pkg="$pkg" '!on && /<activity([ \t>]|$)/ { on = 1; buf = "" }
    on { buf = buf $0 "\n"
         if (buf ~ /<activity[^>]*\/>/ || buf ~ /<\/activity>/) { gsub(/android:name="\./, "android:name=\"" pkg ".", buf); printf "%s", buf; on = 0 } }' \
    "$man" >> "$W/aar-activities.xml"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    i=$((i+1)); dst="$W/aar-res/$i"; mkdir -p "$dst"; cp -r "$d/res/." "$dst/"
    echo "$i $pkg $d" >> "$W/aar-res/index.txt"
    RES_ARGS+=(-S "$dst")
  fi
done < <(find "$AARS" -name AndroidManifest.xml -print0 | sort -z)
if [ -d "$W/aar-res" ]; then
  # aapt2-only syntax: <id name=".."/> in values
  grep -rlE '<id[[:space:]]' "$W/aar-res" | xargs -r sed -i -E 's#<id([[:space:]])#<item type="id"\1#g; s#</id>#</item>#g'
  # framework attributes newer than API 29 (aapt 10 cannot resolve them): in <declare-styleable> they
  # become a local attr android_X, so the library's R.styleable.Foo_android_X index field still exists;
  # style items and attribute uses are dropped
  NEW_ATTRS='lStar'
  grep -rlE "android:($NEW_ATTRS)\b" "$W/aar-res" | xargs -r sed -i -E \
    -e "s#<attr name=\"android:($NEW_ATTRS)\"[[:space:]]*/>#<attr name=\"android_\\1\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>#g" \
    -e "/<item name=\"android:($NEW_ATTRS)\"/d" \
    -e "s# android:($NEW_ATTRS)=\"[^\"]*\"##g"
fi
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
awk -v f="$W/aar-activities.xml" '/<\/application>/ { while ((getline l < f) > 0) print l } { print }' \
  "$APP_MANIFEST" | sed "s/\${applicationId}/$APP_PKG/g" > "$W/AndroidManifest.xml"
grep -q '[[:space:]]package="' "$W/AndroidManifest.xml" || sed -i "0,/<manifest/s//<manifest package=\"$APP_PKG\"/" "$W/AndroidManifest.xml"

# 4. one resource table
mkdir -p "$W/gen"
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  -M "$W/AndroidManifest.xml" -I "$FRAMEWORK" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --extra-packages "$EXTRA" -J "$W/gen" --output-text-symbols "$W" \
  -F "$T/android-resources.ap_"

# 5. the hand-written R must agree with the table; the AAR R classes go to the compile
GEN_APP_R=$W/gen/${APP_PKG//.//}/R.java
if [ -f "$APP_R" ]; then
  bad=0
  while read -r type field id; do
    defined "$type" "$field" || continue
    got=$(awk -v t="$type" -v f="$field" '/public static final class/ { c=$5 } c==t && $0 ~ ("int " f "=") { sub(/.*=/, ""); sub(/;.*/, ""); print; exit }' "$GEN_APP_R")
    if [ "${got,,}" != "${id,,}" ]; then echo "R.$type.$field is $id in R.java but $got in the table" >&2; bad=1; fi
  done < <(awk '/class[ \t]+[a-z]+[ \t]*\{/ { match($0, /class[ \t]+[a-z]+/); split(substr($0, RSTART, RLENGTH), a, /[ \t]+/); type=a[2] }
         /int[ \t]+[A-Za-z0-9_]+[ \t]*=[ \t]*0x[0-9a-fA-F]+/ && type != "styleable" {
           match($0, /int[ \t]+[A-Za-z0-9_]+/); split(substr($0, RSTART, RLENGTH), b, /[ \t]+/);
           match($0, /0x[0-9a-fA-F]+/); print type, b[2], substr($0, RSTART, RLENGTH) }' "$APP_R")
  [ $bad = 0 ] || exit 1
  rm "$GEN_APP_R"
fi
cp -r "$W/gen/." "$GEN/"
# symbols an AAR's R.txt lists that its generated R class lacks (old AARs list resources of their own
# build-time dependencies; AGP drops those too) -> target/android-res/missing-symbols.txt, for debugging
# a NoSuchFieldError on some R$type class
while IFS= read -r -d '' rtxt; do
  d=$(dirname "$rtxt"); [ -s "$rtxt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  r=$GEN/${pkg//.//}/R.java
  missing=$(awk '{ print $3 }' "$rtxt" | sort -u | comm -23 - <(grep -oE 'public static final int(\[\])? [A-Za-z0-9_]+' "$r" | awk '{ print $NF }' | sort -u))
  [ -z "$missing" ] || echo "$pkg: $(echo $missing)" >> "$W/missing-symbols.txt"
done < <(find "$AARS" -name R.txt -print0)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$W/AndroidManifest.xml
android_resource_apk=$T/android-resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-res: $(echo "$EXTRA" | tr : '\n' | wc -l) AAR packages, $i res dirs -> $T/android-resources.ap_"
