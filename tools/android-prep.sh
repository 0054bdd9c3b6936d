#!/usr/bin/env bash
# Android build glue for a Maven-only build (called by exec-maven-plugin in generate-sources).
#  1. explodes every AAR that maven-dependency-plugin copied to target/aar-files/{main,test}/
#     into target/aars/{main,test}/<groupId>.<artifactId>-<version>/
#  2. extracts each AAR's classes.jar and libs/*.jar into target/classes (main) or target/test-classes (test),
#     so kotlinc, javac and surefire see them (Maven itself never puts an AAR on a class path)
#  3. fills the manifest's ${mapsApiKey} into target/AndroidManifest.xml and writes BuildConfig.java (API_URL)
#  4. runs Debian's aapt over the app's res + every AAR's res -> target/resources.ap_ and R.java for the app
#     package and for every library package (target/generated-sources/r)
# usage: android-prep.sh <project basedir> <project build dir> <api url> <maps api key>
set -euo pipefail
base=$1; out=$2; api_url=$3; maps_key=${4:-}
fw=/usr/share/android-framework-res/framework-res.apk   # API 29 framework resources (Debian android-framework-res)
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
export LC_ALL=C

explode() {  # explode <zip> <dir>
  mkdir -p "$2"; (cd "$2" && jar xf "$1")
}
for scope in main test; do
  classes="$out/classes"; [ "$scope" = test ] && classes="$out/test-classes"
  mkdir -p "$out/aars/$scope" "$classes"
  for f in $(ls "$out/aar-files/$scope"/*.aar 2>/dev/null | sort); do
    d="$out/aars/$scope/$(basename "$f" .aar)"
    [ -f "$d/.exploded" ] && [ "$d/.exploded" -nt "$f" ] && continue
    rm -rf "$d"; explode "$f" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && explode "$j" "$classes"
    done
    touch "$d/.exploded"
  done
  rm -rf "$classes/META-INF/MANIFEST.MF" "$classes/module-info.class" "$classes/META-INF/versions"
done

manifest="$out/AndroidManifest.xml"
sed "s|\${mapsApiKey}|$maps_key|" "$base/src/main/AndroidManifest.xml" > "$manifest"
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
rm -rf "$out/aar-res" "$out/generated-sources/r"
mkdir -p "$out/aar-res" "$out/generated-sources/r/${app_pkg//.//}"
cat > "$out/generated-sources/r/${app_pkg//.//}/BuildConfig.java" <<EOF
package $app_pkg;

public final class BuildConfig {
    public static final String API_URL = "$api_url";
}
EOF
sargs=(-S "$base/src/main/res"); pkgs=()
for d in $(ls -d "$out"/aars/main/* "$out"/aars/test/* 2>/dev/null | sort); do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # a library needs an R class only if its R.txt lists symbols
  if [ -s "$d/R.txt" ] && [ "$p" != "$app_pkg" ]; then pkgs+=("$p"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    n=$(basename "$d"); cp -r "$d/res" "$out/aar-res/$n"
    sargs+=(-S "$out/aar-res/$n")
  fi
done
# (a) aapt 1 does not know aapt2's short form <id name="x"/> -> <item type="id" name="x"/>
grep -rl '<id name=' "$out/aar-res" --include='*.xml' | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
# (b) framework-res.apk is API 29: drop lines referencing newer framework attributes
grep -rl 'android:lStar' "$out/aar-res" --include='*.xml' | xargs -r sed -i '/android:lStar/d'
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
echo "$extra" | tr ':' '\n' > "$out/aar-packages.txt"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${sargs[@]}" -I "$fw" \
  --extra-packages "$extra" -J "$out/generated-sources/r" -F "$out/resources.ap_"
echo "android-prep: $(wc -l < "$out/aar-packages.txt") library R packages, $((${#sargs[@]}/2)) res dirs -> $out/resources.ap_"
