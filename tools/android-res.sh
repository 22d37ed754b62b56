#!/usr/bin/env bash
# Prepares Android AAR dependencies for a plain-Maven build (run by maven-antrun-plugin in generate-sources).
#  1. unzips every AAR copied by maven-dependency-plugin (target/aar/main = compile scope, target/aar/test = all scopes)
#  2. extracts each AAR's classes.jar + libs/*.jar into target/classes (compile scope) or target/test-classes (test only)
#  3. aapt2 compile (per AAR res dir + app res) and aapt2 link against Debian's framework-res.apk (API 29)
#     -> R.java for the app and every library package that has an R.txt, and a binary resource apk
#        target/android/resources.ap_ for Robolectric (binary resources mode)
#  4. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=${1:?basedir}; ANDROID_ALL=${2:?path to org.robolectric:android-all jar}; cd "$BASE"
T=target; X=$T/aar-x; OUT=$T/android; GEN=$T/generated-sources/r
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
rm -rf "$X" "$OUT" "$GEN"; mkdir -p "$X" "$OUT/flat" "$GEN" $T/classes $T/test-classes/com/android/tools
LINK_R=(); PKGS=()

# Debian's framework-res.apk is API 29, AARs reference newer framework attrs (android:lStar, ...), and Debian's
# aapt2 (Android 10) cannot read the API-35 resources.arsc inside android-all. So build a tiny extra "android"
# package (id 0x01) holding only the attrs missing from API 29, as PUBLIC with their real API-35 ids
# (taken from android.R$attr in android-all), and pass it as a second -I.
JAVAP=javap; [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/javap" ] && JAVAP="$JAVA_HOME/bin/javap"
FWX=$OUT/fw-extra; mkdir -p "$FWX/res/values"
"$JAVAP" -constants -cp "$ANDROID_ALL" 'android.R$attr' | grep -o 'int [A-Za-z0-9_]* = [0-9-]*' | awk '{print $2, $4}' | sort > "$FWX/attr-new.txt"
aapt2 dump resources "$FRAMEWORK" 2>/dev/null | grep -oE "resource 0x01[0-9a-f]{6} attr/[A-Za-z0-9_]+" | sed 's#.*attr/##' | sort -u > "$FWX/attr-old.txt"
{ echo '<resources>'
  awk 'NR==FNR{old[$1]=1;next} !($1 in old){printf "  <attr name=\"%s\"/>\n  <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", $1, $1, $2}' "$FWX/attr-old.txt" "$FWX/attr-new.txt"
  echo '</resources>'; } > "$FWX/res/values/attrs.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$FWX/AndroidManifest.xml"
aapt2 compile --dir "$FWX/res" -o "$FWX/res.zip"
aapt2 link --manifest "$FWX/AndroidManifest.xml" -o "$FWX/fw-extra.apk" "$FWX/res.zip"

for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -e "$T/aar/main/$name.aar" ] && continue   # already handled as compile scope
    d=$X/$name; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      aapt2 compile --dir "$d/res" -o "$OUT/flat/$name.zip"; LINK_R+=(-R "$OUT/flat/$name.zip")
    fi
    if [ -s "$d/R.txt" ]; then
      p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2); [ -n "$p" ] && PKGS+=("$p")
    fi
  done
done
rm -f $T/classes/module-info.class $T/test-classes/module-info.class
if [ -d src/main/res ]; then aapt2 compile --dir src/main/res -o "$OUT/flat/app.zip"; LINK_R+=(-R "$OUT/flat/app.zip"); fi
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt2 link -o "$OUT/resources.ap_" -I "$FRAMEWORK" -I "$FWX/fw-extra.apk" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --no-version-vectors --java "$GEN" --extra-packages "$EXTRA" \
  --output-text-symbols "$OUT/R.txt" "${ASSETS[@]}" "${LINK_R[@]}" > "$OUT/aapt2.log" 2>&1 \
  || { cat "$OUT/aapt2.log" >&2; exit 1; }
ABS=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$ABS/src/main/AndroidManifest.xml
android_merged_resources=$ABS/src/main/res
android_merged_assets=$ABS/src/main/assets
android_resource_apk=$ABS/$OUT/resources.ap_
android_custom_package=$APP_PKG
EOP
echo "android-res: ${#LINK_R[@]} -R args, library R packages: $EXTRA"
