#!/bin/bash
# Puts the support library AARs' classes on the class paths and compiles the resources into R with
# Debian's aapt. Maven runs it in generate-sources, after copying the AARs into target/.
set -e
cd "$(dirname "$0")"
T=target
res=()
packages=()
for dir in aars test-aars; do
  classes=$T/classes
  if [ "$dir" = test-aars ]; then classes=$T/test-classes; fi
  mkdir -p "$classes"
  for aar in "$T/$dir"/*.aar; do
    if [ ! -e "$aar" ]; then continue; fi
    out="$T/unpacked/$(basename "$aar" .aar)"
    rm -rf "$out"
    mkdir -p "$out"
    unzip -qo "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ "$dir" = aars ]; then
      if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then res+=(-S "$out/res"); fi
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" -F $T/facecollage.ap_

config=$T/test-classes/com/android/tools
mkdir -p $config
cat > $config/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/facecollage.ap_
android_custom_package=com.talvetor.facecollage
EOF
