#!/usr/bin/env bash
# Android resources without Gradle: unpacks the AARs that Maven copied to target/aars,
# puts their classes into target/classes, links every res/ with Debian's aapt into
# target/resources.ap_ and R.java, and tells Robolectric where the resources are.
set -euo pipefail
target="$1"; base="$(cd "$(dirname "$0")" && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
args=(); pkgs=()
for aar in "$target"/aars/*.aar; do
  dir="${aar%.aar}"
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  # androidx.test AARs come with Robolectric: their classes are for the tests only
  case "$(basename "$aar")" in
    androidx.test.*) unzip -q -o "$dir/classes.jar" -d "$target/test-classes"; continue ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 30 \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_custom_package=com.daldalin.dagcheckpoint
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS
