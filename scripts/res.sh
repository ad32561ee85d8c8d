#!/usr/bin/env bash
# Links src/main/res with the resources of the AARs that Maven unpacked into target/aar, against Debian's
# framework-res.apk: writes R.java for the app, the library, the billing helper and each AAR package, the
# resource APK that Robolectric reads, and unzips each AAR that Maven copied there and its classes.jar into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target; gen=$out/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$out/classes"
dirs=(-S src/main/res); pkgs=com.bravimex.apps.library:com.pelvivia.apeappsbillinglibrary
for file in "$out"/aar/*.aar; do
  aar=${file%.aar}; rm -rf "$aar" && mkdir "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && (cd "$out/classes" && unzip -qo "$OLDPWD/$aar/classes.jar")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  case "$pkg" in androidx.cardview|androidx.recyclerview) continue;; esac
  pkgs=$pkgs:$pkg
  if [ -d "$aar/res" ]; then
    find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    dirs+=(-S "$aar/res")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${dirs[@]}" \
  -I "${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}" -J "$gen" \
  --custom-package com.bravimex.webapp.core --extra-packages "$pkgs" -F "$out/resources.ap_"
