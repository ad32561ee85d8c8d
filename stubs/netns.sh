#!/usr/bin/env bash
# Runs a command (the tests, or the start) inside a network namespace of its own, beside the stand-in
# servers: loopback, and a veth lan0 holding 10.231.0.2/32 with the rest of 10.231.0.0/24 unreachable,
# so the LAN scan's probes fail at once and nothing leaves. The host names that the sources name are
# pointed at 127.0.0.1 by a hosts file, and a self-signed certificate for them is made here and trusted
# through a trust store; pom.xml hands both to the tests with -Djdk.net.hosts.file and -Djavax.net.ssl.*.
# Usage: bash stubs/netns.sh mvn -o test
set -euo pipefail
cd "$(dirname "$0")/.."
if [ -z "${IN_STANDIN_NETNS:-}" ]; then exec env IN_STANDIN_NETNS=1 unshare -n bash "$0" "$@"; fi
ip link set lo up
ip link add lan0 type veth peer name lan1
ip addr add 10.231.0.2/32 dev lan0
ip link set lan0 up && ip link set lan1 up
ip route add unreachable 10.231.0.0/24
dir=target/stubs; rm -rf "$dir"; mkdir -p "$dir"
hosts=$(grep -rhoE 'https?://[A-Za-z0-9.-]+' src/main/java | sed 's#.*://##' | sort -u)
echo "127.0.0.1 $(echo $hosts)" > "$dir/hosts"
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$dir/key.pem" -out "$dir/cert.pem" -days 2 -subj /CN=stand-in \
  -addext "subjectAltName=$(printf 'DNS:%s,' $hosts | sed 's/,$//')" 2>/dev/null
keytool -importcert -noprompt -alias stand-in -file "$dir/cert.pem" -keystore "$dir/trust.p12" \
  -storetype PKCS12 -storepass standin >/dev/null
python3 stubs/server/standin.py "$dir" > "$dir/standin.log" 2>&1 &
python3 stubs/server/lan.py 10.231.0.2 "$dir" > "$dir/lan.log" 2>&1 &
for port in 443 2728; do
  for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.1; done
done
for i in $(seq 50); do (echo > /dev/tcp/10.231.0.2/2734) 2>/dev/null && break; sleep 0.1; done
status=0; "$@" || status=$?
kill $(jobs -p) 2>/dev/null || true
exit $status
