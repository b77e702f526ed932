#!/usr/bin/env bash
# Starts the Active Directory stand-in (ActiveDirectoryStandIn.java, data in ad.ldif) in the foreground:
# LDAP with StartTLS on localhost:10389, LDAPS on localhost:10636; its certificate goes to target/ad-standin.cer.
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath
exec java -cp "target/test-classes:$(cat target/test.classpath)" ad.ActiveDirectoryStandIn
