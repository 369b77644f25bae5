#!/usr/bin/env bash
# Starts the builder back end: WildFly 26.1.3.Final (standalone-full.xml) on localhost with the
# WAR deployed and the settings pointing at the data folders of this checkout.
#   start.sh [--background] [-Dkey=value ...]   start (in the foreground unless --background)
#   start.sh stop                               stop a server started with --background
# WildFly is unpacked from Maven Central into target/ when it is not there yet; the WAR is built
# when it is missing. Later -D arguments override the defaults below.
set -euo pipefail
DIR="$(cd "$(dirname "$0")" && pwd)"
WILDFLY_HOME="$DIR/target/wildfly-26.1.3.Final"
WAR="$DIR/target/esub-builder.war"
DEPLOYMENTS="$WILDFLY_HOME/standalone/deployments"
LOG="$DIR/target/wildfly.log"
PIDFILE="$DIR/target/wildfly.pid"
XVFB_PIDFILE="$DIR/target/xvfb.pid"

if [ "${1:-}" = "stop" ]; then
    "$WILDFLY_HOME/bin/jboss-cli.sh" -c --command=:shutdown >/dev/null 2>&1 || true
    if [ -f "$PIDFILE" ]; then
        PID="$(cat "$PIDFILE")"
        for _ in $(seq 1 30); do kill -0 "$PID" 2>/dev/null || break; sleep 1; done
        kill "$PID" 2>/dev/null || true
        rm -f "$PIDFILE"
    fi
    if [ -f "$XVFB_PIDFILE" ]; then
        kill "$(cat "$XVFB_PIDFILE")" 2>/dev/null || true
        rm -f "$XVFB_PIDFILE"
    fi
    exit 0
fi

BACKGROUND=false
if [ "${1:-}" = "--background" ]; then BACKGROUND=true; shift; fi

if [ ! -f "$WAR" ]; then
    (cd "$DIR/.." && mvn -B -q package -pl 001_builder -am -DskipTests)
fi
if [ ! -x "$WILDFLY_HOME/bin/standalone.sh" ]; then
    (cd "$DIR" && mvn -B -q dependency:unpack@unpack-wildfly)
fi

mkdir -p "$DIR/target/publications"
# Windows-only host programs get the stand-ins of stubs/: "reg" on the PATH, reading a registry
# file that names the viewer stand-in's folder as the eSubmission Viewer's install path
STUBS="$(cd "$DIR/../stubs" && pwd)"
export PATH="$STUBS/reg:$PATH"
export ESUB_REG_FILE="${ESUB_REG_FILE:-$DIR/target/registry.txt}"
if [ ! -f "$ESUB_REG_FILE" ]; then
    printf 'HKEY_CURRENT_USER\\Software\\ECPA\\eSubmissionViewer\\1.0\tInstallPath\tREG_SZ\t%s\n' "$STUBS/viewer" >"$ESUB_REG_FILE"
fi
# The desktop's file opener (java.awt.Desktop, through GIO's default applications) is the
# stand-in of stubs/opener, which records what it is asked to open in $ESUB_OPENER_LOG
export PATH="$STUBS/opener:$PATH"
export XDG_DATA_DIRS="$STUBS/opener:${XDG_DATA_DIRS:-/usr/local/share:/usr/share}"
export ESUB_OPENER_LOG="${ESUB_OPENER_LOG:-$DIR/target/opened.log}"
# The file dialogs and the file opener need a display: $DISPLAY, else an Xvfb of our own
# (stopped with the server). target/display names the display used.
if [ -z "${DISPLAY:-}" ]; then
    rm -f "$DIR/target/display"
    Xvfb -displayfd 3 -nolisten tcp -screen 0 1280x1024x24 3>"$DIR/target/display" >/dev/null 2>&1 &
    echo $! >"$XVFB_PIDFILE"
    for _ in $(seq 1 50); do [ -s "$DIR/target/display" ] && break; sleep 0.2; done
    export DISPLAY=":$(tr -d '\n' <"$DIR/target/display")"
fi
echo "$DISPLAY" >"$DIR/target/display"
rm -f "$DEPLOYMENTS"/esub-builder.war*
cp "$WAR" "$DEPLOYMENTS/"

SETTINGS=(
    -Dimport.toc-templates="$DIR/data/toc-templates"
    -Dimport.picklists="$DIR/data/picklists"
    -Dpublication.path="$DIR/target/publications"
    -Drendition.path="$DIR/data/rendition"
    -Dpublication.debug.output=false
    -Dtest.importdata=true
    -Dtest.resetdb=true
    -Dtest.dummyfile="$DIR/data/dummy.pdf"
    -Diuclid.litRefDemoMode=true
    -Djava.awt.headless=false
)
CMD=("$WILDFLY_HOME/bin/standalone.sh" -c standalone-full.xml -b 127.0.0.1 -bmanagement 127.0.0.1 "${SETTINGS[@]}" "$@")

if [ "$BACKGROUND" = false ]; then
    if [ -f "$XVFB_PIDFILE" ]; then
        trap 'kill "$(cat "$XVFB_PIDFILE")" 2>/dev/null; rm -f "$XVFB_PIDFILE"' EXIT
        "${CMD[@]}"
        exit
    fi
    exec "${CMD[@]}"
fi

LAUNCH_JBOSS_IN_BACKGROUND=true nohup "${CMD[@]}" >"$LOG" 2>&1 &
echo $! >"$PIDFILE"
for _ in $(seq 1 180); do
    if [ -f "$DEPLOYMENTS/esub-builder.war.deployed" ]; then
        echo "Builder deployed: http://localhost:8080/esub-builder/rest"
        exit 0
    fi
    if [ -f "$DEPLOYMENTS/esub-builder.war.failed" ] || ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
        break
    fi
    sleep 1
done
echo "Builder did not deploy, see $LOG" >&2
tail -n 50 "$LOG" >&2
"$0" stop
exit 1
