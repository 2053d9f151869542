#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack the classes (classes.jar, libs/*.jar) of every AAR in $1 into $2.
set -euo pipefail
src=$1 dest=$2
mkdir -p "$dest"
shopt -s nullglob
for aar in "$src"/*.aar; do
  tmp=$(mktemp -d)
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  rm -rf "$tmp"
done
