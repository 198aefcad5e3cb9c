#!/bin/bash
# Start ejabberd in the background (no systemd); returns once 127.0.0.1:5222 answers.
D=/tmp/xmpp/ejabberd
# the project keeps its copy of the files beside this script; ejabberd runs them from $D
S=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$D"
[ "$S" = "$D" ] || cp "$S/ejabberd.yml" "$S/ejabberdctl.cfg" "$S/inetrc" "$S/ctl.sh" "$S/stop.sh" "$D/"
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
for port in 5222 5223 5275 7777 5210; do
  up $port && { echo "127.0.0.1:$port already in use (another XMPP server running?)"; exit 1; }
done
mkdir -p "$D/db" "$D/log"
# a self-signed certificate for localhost, made once, for the TLS port 5223
[ -s "$D/server.pem" ] || { openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
  -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" -keyout "$D/key.pem" -out "$D/cert.pem" 2>/dev/null \
  && cat "$D/cert.pem" "$D/key.pem" > "$D/server.pem" && rm -f "$D/key.pem" "$D/cert.pem"; } || exit 1
chown -R ejabberd:ejabberd "$D"     # ejabberdctl run by root su's to user ejabberd
chmod 600 "$D/ejabberd.yml" "$D/server.pem"
rm -f "$D/ejabberd.pid"
t0=$(date +%s%N)
"$D/ctl.sh" start || exit 1
i=0
until up 5222; do
  i=$((i+1))
  if [ $i -gt 600 ] || { [ $i -gt 30 ] && ! pgrep -f 'beam.*ejabberd@localhost' >/dev/null; }; then
    echo "ejabberd did not come up"; tail -n 30 "$D/log/ejabberd.log"; exit 1
  fi
  sleep 0.1
done
"$D/ctl.sh" status >/dev/null || { echo "ejabberd node not started"; tail -n 30 "$D/log/ejabberd.log"; exit 1; }
echo "ejabberd up (pid $(cat "$D/ejabberd.pid")) in $(( ($(date +%s%N) - t0) / 1000000 )) ms"
