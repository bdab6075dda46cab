#!/usr/bin/env bash
# Lo que Maven no sabe hacer con los AAR de Android (lo llama el pom en generate-sources):
# desempaca cada AAR de target/aar, pone sus clases en target/classes (ahí las ven javac y
# surefire) y arma con aapt el apk de recursos que lee Robolectric y las clases R de las
# bibliotecas. El R de la app es el de src/main/java: res/values/public.xml fija sus números.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-x"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r"
res=()
paquetes=()
for a in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$t/classes" -x 'META-INF/*'; fi
  done
  paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # aapt v1 no entiende el <id name="x"/> de aapt2.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' {} +
    res+=(-S "$d/res")
  fi
done
extra=$(IFS=:; echo "${paquetes[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$cap/res" "${res[@]}" -A "$cap/assets" \
  -I "$t/android-all-14.jar" -F "$t/recursos.ap_" -J "$t/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$extra"
