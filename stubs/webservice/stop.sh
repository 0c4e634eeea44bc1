#!/bin/bash
# Stand-in for the company web service: stops the server that setup.sh started (by its pid file).
# Firebird keeps running (other stand-ins use the same database).
WS_HOME=${WS_HOME:-/tmp/ceo-webservice}
PIDFILE=$WS_HOME/webservice.pid
[ -f "$PIDFILE" ] || exit 0
PID=$(cat "$PIDFILE")
if [ -n "$PID" ] && kill -0 "$PID" 2>/dev/null; then
    kill "$PID"
    for _ in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
    kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
fi
rm -f "$PIDFILE"
exit 0
