#!/bin/bash
# Start the test proxies in the background: tinyproxy (HTTP, 127.0.0.1:18888) and danted
# (SOCKS 5, 127.0.0.1:11080); returns once both answer. Stop them with proxy/stop.sh.
D=/tmp/proxy
S=$(cd "$(dirname "$0")" && pwd)
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
for port in 18888 11080; do
  up $port && { echo "127.0.0.1:$port already in use"; exit 1; }
done
mkdir -p "$D"
chown nobody "$D"
tinyproxy -c "$S/tinyproxy.conf" || exit 1
danted -D -f "$S/danted.conf" -p "$D/danted.pid" || exit 1
i=0
until up 18888 && up 11080; do
  i=$((i+1))
  [ $i -gt 100 ] && { echo "the proxies did not come up"; tail -n 5 "$D"/*.log; exit 1; }
  sleep 0.1
done
echo "proxies up: http 127.0.0.1:18888, socks 127.0.0.1:11080"
