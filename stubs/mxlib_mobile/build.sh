#!/usr/bin/env bash
# Builds the stand-in engine libmxlib_mobile.so into <target>/native for this machine (x86 or Arm).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
target=$1
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$target/native/libmxlib_mobile.so" "$here"/*.c -lsqlite3 -lpthread
