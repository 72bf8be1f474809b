#!/usr/bin/env bash
# Build step, run by Maven at generate-sources (see pom.xml). Maven puts no AAR on a class path, so
# this unpacks the AARs that maven-dependency-plugin copied into target/aar/{main,test} into
# target/classes and target/test-classes, links the app's and the libraries' resources with Debian's
# aapt into target/resources.ap_, compiles the libraries' R classes, and writes the config that
# tells Robolectric where the manifest and the resources are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/gen" && mkdir -p "$T/aar-x" "$T/gen" "$T/assets" "$T/classes" "$T/test-classes"
res=() packages=()
for scope in main test; do
    out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
    for aar in "$T/aar/$scope"/*.aar; do
        d="$T/aar-x/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        if [ -d "$d/res" ]; then
            # aapt (API 29) reads neither aapt2's <id name=".."/> nor android:lStar (API 31).
            find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
                -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
                -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
            res+=(-S "$d/res")
        fi
        if [ -s "$d/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res[@]}" --extra-packages "$extra" -J "$T/gen" -F "$T/resources.ap_"

# The checked-in R.java stands for the app's own package: aapt's copy must carry the same ids.
own="$T/gen/com/seltetix/agent/R.java"
for id in $(grep -o '= [0-9]*;' src/main/java/com/seltetix/agent/R.java | tr -dc '0-9\n'); do
    grep -q "$(printf '0x%08x' "$id");" "$own" || { echo "resource id $id moved: see res/values/public.xml" >&2; exit 1; }
done
rm "$own"
find "$T/gen" -name R.java > "$T/gen/sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/gen/sources.txt"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.seltetix.agent
CONFIG
