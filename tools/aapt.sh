#!/usr/bin/env bash
# Build step (run by maven-antrun-plugin): unpacks each AAR that Maven copied and puts its classes.jar
# on the class path,
# then packages the manifest, res/ (the app's and each AAR's), and assets with Debian's aapt into
# R.java and the resource APK that Robolectric reads through test_config.properties.
set -euo pipefail
mapfile -t dirs < <(realpath -m "$1" "$2" "$3" "$4" "$5")
aars=${dirs[0]} classes=${dirs[1]} test_classes=${dirs[2]} r_dir=${dirs[3]} apk=${dirs[4]} framework=$6
res=() pkgs=()
for aar in "$aars"/*.aar; do
  d=${aar%.aar}
  if [ ! -f "$d/.unpacked" ] || [ "$aar" -nt "$d/.unpacked" ]; then
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$aar") && touch "$d/.unpacked"
  fi
  if [ -f "$d/classes.jar" ]; then
    (cd "$classes" && jar xf "$d/classes.jar")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I "$framework" -J "$r_dir" -F "$apk" --extra-packages "$extra"
mkdir -p "$test_classes/com/android/tools"
cat > "$test_classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$apk
PROPS
