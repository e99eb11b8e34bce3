#!/bin/bash
# Puts the AARs' classes on the class paths (app AARs into target/classes, test AARs into
# target/test-classes), then makes R for the app and each library, the resource package, and
# the test config that Robolectric reads. Run by Maven in generate-sources.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
packages=()
n=0
unpack() {
    for aar in $(tr ':' ' ' < "$1"); do
        n=$((n + 1))
        d=$t/aar/$n-$(basename "$aar" .aar)
        rm -rf "$d"
        unzip -qo "$aar" -d "$d"
        if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
        if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    done
}
unpack $t/aars/app.txt $t/classes
unpack $t/aars/test.txt $t/test-classes
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.qualabex.arkengramcalc
EOF
