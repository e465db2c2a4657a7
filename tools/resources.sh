#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
# (target/classes, or target/test-classes for test AARs) and builds the resource table with
# Debian's aapt: R.java for the app and for every library package, and target/resources.ap_
# that Robolectric reads (named in com/android/tools/test_config.properties).
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
stamp=$T/aar/.unpacked
if [ ! -f $stamp ] || [ -n "$(find $T/aar -name '*.aar' -newer $stamp)" ]; then
  rm -rf $T/aar-x && mkdir -p $T/aar-x
  for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for aar in $T/aar/$scope/*.aar; do
      [ -e "$aar" ] || continue
      name=$(basename "$aar" .aar); d=$T/aar-x/$scope/$name
      mkdir -p $d && unzip -q -o "$aar" -d $d
      for jar in $d/classes.jar $d/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $out -x 'META-INF/*' 2>/dev/null || true
      done
      if [ -d $d/res ]; then
        # the three edits Debian's aapt needs to read AAR resources
        find $d/res -maxdepth 1 -type d -name '*watch*' -exec rm -rf {} +
        find $d/res -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        find $d/res -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
      fi
    done
  done
  touch $stamp
fi
res_args=(); pkgs=()
for d in $T/aar-x/main/*/; do
  # the old support library and arch components bring classes only: their resources are
  # older copies of those of androidx, which aapt refuses beside them
  case $(basename $d) in com.android.support.*|android.arch.*) ;;
    *) [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] && res_args+=(-S $d/res) ;; esac
  pkg=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=($pkg)
done
app_res=(); [ -d src/main/res ] && app_res=(-S src/main/res)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${app_res[@]}" "${res_args[@]}" \
  "${assets[@]}" -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_
# One table holds every resource: each library's R is a thin subclass of the app's R, so the
# libraries' compiled code (which reads its R fields at run time) finds the same ids.
appR=$T/generated-sources/r/com/cysaro/ijp/R.java
sed -i 's/public static final class \([a-z]*\) {/public static class \1 {/' $appR
inner=$(grep -o 'public static class [a-z]* {' $appR | awk '{print $4}')
for pkg in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ $pkg = com.cysaro.ijp ] && continue
  dir=$T/generated-sources/r/$(echo $pkg | tr . /); mkdir -p $dir
  { echo "package $pkg;"; echo "public final class R {"
    for c in $inner; do echo "  public static final class $c extends com.cysaro.ijp.R.$c {}"; done
    echo "}"; } > $dir/R.java
done
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
