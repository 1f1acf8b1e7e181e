#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run by pom.xml before compiling:
# Capacitor from npm, the classes of every AAR, resources and assets linked by aapt (with the R
# classes of Capacitor and the AARs), a newer build of the app for the update stub, and the
# stub's certificate.
set -euo pipefail
T=target; FW=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d $CAP ] || npm ci --no-audit --no-fund
rm -rf $T/aar-x $T/assets $T/r $T/gen; mkdir -p $T/r $T/aar-x $T/classes $T/assets $T/gen/res/values $T/gen/lstar/values

# aapt's framework (API 29) lacks android:lStar, which androidx.core declares; an include of
# package "android" gives it at its real id.
echo '<manifest package="android"/>' > $T/gen/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/gen/lstar/values/a.xml
aapt package -f -x -M $T/gen/AndroidManifest.xml -S $T/gen/lstar -F $T/gen/lstar.apk

echo "<resources><string name=\"hkm_build_time\">$(TZ=Asia/Manila date '+%Y-%m-%d %H:%M')</string></resources>" > $T/gen/res/values/build.xml
res=(-S src/main/res -S $T/gen/res -S $CAP/res); pkgs=com.getcapacitor.android
cp -r $CAP/assets/. src/main/assets/. $T/assets
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename $a .aar); unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $T/classes; done
  [ ! -d $d/assets ] || cp -r $d/assets/. $T/assets
  [ -d $d/res ] || continue
  # aapt 1 rejects <id name="x"/>, which newer AARs write; <item type="id"> means the same.
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S $d/res)
  [ ! -s $d/R.txt ] || pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done

link() { aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $FW -I $T/gen/lstar.apk "$@" 2>&1 |
  { grep -v 'ResourceType W' || true; }; }   # the lStar include makes aapt warn at each use
link --extra-packages $pkgs -A $T/assets -m -J $T/r -F $T/app.ap_
rm $T/r/net/jaldatra/martadmin/R.java   # the committed R.java holds the app's ids
link --version-code 2 --replace-version -F $T/update.apk

[ -f $T/shop.p12 ] || {
  keytool -genkeypair -keystore $T/shop.p12 -storepass changeit -alias shop -keyalg RSA \
    -dname CN=shop.example -ext SAN=dns:shop.example -validity 365
  keytool -exportcert -keystore $T/shop.p12 -storepass changeit -alias shop |
    keytool -importcert -noprompt -keystore $T/shop.p12 -storepass changeit -alias trusted
}
