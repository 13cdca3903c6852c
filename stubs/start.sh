#!/usr/bin/env bash
# The start command: starts the control-plane stand-in (stubs/control-plane) on this machine, then
# boots the app under Robolectric through the host stand-in (stubs/host/AgentLauncher.kt), pointed
# at it by the torlatia.apiBaseUrl / torlatia.socketUrl setting, and prints the app's log.
#   stubs/start.sh [seconds]    (0 or none: until stopped; PORT sets the stand-in's port, 8090)
set -euo pipefail
cd "$(dirname "$0")/.."
seconds=${1:-0}
port=${PORT:-8090}
url=http://127.0.0.1:$port
[ -d stubs/control-plane/node_modules ] || npm ci --prefix stubs/control-plane
node stubs/control-plane/server.js "$port" 127.0.0.1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
mvn -B test -Dtest=AgentLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dtorlatia.apiBaseUrl=$url -Dtorlatia.socketUrl=$url -Dtorlatia.runSeconds=$seconds
