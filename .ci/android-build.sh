#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs, makes R.java and the resource
# package with Debian's aapt, merges the assets, writes Robolectric's test_config.properties, and
# builds the stand-in engine libmxlib_mobile.so into target/native.
set -euo pipefail
base=$1; target=$2; framework=$3
aar=$target/aar
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/tmp" "$target/generated-sources/r"

res_args=(); packages=()
for kind in main test; do
  out=$target/classes; [ "$kind" = test ] && out=$target/test-classes
  for f in "$aar/$kind"/*.aar; do
    [ -e "$f" ] || continue
    d=$aar/x/$kind/$(basename "$f" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ "$kind" = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res_args+=(-S "$d/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

# Assets: the app's own, plus what the build generates.
rm -rf "$target/assets"; mkdir -p "$target/assets"
cp -r "$base/src/main/assets/." "$target/assets/" 2>/dev/null || true
# The request-signing key: made for this build, never committed. The app reads the private half
# from its assets (sign/private.der, PKCS#8); the stand-in server checks with the public half.
mkdir -p "$target/keys" "$target/assets/sign"
if [ ! -f "$target/keys/private.der" ]; then
  openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 2>/dev/null \
    | openssl pkcs8 -topk8 -nocrypt -outform DER -out "$target/keys/private.der"
  openssl pkey -inform DER -in "$target/keys/private.der" -pubout -outform DER -out "$target/keys/public.der"
fi
cp "$target/keys/private.der" "$target/assets/sign/private.der"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" ${extra:+--extra-packages "$extra"} -A "$target/assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/passmobile.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/passmobile.ap_
android_merged_assets=$target/assets
android_custom_package=net.brileria.passmobile
PROPS

# The stand-in native engine (stubs/mxlib_mobile), loaded through -Djava.library.path.
bash "$base/stubs/mxlib_mobile/build.sh" "$target"
