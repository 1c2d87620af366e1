#!/usr/bin/env bash
# Installs what the build needs (Debian's aapt and framework-res, the npm packages of stubs/), builds the
# app and runs its tests against the server replacement in stubs/ on 127.0.0.1:3000.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
(cd stubs && npm ci --no-audit --no-fund --silent)
mvn -q -B dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=target/android/aar
python3 build/android.py
RLGRAM_TEST_ROUTES=1 node stubs/server.js &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/3000) 2>/dev/null && break; sleep 0.2; done
mvn -B test "$@"
