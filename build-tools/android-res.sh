#!/usr/bin/env bash
# Compiles the app's and the AARs' resources with aapt into target/resources.ap_, writes the
# libraries' R classes, and the test_config.properties that Robolectric reads.
# Usage: android-res.sh <basedir> <build dir> <app package> <aar dir>...
set -euo pipefail
base=$1 build=$2 pkg=$3; shift 3
libres="$build/lib-res" gen="$build/generated-sources/aar-r"
rm -rf "$libres" "$gen"; mkdir -p "$libres" "$gen"
S=() packages=()
for aars in "$@"; do
  for dir in "$aars"/*/; do
    name=$(basename "$dir")
    if [ -d "$dir/res" ] && [ ! -d "$libres/$name" ]; then
      cp -r "$dir/res" "$libres/$name"
      find "$libres/$name" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)">\s*</id>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"/d' -e 's# android:lStar="[^"]*"##g' {} +
      S+=(-S "$libres/$name")
    fi
    if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && packages+=("$p")
    fi
  done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${S[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$extra" -F "$build/resources.ap_"
# The app keeps its hand-written R.java.
rm -f "$gen/${pkg//.//}/R.java"
# BuildConfig carries the manifest's android:versionCode.
code=$(sed -n 's/.*android:versionCode="\([0-9]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml")
mkdir -p "$gen/${pkg//.//}"
printf 'package %s;\n\npublic final class BuildConfig {\n    public static final int VERSION_CODE = %s;\n}\n' "$pkg" "$code" \
  > "$gen/${pkg//.//}/BuildConfig.java"
mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=$pkg
PROPS
