#!/bin/bash
# Makes the cloud-server stand-in's self-signed TLS certificate (build time, nothing committed):
# one key pair whose names (SAN) are every host in the hosts file, and a trust store holding only
# that certificate, which the tests trust through -Djavax.net.ssl.trustStore.
# Usage: make-cert.sh <hosts file> <output dir>
set -e
hosts="$1"; out="$2"; pass=stubserver
mkdir -p "$out"
# Names the code gives (under src/ and stubs/java) that the hosts file lacks would not resolve: say so.
base="$(cd "$(dirname "$hosts")/../.." && pwd)"
missing=$(grep -rhoE 'https?://[a-zA-Z0-9.-]*' "$base/src" "$base/stubs/java" 2>/dev/null | sed 's#https\?://##' \
  | grep '\.' | grep -v '^[0-9.]*$' | sort -u | while read -r h; do grep -qw -- "$h" "$hosts" || echo "$h"; done)
[ -z "$missing" ] || echo "[WARNING] hosts named in the code but not in $hosts: $missing"
if [ -f "$out/server.p12" ] && [ -f "$out/trust.p12" ] && [ "$out/server.p12" -nt "$hosts" ]; then exit 0; fi
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.cer"
san=$(grep -v '^#' "$hosts" | awk 'NF>1{for(i=2;i<=NF;i++) print "dns:"$i}' | sort -u | paste -sd, -)
keytool -genkeypair -noprompt -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=stubserver" -ext "SAN=${san},ip:127.0.0.1" \
  -storetype PKCS12 -keystore "$out/server.p12" -storepass "$pass" -keypass "$pass"
keytool -exportcert -noprompt -alias stubserver -keystore "$out/server.p12" -storepass "$pass" -file "$out/server.cer"
keytool -importcert -noprompt -alias stubserver -file "$out/server.cer" \
  -storetype PKCS12 -keystore "$out/trust.p12" -storepass "$pass"
