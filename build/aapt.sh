#!/bin/bash
# Puts AAR classes on the class paths, builds target/resources.ap_ and the libraries' R classes.
set -euo pipefail
T=$PWD/target X=$PWD/target/aar-x GEN=$PWD/target/generated-sources/r
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
unjar() { # jar, dest: unzip, appending META-INF/services files
  local t; t=$(mktemp -d -p "$X")
  unzip -qo "$1" -d "$t"; rm -rf "$t"/module-info.class "$t"/META-INF/{versions,MANIFEST.MF,*.SF,*.RSA,*.DSA}
  if [ -d "$t/META-INF/services" ]; then
    mkdir -p "$2/META-INF/services"
    for s in "$t"/META-INF/services/*; do f="$2/META-INF/services/${s##*/}"; cat "$s" >> "$f"; echo >> "$f"; sort -u -o "$f" "$f"; done
    rm -r "$t/META-INF/services"
  fi
  cp -r "$t"/. "$2"/; rm -rf "$t"
}
RES=() PKGS=()
for a in "$T"/aar/test/*.aar; do
  n=$(basename "$a" .aar) d="$X/$n"; main=$([ -f "$T/aar/main/$n.aar" ] && echo 1 || true)
  dest=$([ -n "$main" ] && echo "$T/classes" || echo "$T/test-classes")
  mkdir -p "$d"; (cd "$d" && jar xf "$a")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$dest"; done
  [ -n "$main" ] || continue
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
find "$X" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d' {} +
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$T/resources.ap_"
rm -f "$GEN/com/obnedor/app/R.java"  # the committed R.java in src/main/java stays
echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
