#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the AARs that Maven copied, puts their
# classes where javac and Surefire see them, and makes every R class and the resource package
# that Robolectric reads with one aapt call (Debian's aapt, against framework-res).
set -euo pipefail
aars=$1; target=$2
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes"
res=(); pkgs=(imc.gui imc.cloud com.nortafen.lib.medicnfc imc.slidinguppanel)
for aar in "$aars"/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$target/classes"
  # support-compat serves the sliding panel its classes; its resources are androidx core's.
  [ -d "$d/res" ] && [ "${d##*/}" != support-compat ] || continue
  # aapt 10 rejects <id name="x"/> in values ("Found tag id where item is expected").
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$extra"
# The pom's exclude of the given androidx/cardview/R.java also keeps javac from this one, which
# CardView needs at run time.
javac -nowarn -d "$target/classes" "$gen/androidx/cardview/R.java"
