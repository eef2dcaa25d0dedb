#!/usr/bin/env bash
# Unzips each AAR of <aar dir> into <aar dir>/<name>/ and its classes onto <class out dir>.
# AARs already exploded in [skip dir] (the main ones, for the test pass) are left out.
set -euo pipefail
aars=$1 out=$2 skip=${3:-}
mkdir -p "$out"
shopt -s nullglob
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  [ -n "$skip" ] && [ -e "$skip/$name.aar" ] && continue
  dir="$aars/$name"
  [ -d "$dir" ] && continue
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/versions/*'
  done
done
