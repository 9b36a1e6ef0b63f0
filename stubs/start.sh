#!/usr/bin/env bash
# Starts the stand-in backend on 127.0.0.1 and launches the app's HomeActivity against it under
# Robolectric (stubs/start/com/quamelia/StartApp.java), printing what the home screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8668}
java stubs/backend/Backend.java "$port" &
backend=$!
trap 'kill $backend' EXIT
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 0.2; done
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dquamelia.server="http://127.0.0.1:$port"
