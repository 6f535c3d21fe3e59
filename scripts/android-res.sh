#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of each AAR that Maven copied on the class path
# (main ones into target/classes, test-only ones into target/test-classes) and links the app's
# resources with the AARs' into target/resources.ap_, the resource apk that Robolectric reads.
set -euo pipefail
t=target
rm -rf $t/aar $t/res $t/r-gen && mkdir -p $t/aar $t/res $t/r-gen $t/classes $t/test-classes $t/assets
links=() packages=()
for a in $t/aar-all/*.aar; do
  n=$(basename "$a" .aar) d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  out=$t/test-classes; [ -e "$t/aar-main/$n.aar" ] && out=$t/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d $out; done
  [ "$out" = $t/classes ] || continue
  # framework-res.apk is Android 10 and lacks android:attr/lStar.
  sed -i '/<attr name="android:lStar"\/>/d' "$d"/res/values/values.xml 2>/dev/null || true
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o $t/res/$n.zip && links+=(-R $t/res/$n.zip)
  fi
  [ -s "$d/R.txt" ] && packages+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2))
done
aapt2 compile --dir src/main/res -o $t/res/app.zip
aapt2 link -o $t/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay "${links[@]}" -R $t/res/app.zip \
  --java $t/r-gen --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its committed R.java; androidx.core reads ColorStateListItem_android_lStar on SDK 31+.
rm $t/r-gen/com/braveza/dria/R.java
sed -i -E 's/^( *)public static final int ColorStateListItem_lStar=([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' \
  $t/r-gen/androidx/core/R.java
javac -nowarn -d $t/classes $(find $t/r-gen -name R.java)
