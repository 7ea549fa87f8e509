#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs that the dependency plugin copied
# to target/aar on the class paths, links their res/ with the app's through Debian's aapt (R and
# the resources apk that Robolectric loads) and generates the plugin interface with Debian's aidl.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
fw=/usr/share/android-framework-res/framework-res.apk
aidl=$(command -v aidl || ls /usr/lib/android-sdk/build-tools/*/aidl | head -n 1)
mkdir -p "$t/aar-x" "$t/classes" "$t/test-aar-classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/generated-sources/aidl"
res=()
pkgs=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  case $(basename "$aar") in
    monitor-*|espresso-*) out=$t/test-aar-classes ;;
    *) out=$t/classes ;;
  esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I "$fw" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=de.zenredor.btgps
PROPS
printf 'parcelable android.location.Location;\nparcelable android.widget.RemoteViews;\n' > "$t/framework.aidl"
"$aidl" -p"$t/framework.aidl" -Isrc/main/aidl -o"$t/generated-sources/aidl" \
  src/main/aidl/de/zenredor/btgps/plugin/IBtgpsPlugin.aidl
