#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aars: unpacks each AAR's
# classes.jar into target/classes and links the app's res with the AARs' res through Debian's aapt,
# writing R for chat.tetra and each library package, and the resource apk that Robolectric reads.
set -euo pipefail
cd target
rm -rf aar-res generated-sources/r
mkdir -p aar-res classes generated-sources/r
res=() packages=()
for aar in aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "aar-res/$name"
    if [ -f "aar-res/$name/classes.jar" ]; then
        unzip -qo "aar-res/$name/classes.jar" -d classes
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-res/$name/AndroidManifest.xml" | head -n 1)")
    if [ -d "aar-res/$name/res" ]; then
        # aapt v1 reads no <id name="x"/>.
        find "aar-res/$name/res" -name '*.xml' -path '*values*' \
            -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "aar-res/$name/res")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J generated-sources/r -F resources.ap_
