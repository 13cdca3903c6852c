#!/bin/sh
# Build step run by pom.xml (generate-sources): unpacks each AAR (and its classes.jar) into
# target/classes, links the app's res/ with the AARs' res/ through aapt into target/app.ap_,
# writes the libraries' R classes to target/generated-sources/r and Robolectric's
# test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
R=$T/generated-sources/r
rm -rf $T/aar-x $R
mkdir -p $T/aar-x $R $T/classes $T/test-classes/com/android/tools
pkgs=""
resargs=""
for aar in $T/aars/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    # aapt 1 reads neither the newest qualifiers nor lStar nor the <id> shorthand.
    rm -rf "$d"/res/*-v3[0-9]* "$d"/res/*-v[4-9][0-9]*
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    case ":$pkgs:" in *":$pkg:"*) ;; *) pkgs="$pkgs:$pkg" ;; esac
    resargs="$resargs -S $d/res"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $resargs \
  -I $FRAMEWORK -J $R --extra-packages "${pkgs#:}" -F $T/app.ap_
# The app's own R.java is the first commit's, with its ids fixed by res/values/public.xml.
rm -f $R/com/torlatia/ctv/fire/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(pwd)/$T/app.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.torlatia.ctv.fire
PROPS
