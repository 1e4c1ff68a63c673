#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here.
#   unpack: each AAR copied to target/android-libs -> target/aar/NAME (its classes into target/classes),
#           each apklib -> target/apklib/NAME (its src/ is a source root, its res/ goes to aapt).
#   aapt:   R for the app (mam.reader.ijakarta) and every library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
case "${1:-}" in
unpack)
  mkdir -p $T/aar $T/apklib $T/classes
  for f in $T/android-libs/*.aar; do
    n=$(basename "$f" .aar); d=$T/aar/$n
    [ -f "$d/.done" ] && continue
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
    touch "$d/.done"
  done
  rm -rf $T/classes/META-INF
  for f in $T/android-libs/*.apklib; do
    n=$(basename "$f" .apklib); d=$T/apklib/$n
    [ -f "$d/.done" ] && continue
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    # LinearLayout.hasDividerBeforeChildAt is public since API 29: a private method of that name no longer compiles.
    [ -f "$d/src/com/viewpagerindicator/IcsLinearLayout.java" ] && \
      sed -i 's/private boolean hasDividerBeforeChildAt/public boolean hasDividerBeforeChildAt/' "$d/src/com/viewpagerindicator/IcsLinearLayout.java"
    touch "$d/.done"
  done
  ;;
aapt)
  res=(-S src/main/res); pkgs=(com.folioreader)
  for d in $T/aar/* $T/apklib/*; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -f "$d/AndroidManifest.xml" ] && { [ -d "$d/res" ] || [ -f "$d/R.txt" ]; }; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
  rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
  args=(package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}"
        -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ --extra-packages "$extra")
  [ -d src/main/assets ] && args+=(-A src/main/assets)
  aapt "${args[@]}"
  ;;
*) echo "usage: $0 unpack|aapt" >&2; exit 2 ;;
esac
