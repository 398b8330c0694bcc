#!/usr/bin/env bash
# Called by Maven (generate-test-resources). Writes target/net/ for the stand-in server (stubs/):
#   hosts           the names the app calls, this machine and localhost -> 127.0.0.1 (jdk.net.hosts.file)
#   server.p12      a self-signed key pair for stats.example and www.updates.example (the stand-in's HTTPS)
#   truststore.p12  its certificate, trusted by the test JVM (javax.net.ssl.trustStore)
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=target/net; PASS=changeit
mkdir -p "$OUT"
echo "$(cat stubs/hosts) $(hostname)" > "$OUT/hosts"
if [ ! -f "$OUT/truststore.p12" ]; then
  rm -f "$OUT/server.p12"
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stats.example \
    -ext SAN=dns:stats.example,dns:www.updates.example -storetype PKCS12 -keystore "$OUT/server.p12" -storepass $PASS -keypass $PASS >/dev/null 2>&1
  keytool -exportcert -rfc -alias server -keystore "$OUT/server.p12" -storepass $PASS -file "$OUT/server.crt" >/dev/null
  keytool -importcert -noprompt -alias server -file "$OUT/server.crt" \
    -storetype PKCS12 -keystore "$OUT/truststore.p12" -storepass $PASS >/dev/null
fi
