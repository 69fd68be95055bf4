# Stand-in for the game's backend servers: makes its TLS key store and a trust store for the client.
# Usage: sh make-cert.sh <outdir>   (does nothing when <outdir>/trust.jks exists)
set -e
out="$1"
[ -f "$out/trust.jks" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.jks" "$out/server.crt"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=api.example -ext SAN=dns:api.example,dns:report.example,dns:cdn.example \
    -keystore "$out/server.jks" -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias backend -keystore "$out/server.jks" -storepass changeit -file "$out/server.crt"
keytool -importcert -alias backend -file "$out/server.crt" -keystore "$out/trust.jks" -storepass changeit -noprompt
