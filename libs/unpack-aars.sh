#!/usr/bin/env bash
# Unpacks every AAR in target/aars: its classes.jar into target/classes, the rest under target/aar/<name>.
set -eu
cd "$(dirname "$0")/target"
mkdir -p classes aar
for f in aars/*.aar; do
  name=$(basename "$f" .aar)
  [ -d "aar/$name" ] && continue
  mkdir -p "aar/$name"
  unzip -q -o "$f" -d "aar/$name"
  if [ -f "aar/$name/classes.jar" ]; then unzip -q -o "aar/$name/classes.jar" -d classes; fi
done
