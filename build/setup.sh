#!/bin/bash
# Installs what the build and the tests need when it is missing (aapt, Android's framework resources,
# Firebird), then starts the stand-ins the tests talk to (stubs/webservice).
set -e
cd "$(dirname "$0")/.."
need=""
command -v aapt >/dev/null || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
if [ -n "$need" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null
fi
if [ -f stubs/webservice/setup.sh ]; then bash stubs/webservice/setup.sh; fi
