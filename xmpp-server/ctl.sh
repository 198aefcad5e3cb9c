#!/bin/sh
# ejabberdctl with the test server's files: ./ctl.sh register alice localhost secret
D=/tmp/xmpp/ejabberd
exec ejabberdctl --config-dir "$D" --config "$D/ejabberd.yml" --ctl-config "$D/ejabberdctl.cfg" \
  --logs "$D/log" --spool "$D/db" "$@"
