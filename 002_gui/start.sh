#!/usr/bin/env bash
# Starts the desktop validator that the build installs with p2 in target/gui (building it first when
# it is not there). Equinox's Java launcher ends with exit code 23 when the application asks for a
# restart, e.g. after an update; the script then starts it again, as Eclipse's native launcher does.
#   start.sh [launcher arguments ...]
set -uo pipefail
DIR="$(cd "$(dirname "$0")" && pwd)"
if [ ! -d "$DIR/target/gui/p2" ]; then
    (cd "$DIR/.." && mvn -B -q package -pl 002_gui -am -DskipTests) || exit 1
fi
cd "$DIR/target/gui"
while true; do
    java -jar plugins/org.eclipse.equinox.launcher_*.jar -configuration configuration -data workspace \
        -consoleLog -clean -clearPersistedState "$@"
    RC=$?
    [ "$RC" = 23 ] || exit "$RC"
done
