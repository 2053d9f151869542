#!/usr/bin/env bash
# Links every AAR's res/ into one resource APK with Debian's aapt, writes R.java for the AAR packages
# (compiled with the tests) and the test_config.properties through which Robolectric finds them.
# Usage: link-resources.sh TARGET_DIR MANIFEST FRAMEWORK_APK
set -euo pipefail
target=$1 manifest=$2 framework=$3
work=$target/aar-res
rm -rf "$work" && mkdir -p "$work"
res_args=() packages=()
for aar in "$target"/aars/main/*.aar "$target"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" 'res/*' 'AndroidManifest.xml' -d "$work/$name" 2>/dev/null || true
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$work/$name/res" ]; then
    # This aapt rejects <id name=".."/>, which newer AARs use, and API 29's framework lacks
    # android:lStar (API 31), which androidx.core declares in a styleable.
    { grep -rl -e '<id name=' -e 'android:lStar' "$work/$name/res" || true; } | xargs -r sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/<attr name="android:lStar"\s*\/>/d'
    res_args+=(-S "$work/$name/res")
  fi
done
# aapt links against API 29's framework, which lacks the library manifest's newer attribute values,
# so it gets a bare manifest; Robolectric reads the library's own manifest as text.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.velmeto.dtrac.sdk"/>' > "$work/AndroidManifest.xml"
mkdir -p "$target/generated-test-sources/r"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M "$work/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" --extra-packages "$extra" -J "$target/generated-test-sources/r" -F "$target/resources.apk"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.apk
android_custom_package=com.velmeto.dtrac.sdk
PROPS
