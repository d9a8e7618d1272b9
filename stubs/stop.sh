#!/bin/sh
# Stops the stand-in server started by stubs/start.sh.
cd "$(dirname "$0")/.." || exit 1
[ -f stubs/target/stub.pid ] && kill "$(cat stubs/target/stub.pid)" 2>/dev/null; rm -f stubs/target/stub.pid
