#!/usr/bin/env bash
# Part of the project's backend stand-in: makes a self-signed certificate for the app's https host names
# (plus the WeChat OAuth host and localhost) into <dir>/server.p12 and a trust store holding it into
# <dir>/truststore.p12, both PKCS12 with password "changeit". Does nothing when both files exist.
set -euo pipefail
OUT=${1:?usage: tls.sh <dir>}
HOSTS=www.shop-api.example,www.shop-service.example,api.example,www.shop.example,www.app-server.example,www.shopapp.example,api.weixin.qq.com
mkdir -p "$OUT"
[ -f "$OUT/server.p12" ] && [ -f "$OUT/truststore.p12" ] && exit 0
SAN="DNS:localhost,IP:127.0.0.1"
IFS=, read -ra names <<< "$HOSTS"
for h in "${names[@]}"; do SAN="DNS:$h,$SAN"; done
rm -f "$OUT/server.p12" "$OUT/truststore.p12" "$OUT/server.pem"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=${names[0]}" -ext "SAN=$SAN" \
  -keystore "$OUT/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias server -keystore "$OUT/server.p12" -storepass changeit -file "$OUT/server.pem"
keytool -importcert -noprompt -alias server -file "$OUT/server.pem" \
  -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass changeit
echo "tls.sh: $OUT/server.p12 (SAN $SAN), $OUT/truststore.p12"
