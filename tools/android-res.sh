#!/usr/bin/env bash
# Called by exec-maven-plugin (generate-sources) after maven-dependency-plugin copied every AAR to target/aar-files/:
#  - each target/aar-files/*.aar unzipped to target/aars/<name>/
#  - their classes (classes.jar + libs/*.jar) unpacked into target/classes (so javac and surefire see them)
#  - R.java for the app package and every library package (target/generated-sources/r)
#  - a binary resource apk target/resources.ap_ (aapt v1, framework-res.apk from Debian)
#  - com/android/tools/test_config.properties for Robolectric (target/generated-test-resources/robolectric)
set -euo pipefail
BASEDIR=${1:?basedir}; TARGET=${2:?target dir}
AARS="$TARGET/aars"; CLASSES="$TARGET/classes"; GEN="$TARGET/generated-sources/r"
TRES="$TARGET/generated-test-resources/robolectric/com/android/tools"
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
mkdir -p "$CLASSES" "$GEN" "$TRES" "$AARS"
for a in "$TARGET"/aar-files/*.aar; do          # unzip each .aar once
  n=$(basename "$a" .aar)
  [ -d "$AARS/$n" ] && [ "$AARS/$n" -nt "$a" ] && continue
  rm -rf "$AARS/$n"; unzip -qo "$a" -d "$AARS/$n"
  # aapt v1 compatibility for AAPT2-era value files:
  #  <id name="x"/>                     -> <item type="id" name="x"/>
  #  <attr format="float" name="android:alpha"/> in a styleable -> <attr name="android:alpha"/>
  if [ -d "$AARS/$n/res" ]; then
    find "$AARS/$n/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    find "$AARS/$n/res" -name '*.xml' -exec sed -i -E -e 's#android:lStar="[^"]*"##g' {} +
  fi
done
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
res_args=(-S "$BASEDIR/src/main/res")
asset_args=(); [ -d "$BASEDIR/src/main/assets" ] && asset_args+=(-A "$BASEDIR/src/main/assets")
pkgs=()
for d in $(ls -d "$AARS"/*/ 2>/dev/null | sort); do
  d=${d%/}
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$CLASSES"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$app_pkg" ] && pkgs+=("$p")
  fi
  [ -d "$d/assets" ] && asset_args+=(-A "$d/assets")
done
# the Matisse replacement in stubs/libs reads its R from the app's own res
extra=$(printf '%s\n' "${pkgs[@]}" com.zhihu.matisse | sort -u | paste -sd: -)
rm -rf "$GEN"/*; rm -f "$TARGET/resources.ap_"
set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$extra" -J "$GEN" -F "$TARGET/resources.ap_" \
  --ignore-assets '!.svn:!.git:.*:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*.scc:*~:文字气泡:文字样式:轨道动画'
set +x
# aapt v1 refuses non-ASCII asset names while packaging, but "aapt add" takes them: add those folders afterwards
( cd "$BASEDIR/src/main" && find assets -type f | LC_ALL=C grep -P '[^\x00-\x7F]' | LC_ALL=C sort \
  | xargs -d '\n' "$AAPT" add "$TARGET/resources.ap_" >/dev/null )
# Robolectric reads zip names without the UTF-8 flag as ISO-8859-1: flag the non-ASCII entries "aapt add" wrote
perl -e 'open(my $f, "+<", $ARGV[0]) or die; binmode $f; local $/; my $d = <$f>;
  my ($n, $off) = unpack("x10 v x4 V", substr($d, rindex($d, "PK\x05\x06"), 22));
  for (1 .. $n) { my ($fl, $nl, $xl, $cl, $lo) = unpack("x8 v x18 v v v x8 V", substr($d, $off, 46));
    if (substr($d, $off + 46, $nl) =~ /[\x80-\xff]/) { substr($d, $off + 8, 2) = pack("v", $fl | 0x800);
      substr($d, $lo + 6, 2) = pack("v", unpack("v", substr($d, $lo + 6, 2)) | 0x800); }
    $off += 46 + $nl + $xl + $cl; }
  seek($f, 0, 0); print $f $d; close $f;' "$TARGET/resources.ap_"
cat > "$TRES/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "android-res: $(ls "$AARS" | wc -l) aars, R for $app_pkg + ${#pkgs[@]} library packages"
