/*
 * Builds the text of two Linux service definitions as strings, and writes nothing to disk. The
 * first is a bash init script that sends start, stop and restart to the app's own scripts under
 * its bin directory. The second is a systemd unit whose ExecStart and ExecStop call an init script
 * with start or stop. The methods share no state; the unit only needs the path where such an init
 * script lives.
 */
package com.lanveto.bootstrap.installation.linux.utils;

import com.lanveto.bootstrap.installation.common.AppType;
import com.lanveto.jinstallation.tools.linux.LinuxTools;

public class ScriptFactory
{
	public static String getChronicallAppServiceScript(String appPath, AppType appType)
	{
		// The path goes through LinuxTools.encodePath before it is spliced into every command
		// line, and the raw appPath is not used after this.
		String encodedAppPath = LinuxTools.encodePath(appPath);
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("#!/bin/bash\n");
		// This LSB header lets init tools register the script. It starts in runlevels 2 to 5 and
		// is provided under the app type's full name.
		sb.append("### BEGIN INIT INFO\n");
		sb.append("# Provides: " + appType.getFullName() + "\n");
		sb.append("# Required-Start:\n");
		sb.append("# Required-Stop:\n");
		sb.append("# Default-Start: 2 3 4 5\n");
		sb.append("# Default-Stop:\n");
		sb.append("# Short-Description: -\n");
		sb.append("# Description: -\n");
		sb.append("### END INIT INFO\n\n");
		
		// An argument other than start, stop or restart matches no branch. Because the script ends
		// with exit 0, it then reports success having done nothing, and it also reports success
		// after any branch, whatever the called script returned.
		sb.append("case $1 in\n"); 
		
		sb.append("start)\n");
		sb.append("\t"+encodedAppPath+"/bin/" + appType.getLinuxStartScriptFilename() + "\n");
		sb.append("\t;; \n");
		
		sb.append("stop)   \n");
		sb.append("\t"+encodedAppPath+"/bin/" + appType.getLinuxStopScriptFilename() + "\n");
		sb.append("\t;; \n");
		
		sb.append("restart)\n");
		sb.append(" \t"+encodedAppPath+"/bin/" + appType.getLinuxRestartScriptFilename() + "\n");
		sb.append("\t;; \n");
		
		sb.append("esac    \n");
		sb.append("exit 0\n");
		
		return sb.toString();
	}
	
	public static String getSystemdServiceFile(String description, String initdServicePath)
	{
		// Passes a null dependency, which leaves out the After= line.
		return getSystemdServiceFile(description, initdServicePath, null);
	}
	
	public static String getSystemdServiceFile(String description, String initdServicePath, String serviceDependency)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[Unit]\n");
		sb.append("Description="+description+"\n");
		// With "network.target" this writes "After=network.target" and a blank line. With null it
		// writes only the blank line, so the [Service] section stays separated.
		sb.append(serviceDependency == null ? "\n" : "After="+serviceDependency+"\n\n");
		sb.append("[Service]\n");
		// Oneshot with RemainAfterExit=yes keeps the unit active after start returns, so that
		// stopping it later runs the init script's stop branch.
		sb.append("Type=oneshot\n");
		sb.append("ExecStart="+initdServicePath+" start\n");
		sb.append("ExecStop="+initdServicePath+" stop\n");
		sb.append("RemainAfterExit=yes\n\n");
		sb.append("[Install]\n");
		sb.append("WantedBy=multi-user.target\n");
		
		return sb.toString();
	}
}
