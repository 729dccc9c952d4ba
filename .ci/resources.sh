#!/usr/bin/env bash
# Unpacks the support-library AARs into the class path and runs Debian's aapt for R and the
# resource apk (see README). Run by Maven in generate-sources from the project root.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
S=(-S src/main/res); P=
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); d=$T/aar/$n; rm -rf $d; mkdir -p $d; unzip -q -o $a -d $d
  case $n in androidx.test.*) out=$T/test-classes;; *) out=$T/classes;; esac
  [ -f $d/classes.jar ] && unzip -o -q $d/classes.jar -d $out -x 'META-INF/*' 2>/dev/null || true
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    S+=(-S $d/res); P=$P:$(grep -ao 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages ${P#:}
