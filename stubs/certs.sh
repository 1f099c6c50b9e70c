#!/bin/bash
# Makes the stand-in server's key (<dir>/stub.p12) and a trust store holding its certificate (<dir>/trust.p12),
# both with password "changeit". Does nothing when both already exist.
set -e
dir=${1:?usage: certs.sh <dir>}
[ -f "$dir/stub.p12" ] && [ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/stub.p12" "$dir/trust.p12" "$dir/stub.crt"
keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 36500 \
  -dname "CN=notice-worker.example" \
  -ext SAN=dns:api-gateway.example,dns:neis-proxy.example,dns:notice-worker.example \
  -storetype PKCS12 -keystore "$dir/stub.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$dir/stub.p12" -storepass changeit -file "$dir/stub.crt"
keytool -importcert -noprompt -alias stub -file "$dir/stub.crt" \
  -storetype PKCS12 -keystore "$dir/trust.p12" -storepass changeit
rm -f "$dir/stub.crt"
