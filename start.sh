#!/usr/bin/env bash
# Starts the app as its host does: the panel stand-in on this machine, then MainActivity (with
# UzairKhanApp) under Robolectric pointed at it. Prints the screen's texts and writes a screenshot.
# Usage: ./start.sh [panel data file] [screenshot path]
set -euo pipefail
cd "$(dirname "$0")"
data="${1:-stubs/panel/panel.json}"
shot="$(realpath -m "${2:-target/start.png}")"
port=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
python3 stubs/panel/panel_server.py --port "$port" --data "$data" &
panel=$!
trap 'kill $panel 2>/dev/null' EXIT
mvn -B -q test-compile
mvn -B surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dlorsalin.panel.url="http://127.0.0.1:$port/" -Dstart.screenshot="$shot" \
    | sed -n '/^Printing with useUnmergedTree/,/^Screenshot:/p'
