#!/usr/bin/env bash
# Called by `mvn` (generate-sources). Turns the AARs that maven-dependency-plugin copied to target/aars/*.aar into
#  target/aar-classes/                      every AAR's classes.jar + libs/*.jar, merged (kotlinc + surefire class path)
#  target/robolectric/resources.ap_         resource APK built by Debian's aapt (v1) from src/main/res (+ public.xml,
#                                           which pins the ids of the hand-written R.java) and every AAR's res/
#  target/robolectric/AndroidManifest.xml   the manifest it was built from
#  target/generated-sources/aapt/**/R.java  an R class for every AAR package (the app's own R is hand-written)
set -euo pipefail
cd "$(dirname "$0")"
PKG=com.bradelix.game
FW=/usr/share/android-framework-res/framework-res.apk   # Android 10 (API 29) framework resources
for t in aapt unzip; do command -v $t >/dev/null || { echo "build-res.sh: needs 'apt-get install aapt android-framework-res unzip'" >&2; exit 1; }; done

OUT=target/robolectric GEN=target/generated-sources/aapt CLS=target/aar-classes
rm -rf "$OUT" "$GEN" "$CLS" target/aars/*/; mkdir -p "$OUT" "$GEN" "$CLS"

S=() PKGS=()
for aar in target/aars/*.aar; do
  d=${aar%.aar}
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$CLS"; fi
  done
  m=$d/AndroidManifest.xml
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt v1 quirks: it links against API 29, so drop androidx.core's android:lStar (API 31); it has no <id> tag (aapt2's)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    S+=(-S "$d/res")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -v "^$PKG\$" | sort -u | paste -sd:)

# The manifest Robolectric sees = the app's + what ui-test-manifest would merge in (androidx.activity.ComponentActivity,
# for createComposeRule()); package= added if the manifest leaves it to a build file; android:dataExtractionRules
# (API 31) dropped, as aapt v1 links against API 29.
ADD_PKG=; grep -q 'package=' src/main/AndroidManifest.xml || ADD_PKG="s#<manifest #<manifest package=\"$PKG\" #"
sed -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
    -e '/android:dataExtractionRules=/d' \
    -e "$ADD_PKG" src/main/AndroidManifest.xml > "$OUT/AndroidManifest.xml"

ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f --auto-add-overlay \
  --min-sdk-version 24 --target-sdk-version 34 \
  -M "$OUT/AndroidManifest.xml" -I "$FW" -S src/main/res "${S[@]}" "${ASSETS[@]}" \
  --extra-packages "$EXTRA" -m -J "$GEN" -F "$OUT/resources.ap_"

rm -f "$GEN/${PKG//.//}/R.java"   # the app's R is src/main/java/.../R.java, with fixed ids (checked by the tests)
echo "build-res.sh: $OUT/resources.ap_ + $(find "$GEN" -name R.java | wc -l) R classes"
