#!/bin/bash
# Runs the Linux installer from the built jar against the stand-in setup folder in stubs/setup.
# Options are given as -key=value, flags as -flag=true; -help=true lists them.
root="$(cd "$(dirname "$0")" && pwd)"
jar="$root/target/jinstallation.jar"
# The installer finds its setup folder two levels above the working directory and writes its logs
# into the working directory.
mkdir -p "$root/stubs/setup/installer/run" && cd "$root/stubs/setup/installer/run" || exit 1
exec java -cp "$jar:$root/stubs/lib" com.lanveto.jinstallation.JInstallationFramework "$jar" linux silent.install=true "$@"
