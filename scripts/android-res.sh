#!/usr/bin/env bash
# Build step called by Maven (generate-sources): unpacks the support-library AARs that
# maven-dependency-plugin copied to target/aar-files, puts their classes on the class paths
# (androidx.test ones on the test class path only) and links the resources with Debian's aapt
# into target/res.ap_ and R.java for the app and for each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
res=() pkgs=()
for f in "$T"/aar-files/*.aar; do
  name=$(basename "$f" .aar)
  d="$T/aar/$name"
  mkdir -p "$d"
  unzip -qo "$f" -d "$d"
  dest="$T/classes"
  case "$name" in androidx.test*) dest="$T/test-classes" ;; esac
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  rm -rf "$dest/META-INF"
  case "$name" in androidx.test*) continue ;; esac
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/res.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
