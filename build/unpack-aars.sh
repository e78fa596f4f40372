#!/usr/bin/env bash
# Puts the classes of the AARs that maven-dependency-plugin copied to target/aars/<scope> on the class
# path, makes the libraries' and the app's R classes and resource table with Debian's aapt, and tells
# Robolectric where they are. Run by maven-antrun-plugin in generate-sources, from the project root.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-r"
res_args=(-S src/main/res)
packages=()
for aar in "$T"/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir="$T/aar/$(basename "$aar" .aar)"
    dest="$T/classes"
    [ "$scope" = test ] && dest="$T/test-classes"
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
        done
        if [ -d "$dir/res" ]; then
            # aapt 1 knows neither the <id> tag of recent AARs nor android:lStar (API 31), which
            # Debian's framework (API 29) lacks.
            find "$dir/res" -name '*.xml' -exec sed -i -E \
                -e 's/<id name=/<item type="id" name=/g' \
                -e 's/ android:lStar="[^"]*"//g' \
                -e '/<attr name="android:lStar"[^>]*\/>/d' \
                -e '/<item name="android:lStar">[^<]*<\/item>/d' {} +
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    "${res_args[@]}" --extra-packages "$extra" -J "$T/generated-r" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/generated-r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.example.aqua
EOF
