#!/usr/bin/env bash
# The start (README): builds the app and the stand-ins, then runs Start.kt (stubs/pl/solrerio/app):
# the team-server stand-in with an admin and an invite, and the app under Robolectric, driven by
# commands on standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.cp -Dmdep.includeScope=test >&2
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/start.cp)" pl.solrerio.app.StartKt
