#!/usr/bin/env bash
# The start: runs the API stand-in (stubs/api) on a local port and opens the app's launcher
# activity under Robolectric against it, playing the input given as the first argument.
# Usage: ./start.sh ['step;step;...']   (steps: see README)
set -euo pipefail
cd "$(dirname "$0")"
port=${GSDS_PORT:-8808}
mkdir -p target
java stubs/api/ApiServer.java "$port" > target/api.log 2>&1 &
api=$!
trap 'kill $api 2>/dev/null' EXIT
until grep -q listening target/api.log; do
    kill -0 $api 2>/dev/null || { cat target/api.log; exit 1; }
    sleep 0.2
done
mvn -q -B test -Dtest=AppLauncher \
    -Dgsds.port="$port" -Dgsds.input="${1:-}" -Dgsds.screenshot="${GSDS_SCREENSHOT:-target/screen.png}"
echo "API stand-in log: target/api.log"
