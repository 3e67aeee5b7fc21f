#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied into target/aars, puts their
# classes into target/classes (test-only AARs' into target/test-classes), and links the app's
# resources with theirs through aapt2: R classes into target/generated-sources/r, the resource
# table into target/resources.ap_, and the Robolectric test config that points at them.
# Ids in com.prinevia.zdetection.R keep their values.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/res-flat" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/res-flat" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/generated-test-resources/com/android/tools"

overlays=() packages=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar) dir="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # exit 11: nothing to take from an empty jar
        [ ! -f "$jar" ] || unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*' || [ $? = 11 ]
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/res-flat/$name.zip"
        overlays+=(-R "$T/res-flat/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
# AARs that only the tests use (Robolectric's androidx.test): their classes go to the tests.
for aar in "$T"/test-aars/*.aar; do
    [ -f "$T/aars/$(basename "$aar")" ] && continue
    unzip -p "$aar" classes.jar > "$T/aar/test.jar"
    unzip -qo "$T/aar/test.jar" -d "$T/test-classes" -x 'META-INF/*' || [ $? = 11 ]
done
aapt2 compile --dir src/main/res -o "$T/res-flat/app.zip"

# com.vellerio.ips:<type>/<name> = 0x7f...., from the given R (styleable arrays are not resources).
tr -s ' \n' ' ' < src/main/java/com/prinevia/zdetection/R.java | sed 's/[{;]/&\n/g' |
    awk '{ for (i = 1; i < NF; i++) if ($i == "class") type = $(i + 1); else if ($i == "int" && type != "styleable")
               printf "com.vellerio.ips:%s/%s = 0x%08x\n", type, $(i + 1), $(i + 3) }' \
    > "$T/stable-ids.txt"

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    --stable-ids "$T/stable-ids.txt" --java "$T/generated-sources/r" \
    "${assets[@]}" -o "$T/resources.ap_" "${overlays[@]}" -R "$T/res-flat/app.zip"

cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.vellerio.ips
PROPS
