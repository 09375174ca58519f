#!/usr/bin/env bash
# Runs Keycloak 26.7.4 in development mode with this plug-in in its providers/, and the SQL Server
# stand-in from stubs/ in the background on its default settings. Ctrl-C stops both.
set -euo pipefail
cd "$(dirname "$0")"
KC_VERSION=26.7.4
KC_HOME=target/keycloak-$KC_VERSION
JAR=target/aspnet-identity-user-provider-1.0.0.jar

[ -f "$JAR" ] || mvn -B -q package -DskipTests
if [ ! -d "$KC_HOME" ]; then
    mvn -B -q dependency:unpack -Dartifact=org.keycloak:keycloak-quarkus-dist:$KC_VERSION:zip -DoutputDirectory=target
fi
# Keycloak leaves the SQL Server driver it ships off its class path unless its own database is
# SQL Server, so the plug-in gets that same driver jar beside it in providers/.
cp "$JAR" "$KC_HOME/lib/lib/main/com.microsoft.sqlserver.mssql-jdbc-13.2.1.jre11.jar" "$KC_HOME/providers/"

mvn -B -q test-compile exec:java -Dexec.mainClass=sqlserver.SqlServerStandIn -Dexec.classpathScope=test &
STAND_IN=$!
trap 'kill $STAND_IN 2>/dev/null' EXIT

export KC_BOOTSTRAP_ADMIN_USERNAME=${KC_BOOTSTRAP_ADMIN_USERNAME:-admin}
export KC_BOOTSTRAP_ADMIN_PASSWORD=${KC_BOOTSTRAP_ADMIN_PASSWORD:-admin}
"$KC_HOME/bin/kc.sh" start-dev --http-port=8080
