#!/usr/bin/env bash
# Starts prosody with prosody.cfg.lua in a fresh data folder with a self-signed localhost certificate,
# which the tests trust through $PROSODY_DATA/trust.p12, runs the tests against it, stops it.
cd "$(dirname "$0")"
export PROSODY_DATA=$(mktemp -d)
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=localhost -addext subjectAltName=DNS:localhost \
    -keyout "$PROSODY_DATA/localhost.key" -out "$PROSODY_DATA/localhost.crt" 2> /dev/null
keytool -importcert -noprompt -alias localhost -file "$PROSODY_DATA/localhost.crt" -keystore "$PROSODY_DATA/trust.p12" -storepass changeit
prosody --config "$PWD/prosody.cfg.lua" -F &
server=$!
for _ in $(seq 100); do (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null && break; sleep 0.1; done
mvn -B test
status=$?
kill $server
wait $server
exit $status
