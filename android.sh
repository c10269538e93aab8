#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): unpacks the androidx AARs that Maven copied to
# target/aar into the class folders, links the app's resources with theirs through Debian's aapt
# (R classes for each library package, target/resources.ap_) and writes the test_config.properties
# through which Robolectric finds them. Needs: apt-get install aapt android-framework-res.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"
res=() pkgs=()
for f in "$T"/aar/main/*.aar; do
  d=$T/aar/x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # aapt v1 rejects <id name/> and the API 31 attr android:lStar; these forms keep the same R fields
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
  res+=(-S "$d/res")
done
for f in "$T"/aar/test/*.aar; do
  [ -e "$T/aar/main/$(basename "$f")" ] && continue
  unzip -qo "$f" classes.jar -d "$T/aar/x/test"
  unzip -qo "$T/aar/x/test/classes.jar" -d "$T/test-classes"
done
# the tests' own assets (audio/clip.mp3) go into the linked package beside the app's
[ -d src/test/assets ] && cp -r src/test/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A "$T/assets" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# the app keeps its own R.java: every id it holds must be the one aapt gave
gen=$T/generated-sources/r/com/miterix/app/R.java
grep -oE '[a-zA-Z_]+ = 0x[0-9a-f]+' src/main/java/com/miterix/app/R.java | while read -r n _ v; do
  ! grep -q " $n=0x" "$gen" || grep -q " $n=$v;" "$gen" || { echo "R.java: $n is not $v in the resources" >&2; exit 1; }
done
rm "$gen"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.miterix.app
P
