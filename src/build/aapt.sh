#!/usr/bin/env bash
# Build step, run by Maven after it copies the AARs: unpacks them, puts their classes into target/classes,
# and has Debian's aapt make R for com.quamelia and every library package, and the resources apk
# that Robolectric finds through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=() pkgs=()
for f in "$t"/aars/*.aar; do
    a=${f%.aar}
    mkdir -p "$a" && (cd "$a" && jar xf "$f")
    # Debian's aapt knows <item type="id"> but not the <id> shorthand of newer AARs.
    if [ -d "$a/res/values" ]; then sed -i 's/<id name=/<item type="id" name=/' "$a"/res/values/*.xml; fi
    if [ -f "$a/classes.jar" ]; then (cd "$t/classes" && jar xf "$a/classes.jar"); fi
    if [ -d "$a/res" ]; then res+=(-S "$a/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.quamelia
EOF
