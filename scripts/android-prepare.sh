#!/usr/bin/env bash
# The Android build steps that Gradle's plugin would do, for Maven: unpack the AndroidX AARs onto
# the class paths, compile the app's and libraries' resources with Debian's aapt (library R classes
# into target/generated-sources/r), put the codebook into the assets, and point Robolectric at it.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/generated-sources/r" "$T/assets" "$T/r-txt"
mkdir -p "$T/aar/x" "$T/generated-sources/r" "$T/assets" "$T/r-txt" "$T/classes" \
  "$T/test-classes/com/android/tools"

res=() pkgs=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar) x=$T/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$x"
  dest=$T/test-classes
  if [ -f "$T/aar/main/$name.aar" ]; then
    dest=$T/classes
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    if [ -d "$x/res" ]; then
      # aapt 1 reads neither aapt2's <id name="x"/> nor android:lStar (API 31).
      find "$x/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/android:lStar/d' {} +
      res+=(-S "$x/res")
    fi
  fi
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest"
  done
done

# The codebook: mainland Chinese telegraph codes from Debian's unicode-data (BMP hanzi).
bzcat /usr/share/unicode/Unihan_OtherMappings.txt.bz2 | grep -P '^U\+[0-9A-F]{4}\tkMainlandTelegraph\t' \
  > "$T/assets/kMainlandTelegraph.txt"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FW" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" -A "$T/assets" --output-text-symbols "$T/r-txt"
# The app's own R is the committed one; its ids must be those aapt gave.
rm -f "$T/generated-sources/r/com/talveto/cwbroadcast/R.java"
grep -oP 'class \K\w+|int \K\w+ = \d+' src/main/java/com/talveto/cwbroadcast/R.java | while read -r line; do
  case $line in
    *=*) n=${line%% =*} v=${line##*= }
         printf -v hex '0x%08x' "$v"
         grep -qx "int $type $n $hex" "$T/r-txt/R.txt" || { echo "R.java: $type.$n is not $hex in aapt's R.txt" >&2; exit 1; } ;;
    *) type=$line ;;
  esac
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.talveto.cwbroadcast
PROPS
