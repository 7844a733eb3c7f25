#!/usr/bin/env bash
# Android build step for Maven (generate-sources): unzips the AARs that Maven resolved (main scope into classes,
# test-only ones into test-classes), runs Debian's aapt v1 over the app's and the libraries' resources (R classes and
# the resource apk), and writes the config through which Robolectric finds them.
set -euo pipefail
T=$1
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/classes" "$T/test-classes" "$T/aars" "$T/generated-sources/r" "$T/test-config/com/android/tools"
read -r -a main <<< "$(tr ':' ' ' < "$T/aar-main.txt")"
read -r -a all <<< "$(tr ':' ' ' < "$T/aar-test.txt")"

res=(); pkgs=()
unpack() { # $1 aar, $2 class output folder
    local d
    d="$T/aars/$(basename "$1" .aar)"
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -qo "$1" -d "$d"
        # aapt v1 rejects three forms in the library values: fix them on the unzipped copy.
        for f in "$d"/res/values*/*.xml; do
            [ -f "$f" ] || continue
            sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' \
                -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' "$f"
        done
    fi
    if [ ! -f "$2/.$(basename "$d")" ]; then
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
        done
        touch "$2/.$(basename "$d")"
    fi
    if [ "$2" = "$T/classes" ]; then
        if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
        if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
    fi
}
for a in "${main[@]}"; do unpack "$a" "$T/classes"; done
for a in "${all[@]}"; do
    case " ${main[*]} " in *" $a "*) ;; *) unpack "$a" "$T/test-classes" ;; esac
done

mkdir -p "$root/src/main/assets"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"

cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.rallevel.talk
PROPS
