#!/bin/sh
# Starts the stand-in server stubs/StubServer.java in the background (log: stubs/target/stub.log,
# pid: stubs/target/stub.pid) and waits until it answers. Stop it with stubs/stop.sh.
cd "$(dirname "$0")/.." || exit 1
mkdir -p stubs/target
if [ -f stubs/target/stub.pid ] && kill -0 "$(cat stubs/target/stub.pid)" 2>/dev/null; then echo "stub already running"; exit 0; fi
nohup java stubs/StubServer.java > stubs/target/stub.log 2>&1 &
echo $! > stubs/target/stub.pid
for i in $(seq 1 120); do
  grep -q "listening on" stubs/target/stub.log 2>/dev/null && { echo "stub running (pid $(cat stubs/target/stub.pid))"; exit 0; }
  kill -0 "$(cat stubs/target/stub.pid)" 2>/dev/null || break
  sleep 0.5
done
echo "stub failed to start:"; cat stubs/target/stub.log; exit 1
