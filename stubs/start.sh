#!/usr/bin/env bash
# The start (README): builds the app and the stand-ins, then runs Start.kt (stubs/pl/solrerio/app):
# the team-server stand-in with an admin and an invite, and the app under Robolectric, driven by
# commands on standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.cp -Dmdep.includeScope=test >&2
# The phone's wall clock, which `away` moves on (the app reads System.currentTimeMillis): libfaketime
# (Debian package libfaketime) offsets it by what target/start.clock holds; without it only the
# phone's SystemClock moves. Its time zone is a Polish user's (Europe/Warsaw).
ft=$(ls /usr/lib/*/faketime/libfaketimeMT.so.1 2>/dev/null | head -1 || true)
echo +0s > target/start.clock
exec env ${ft:+LD_PRELOAD=$ft FAKETIME_TIMESTAMP_FILE=$PWD/target/start.clock FAKETIME_DONT_FAKE_MONOTONIC=1 FAKETIME_CACHE_DURATION=1} java -Xmx3g -Duser.timezone=Europe/Warsaw -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/start.cp)" pl.solrerio.app.StartKt
