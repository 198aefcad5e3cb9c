#!/bin/sh
# stop the proxies started by proxy/start.sh and wait until they have exited
D=/tmp/proxy
for f in "$D/tinyproxy.pid" "$D/danted.pid"; do
  PID=$(cat "$f" 2>/dev/null)
  [ -n "$PID" ] && kill "$PID" 2>/dev/null
  i=0
  while [ -n "$PID" ] && kill -0 "$PID" 2>/dev/null && [ $i -lt 50 ]; do i=$((i+1)); sleep 0.1; done
  rm -f "$f"
done
echo "proxies stopped"
