#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources): puts the androidx libraries that
# maven-dependency-plugin copied into target/libs on the class paths, links the app's and the
# libraries' resources with Debian's aapt into the resource APK that Robolectric loads, and
# compiles the libraries' R classes. The app's own R.java is the committed one.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/gen"
mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
res_args=() packages=()
for scope in main test; do
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for lib in "$T/libs/$scope"/*; do
    case "$lib" in
      *.jar) unzip -qo "$lib" -d "$out" ;;
      *.aar)
        dir="$T/aar/$(basename "$lib" .aar)"
        unzip -qo "$lib" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
          # aapt v1 links against API 29: drop what it can't read.
          rm -rf "$dir"/res/values-v31
          sed -i -e '/<attr name="android:lStar"/d' -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$dir"/res/values*/*.xml
          res_args+=(-S "$dir/res")
          [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi ;;
    esac
  done
done
rm -rf "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$T/gen" -F "$T/resources.ap_"
rm "$T/gen/ovh/maestro/stagelink/R.java"
find "$T/gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$T/classes"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ovh.maestro.stagelink
PROPS
