#!/usr/bin/env bash
# Starts Security in Tomcat 9 on localhost:8080: builds the filter, lays out <root>/autoip/tomcat9 under target/root
# around the Tomcat distribution, starts the Active Directory stand-in, then Tomcat in the foreground.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:copy -Dartifact=org.apache.tomcat:tomcat:9.0.98:tar.gz -DoutputDirectory=target
home=$PWD/target/apache-tomcat-9.0.98
root=$PWD/target/root
base=$root/autoip/tomcat9
[ -d "$home" ] || tar -xzf target/tomcat-9.0.98.tar.gz -C target
mkdir -p "$base"/{conf,lib,logs,temp,work,webapps}
# a later start keeps the users that a password change rewrote
cp -n stubs/tomcat-users.xml "$home"/conf/* "$base/conf/" 2>/dev/null || true
cp src/main/conf/web.xml "$base/conf/"
cp target/security-1.0.jar target/lib/*.jar "$base/lib/"
cp -r stubs/webapps/. "$base/webapps/"
cp stubs/ivserver.properties "$root/autoip/"
stubs/ad/start.sh &
ad=$!
trap 'kill $ad 2>/dev/null' EXIT
CATALINA_HOME=$home CATALINA_BASE=$base "$home/bin/catalina.sh" run
