#!/usr/bin/env bash
# Starts the real app (App and MainActivity, as the manifest declares them) in Robolectric, the
# Android host on this machine, against the stand-in signage server (stubs/signage_server.py).
# Usage: stubs/start-app.sh [seconds to run, default 300] [server, default http://127.0.0.1:8080]
# Keys typed on standard input go to the activity: BACK, UP, DOWN, LEFT, RIGHT, OK [seconds held];
# NETWORK OFF / NETWORK ON and BROADCAST <action> [name=value ...] do what the system does.
# JAVA_OPTS adds JVM options, e.g. -Dadvertisingtv.fakeApi=true for the app's FakeSignageApi mode.
set -euo pipefail
cd "$(dirname "$0")/.."
run_seconds=${1:-300}
server=${2:-http://127.0.0.1:8080}
store=stubs/data/tls/truststore.p12
[ -f "$store" ] || { echo "Start stubs/signage_server.py first (it makes $store)." >&2; exit 1; }
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/start.classpath >&2
exec java -Xmx3g ${JAVA_OPTS:-} -Dadvertisingtv.server="$server" -Dadvertisingtv.runSeconds="$run_seconds" \
  -Djavax.net.ssl.trustStore="$store" -Djavax.net.ssl.trustStorePassword=changeit \
  -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" \
  org.junit.runner.JUnitCore eu.dorretix.advertisingtv.AppStart
