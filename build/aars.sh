#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) from the project root, after the AARs are copied to
# target/aars. It puts each AAR's classes on the class path, compiles every resource set with
# Debian's aapt into R classes and one resource apk, and tells Robolectric where they are.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r" "$t/webview-src"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

webview=node_modules/react-native-webview/android/src/main
[ -d "$webview" ] || { echo "react-native-webview is missing: run npm ci first" >&2; exit 1; }

packages=()
res=(-S src/main/res)
for aar in "$t"/aars/*.aar; do
  dir="$t/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$t/classes"
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done

# react-native-webview's Android sources are compiled into the build. One method of its
# RNCWebChromeClient is protected where android-all 15 has a public one of the same signature,
# which javac refuses: the copy compiled here makes that one method public.
cp -r "$webview/java" "$t/webview-src"
sed -i 's/protected void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture)/public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture)/' \
  "$t/webview-src/com/reactnativecommunity/webview/RNCWebViewManager.java"
packages+=(com.reactnativecommunity.webview)
res+=(-S "$webview/res")

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" "${res[@]}"

root=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.velvanex
PROPS
