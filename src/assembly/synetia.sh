#!/bin/sh
cd "$(dirname "$0")" || exit 1
exec java -jar plugins/org.eclipse.equinox.launcher-${launcher.version}.jar -configuration configuration -data workspace -consoleLog "$@"
