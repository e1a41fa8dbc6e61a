#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars: their classes onto the class paths (androidx.test
# on the test one only), their resources after the app's into Debian's aapt, which writes R.java and
# the resources apk, and tells Robolectric where they are.
set -e
t=$1
cd "$(dirname "$0")/.."
res=(-S src/main/res)
pkgs=
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for aar in $t/aars/*.aar; do
    d=${aar%.aar}
    rm -rf $d
    unzip -qo $aar -d $d
    out=$t/classes
    case $aar in */androidx.test.*) out=$t/test-classes ;; esac
    for jar in $d/classes.jar $d/libs/*.jar; do
        if [ -f $jar ]; then unzip -qo $jar -d $out; fi
    done
    if [ -d $d/res ] && [ $out = $t/classes ]; then
        res+=(-S $d/res)
        pkgs=$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" --extra-packages $pkgs \
    -J $t/generated-sources/r -F $t/resources.ap_
# The project keeps its own Manifest.java
rm -f $t/generated-sources/r/com/obdalor/overwatch/sounds/Manifest.java
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.obdalor.overwatch.sounds
END
