#!/bin/bash
# Stand-in for the company web service: installs and starts Firebird 3 when needed, creates the
# database fresh from schema.sql and data.sql, builds WebService.java (which also serves the billing
# API, BillingApi.java, the licence service, LicenceService.java, and the point-of-sale server,
# PdvServer.java) and starts it in the background (default 127.0.0.1:80, :443 for the billing API's
# TLS and :8082 for the point-of-sale server), waiting until it answers.
# Safe to run again: it stops the running stand-in, reloads the data (dates are relative to today)
# and starts it anew.
# Quiet on success; on failure it prints the log and exits non-zero.
#
# Settings (environment): WS_PORT (80), WS_HTTPS_PORT (443), PDV_PORT (8082), WS_BIND (127.0.0.1), WS_DB_PATH
# (/var/lib/firebird/3.0/data/ceo.fdb), WS_HOME (/tmp/ceo-webservice: classes, pid and logs).
set -u
HERE=$(cd "$(dirname "$0")" && pwd)
WS_PORT=${WS_PORT:-80}
PDV_PORT=${PDV_PORT:-8082}
WS_BIND=${WS_BIND:-127.0.0.1}
WS_DB_PATH=${WS_DB_PATH:-/var/lib/firebird/3.0/data/ceo.fdb}
WS_HOME=${WS_HOME:-/tmp/ceo-webservice}
M2=${M2_REPO:-${HOME:-/root}/.m2/repository}
JAYBIRD=$M2/org/firebirdsql/jdbc/jaybird/5.0.6.java11/jaybird-5.0.6.java11.jar
JSON=$M2/org/json/json/20240303/json-20240303.jar
LOG=$WS_HOME/setup.log

mkdir -p "$WS_HOME"
: > "$LOG"

fail() {
    echo "webservice setup failed: $*" >&2
    tail -n 40 "$LOG" >&2
    exit 1
}

port_open() { (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null; }

# 1. Firebird 3 server
if [ ! -x /usr/sbin/fbguard ] || ! command -v isql-fb >/dev/null; then
    {
        apt-get update -q
        echo "firebird3.0-server shared/firebird/enabled boolean true" | debconf-set-selections
        echo "firebird3.0-server shared/firebird/sysdba_password/first_install password masterkey" | debconf-set-selections
        DEBIAN_FRONTEND=noninteractive apt-get install -y -q firebird3.0-server
    } >>"$LOG" 2>&1 || fail "apt-get install firebird3.0-server"
fi
if ! port_open 127.0.0.1 3050; then
    mkdir -p /run/firebird3.0 && chown firebird:firebird /run/firebird3.0
    runuser -u firebird -- /usr/sbin/fbguard -daemon -forever >>"$LOG" 2>&1 || fail "fbguard"
    for _ in $(seq 1 50); do port_open 127.0.0.1 3050 && break; sleep 0.2; done
    port_open 127.0.0.1 3050 || fail "Firebird does not listen on 3050"
fi
FB_PASSWORD=$(sed -n 's/^ISC_PASSWORD="\{0,1\}\([^"]*\)"\{0,1\}$/\1/p' /etc/firebird/3.0/SYSDBA.password 2>/dev/null)
FB_PASSWORD=${FB_PASSWORD:-masterkey}

# 2. Stop a running stand-in (it holds the database open), then make the database fresh
bash "$HERE/stop.sh" >>"$LOG" 2>&1
DB="127.0.0.1:$WS_DB_PATH"
ISQL=(isql-fb -q -b -user SYSDBA -password "$FB_PASSWORD")
mkdir -p "$(dirname "$WS_DB_PATH")"
chown firebird:firebird "$(dirname "$WS_DB_PATH")" 2>/dev/null
if [ -e "$WS_DB_PATH" ]; then
    echo "DROP DATABASE;" | "${ISQL[@]}" "$DB" >>"$LOG" 2>&1 || rm -f "$WS_DB_PATH"
fi
echo "CREATE DATABASE '$DB' PAGE_SIZE 8192 DEFAULT CHARACTER SET UTF8;" \
    | "${ISQL[@]}" >>"$LOG" 2>&1 || fail "create database $WS_DB_PATH"
"${ISQL[@]}" -ch UTF8 -i "$HERE/schema.sql" "$DB" >>"$LOG" 2>&1 || fail "schema.sql"
"${ISQL[@]}" -ch UTF8 -i "$HERE/data.sql" "$DB" >>"$LOG" 2>&1 || fail "data.sql"

# 3. Build
for dep in "org.firebirdsql.jdbc:jaybird:5.0.6.java11:$JAYBIRD" "org.json:json:20240303:$JSON"; do
    jar=${dep##*:}
    if [ ! -f "$jar" ]; then
        mvn -q dependency:get -Dartifact="${dep%:*}" >>"$LOG" 2>&1 || fail "mvn dependency:get ${dep%:*}"
    fi
done
CP="$JAYBIRD:$JSON"
rm -rf "$WS_HOME/classes" && mkdir -p "$WS_HOME/classes"
javac -encoding UTF-8 -d "$WS_HOME/classes" -cp "$CP" "$HERE"/*.java >>"$LOG" 2>&1 || fail "javac"

# 4. Start in the background and wait until it answers
WS_PORT=$WS_PORT PDV_PORT=$PDV_PORT WS_BIND=$WS_BIND WS_DB_PASSWORD=$FB_PASSWORD \
WS_DB_URL="jdbc:firebirdsql://127.0.0.1:3050/$WS_DB_PATH?encoding=UTF8" \
    nohup java -cp "$WS_HOME/classes:$CP" WebService >"$WS_HOME/webservice.log" 2>&1 < /dev/null &
echo $! > "$WS_HOME/webservice.pid"
for _ in $(seq 1 100); do
    code=$(curl -s -o /dev/null -w '%{http_code}' -X POST -H 'X-AUTH-TOKEN: DEMO:1234' \
        --data '{"consulta":["SELECT 1 AS OK FROM RDB$DATABASE"]}' "http://$WS_BIND:$WS_PORT/webservice/consulta")
    [ "$code" = 200 ] && exit 0
    kill -0 "$(cat "$WS_HOME/webservice.pid")" 2>/dev/null || break
    sleep 0.2
done
cat "$WS_HOME/webservice.log" >>"$LOG"
fail "the web service does not answer on $WS_BIND:$WS_PORT"
