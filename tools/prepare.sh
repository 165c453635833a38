#!/usr/bin/env bash
# Build step run by Maven (generate-sources), after the AARs are copied into target/aar-files:
# 1. stages src/main/java minus the files of tools/staging.txt (not compiling yet) into target/staged;
# 2. puts each AAR's classes.jar and libs/*.jar on the class path (target/classes, tests: target/test-aar-classes);
# 3. compiles the app's and the libraries' resources with Debian's aapt into target/resources.ap_ and
#    writes the libraries' R classes to target/generated/r (the app's R.java is the committed one).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target

rm -rf "$T/staged" && mkdir -p "$T/staged/java"
(cd src/main/java && find . -type f | sed 's|^\./||' | grep -vxF -f ../../../tools/staging.txt | tar -cf - -T -) \
  | tar -xf - -C "$T/staged/java"

unpack_aars() { # $1: folder of AAR files, $2: folder of unpacked AARs, $3: class folder
  mkdir -p "$2" "$3"
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    dir="$2/$(basename "$aar" .aar)"
    [ -d "$dir" ] && continue
    unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || [ $? -eq 11 ]
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$3"; fi
    done
  done
}
unpack_aars "$T/aar-files/main" "$T/aars" "$T/classes"
unpack_aars "$T/aar-files/test" "$T/test-aars" "$T/test-aar-classes"

RES="$T/aapt-res"
if [ ! -f "$T/resources.ap_" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer "$T/resources.ap_" | head -1)" ]; then
  rm -rf "$RES" "$T/generated/r" && mkdir -p "$RES" "$T/generated/r"
  args=() packages=()
  for aar in "$T"/aars/*/; do
    name=$(basename "$aar")
    if [ -f "$aar/AndroidManifest.xml" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
    [ -d "$aar/res" ] || continue
    cp -r "$aar/res" "$RES/$name"
    # aapt1 reads an older framework (API 29) and the older id form.
    find "$RES/$name" -name '*.xml' -path '*values*' -exec sed -i \
      -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    args+=(-S "$RES/$name")
  done
  extra=$(printf '%s\n' "${packages[@]}" | grep . | grep -vx ai.openclaw.app | sort -u | paste -sd:)
  aapt package -f -m -J "$T/generated/r" -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    --auto-add-overlay --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
  rm -f "$T/generated/r/ai/openclaw/app/R.java"
fi
