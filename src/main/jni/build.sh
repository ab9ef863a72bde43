#!/usr/bin/env bash
# Compiles the project's JNI libraries for this machine: build.sh JAVA_HOME OUT_DIR
set -e
jh=$1; out=$2; src=$(cd "$(dirname "$0")" && pwd)
[ -f "$jh/include/jni.h" ] || jh=$(dirname "$jh")
mkdir -p "$out"
for lib in miscjni ttyjni bd1jni; do
    [ -f "$src/$lib.c" ] || continue
    gcc -shared -fPIC -O2 -Wall -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$lib.so" "$src/$lib.c" -lpthread
done
