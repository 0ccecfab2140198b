#!/usr/bin/env bash
# Starts prosody with prosody.cfg.lua in a fresh data folder, runs the tests against it, stops it.
cd "$(dirname "$0")"
export PROSODY_DATA=$(mktemp -d)
prosody --config "$PWD/prosody.cfg.lua" -F &
server=$!
for _ in $(seq 100); do (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null && break; sleep 0.1; done
mvn -B test
status=$?
kill $server
wait $server
exit $status
