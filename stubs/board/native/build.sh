#!/usr/bin/env bash
# Compiles the board stand-in's LD_PRELOAD GPIO controller: build.sh OUT_DIR
set -e
out=$1; src=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
[ -f "$src/gpioboard.c" ] && gcc -shared -fPIC -O2 -Wall -o "$out/libgpioboard.so" "$src/gpioboard.c" -ldl
exit 0
