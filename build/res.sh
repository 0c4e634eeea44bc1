#!/bin/bash
# Unpacks the AARs that Maven copied, makes their resources readable by aapt v1 (fixres.py), compiles
# the app's and the AARs' resources into R (one class per package) and target/resources.ap_, and tells
# Robolectric where they are.
set -e
T=target
rm -rf $T/aar $T/gen; mkdir -p $T/aar $T/gen $T/classes
for a in $T/aars/*.aar; do n=$(basename $a .aar); mkdir -p $T/aar/$n; (cd $T/aar/$n && unzip -qo ../../../$a); [ -f $T/aar/$n/classes.jar ] && (cd $T/classes && unzip -qo ../aar/$n/classes.jar -x 'META-INF/MANIFEST.MF' >/dev/null); done
python3 build/fixres.py
S=""; for d in $T/aar/*/res; do [ -d $d ] && S="$S -S $d"; done
PK=$( (for m in $T/aar/*/AndroidManifest.xml; do sed -n 's/.*package="\([^"]*\)".*/\1/p' $m; done; echo br.com.syrotix.genericmodel; echo futura.android.br) | sort -u | tr '\n' ':' | sed 's/:$//')
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/resources.ap_ --extra-packages $PK
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=br.com.renlavio.ceo
P
