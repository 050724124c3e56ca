#!/usr/bin/env bash
# Lays out what Maven cannot: the React Native bridge and the support library's AAR classes,
# unpacked into the build's class folder, and com.mgjgpayapp.R with the resource APK from aapt.
# Called by the pom in generate-sources with the build folder, the base dir and the cache folder.
set -euo pipefail
target=$1; base=$2; cache=$3
aars=$target/aars; out=$target/classes; gen=$target/generated-sources/r
mkdir -p "$out" "$gen" "$cache" "$target/test-classes/com/android/tools"

# React Native 0.59.10: the npm package ships the AAR; its classes.jar is the bridge.
rn=$cache/react-native-0.59.10.aar
if [ ! -f "$rn" ]; then
  tmp=$(mktemp -d)
  (cd "$tmp" && npm pack --silent react-native@0.59.10 >/dev/null \
    && tar xzf react-native-0.59.10.tgz package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar)
  mv "$tmp/package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar" "$rn"
  rm -rf "$tmp"
fi

# Each AAR's classes.jar into the class folder, its res/ beside it for aapt.
for aar in "$rn" "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$aars/x/$name"
  unzip -q -o "$aar" 'classes.jar' 'res/*' -d "$aars/x/$name" 2>/dev/null || true
  [ -f "$aars/x/$name/classes.jar" ] && unzip -q -o "$aars/x/$name/classes.jar" -x 'META-INF/*' -d "$out"
done

res() { ls -d "$aars"/x/*"$1"*/res; }
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$(res appcompat-v7)" -S "$(res support-compat)" -S "$(res coordinatorlayout)" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.graphics.drawable:android.support.coreui:android.support.fragment \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.mgjgpayapp
PROPS
