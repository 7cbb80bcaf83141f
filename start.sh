#!/bin/bash
# Starts the app under Robolectric as Android would (src/test/java/launch/AppLauncher.java):
#   bash start.sh [EXTRA=value ...] [--call Module.method [arg ...]] ...
# e.g. bash start.sh CRN=123 Name=Asha classification=KPLOP --call ABC.show '{"access_token":"t","name":"Asha"}'
# Prints what the launcher saw (also in target/launch.txt); pictures of the windows go to target/launch*.png.
cd "$(dirname "$0")"
mkdir -p target
rm -f target/launch.txt
mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dlaunch.args="$(printf '%s\n' "$@")" > target/launch-mvn.log 2>&1
rc=$?
if [ -s target/launch.txt ]; then cat target/launch.txt; else grep -v 'libpng warning' target/launch-mvn.log | tail -40; fi
exit $rc
