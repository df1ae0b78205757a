#!/bin/bash
# Stand-in for the product's restart template: runs the service's own stop and start scripts.
export Service_Name="ChronicallServer"
export Service_Display_Name="Chronicall Server"
export Pid="ChronicallServerPid"
export Temp_Pid="ChronicallServerPid"
export Test_Filename="ChronicallServerProcessAliveTest.txt"

cd "$(dirname "$0")" || exit 1
"./${Service_Name}Stop.sh"
"./${Service_Name}Start.sh"
