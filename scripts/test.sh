#!/usr/bin/env bash
# Builds, then runs the tests inside the stand-ins' network namespace (stubs/netns.sh). Maven takes
# everything it needs first, since nothing leaves the namespace.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2
mvn -B -q dependency:get -Dartifact=org.codehaus.plexus:plexus-utils:1.1
bash stubs/netns.sh mvn -o -B test "$@"
