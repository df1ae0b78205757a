#!/bin/bash
# Stand-in for the product's stop template: ends the process whose pid the start script saved.
export Service_Name="ChronicallServer"
export Service_Display_Name="Chronicall Server"
export Pid="ChronicallServerPid"
export Temp_Pid="ChronicallServerPid"
export Test_Filename="ChronicallServerProcessAliveTest.txt"

cd "$(dirname "$0")" || exit 1
if [ -f "$Pid" ]; then
  kill "$(cat "$Pid")" 2>/dev/null
  rm -f "$Pid" "$Test_Filename"
fi
echo "$Service_Display_Name stopped"
