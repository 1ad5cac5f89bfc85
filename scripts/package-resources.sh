#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied,
# puts their classes on the class path (target/classes), then has Debian's aapt package the
# manifest, the app's, Capacitor's and the AARs' resources and the assets into the resource apk
# that Robolectric reads, with the R classes of the library packages. The app's own R is R.java.
# It also makes the stand-in servers' certificate and the hosts file that point their names here.
set -euo pipefail
target=$1
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/assets" "$target/classes" "$target/generated-sources/r"

resources=(-S src/main/res -S "$capacitor/res")
packages=(com.getcapacitor.android)
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt v1 reads <item type="id"/> where aapt2 also takes <id/>.
    find "$dir/res" -name '*.xml' -path '*values*' \
      -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# Debian's framework-res.apk (API 29) lacks android:lStar, which androidx names; Android 14's does.
unzip -qo "$target"/framework/android-all-14-*.jar resources.arsc AndroidManifest.xml -d "$target/framework"
cp "$capacitor/assets/native-bridge.js" "$target/assets/"
cp -r src/main/assets/. "$target/assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${resources[@]}" -A "$target/assets" -I "$target/framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
rm -r "$target/generated-sources/r/au"

if [ ! -f "$target/stand-in.p12" ]; then
  keytool -genkeypair -alias stand-in -keyalg RSA -validity 3650 -dname CN=updates.example \
    -ext SAN=dns:updates.example,dns:share.example -storetype PKCS12 \
    -keystore "$target/stand-in.p12" -storepass stand-in -keypass stand-in
fi
echo "127.0.0.1 updates.example share.example" > "$target/hosts"
