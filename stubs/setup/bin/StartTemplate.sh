#!/bin/bash
# Stand-in for the product's start template: starts the service's launcher in the background and
# saves its pid. The installer replaces the five export lines for each service.
export Service_Name="ChronicallServer"
export Service_Display_Name="Chronicall Server"
export Pid="ChronicallServerPid"
export Temp_Pid="ChronicallServerPid"
export Test_Filename="ChronicallServerProcessAliveTest.txt"

cd "$(dirname "$0")" || exit 1
if [ -f "$Pid" ] && kill -0 "$(cat "$Pid")" 2>/dev/null; then
  echo "$Service_Display_Name is already running"
  exit 0
fi
# The launcher's output goes to a file, so nothing holds the caller's output open.
nohup "./$Service_Name" > "$Test_Filename" 2>&1 < /dev/null &
echo $! > "$Temp_Pid"
mv "$Temp_Pid" "$Pid"
echo "$Service_Display_Name started"
