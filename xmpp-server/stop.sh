#!/bin/sh
# stop ejabberd cleanly (ejabberdctl stop) and wait until the beam process has exited
D=/tmp/xmpp/ejabberd
PID=$(cat "$D/ejabberd.pid" 2>/dev/null)
"$D/ctl.sh" stop >/dev/null 2>&1 || { echo "ejabberd not running"; exit 0; }
i=0
while [ -n "$PID" ] && kill -0 "$PID" 2>/dev/null; do
  i=$((i+1)); [ $i -gt 300 ] && { kill -KILL "$PID"; break; }
  sleep 0.1
done
echo "ejabberd stopped"
