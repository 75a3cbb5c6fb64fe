#!/bin/sh
# Builds the LSF and EGO cluster library stand-ins (see clusterinfo.c) into $2.
# Usage: build.sh JAVA_HOME OUTPUT_DIR
set -e
mkdir -p "$2"
for lib in lsfclusterinfo egoclusterinfo; do
    gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" "$(dirname "$0")/clusterinfo.c" -o "$2/lib$lib.so"
done
