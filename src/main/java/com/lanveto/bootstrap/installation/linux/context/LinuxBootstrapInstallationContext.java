/*
 * Linux form of the bootstrap installation context: the constructor fills it from the validated
 * parameter map through Option, and per-app installed state and directories come from the Linux
 * helpers in ServiceTools.
 */
package com.lanveto.bootstrap.installation.linux.context;

import com.lanveto.bootstrap.installation.common.AppType;
import com.lanveto.bootstrap.installation.common.context.BootstrapInstallationContext;
import com.lanveto.bootstrap.installation.common.tools.ServiceTools;
import com.lanveto.bootstrap.installation.linux.context.options.Option;

import java.util.Map;

public class LinuxBootstrapInstallationContext extends BootstrapInstallationContext {

    public LinuxBootstrapInstallationContext(Map<String, String> userParams) throws InstantiationException, IllegalAccessException {
        Option.setContextFromUserOptions(this, userParams);
    }

    @Override
    public boolean isWindows() {
        // Always false, so shared code takes its non-Windows paths.
        return false;
    }

    @Override
    protected boolean isAppInstalled(AppType appType) {
        return ServiceTools.isLinuxServiceInstalled(appType);
    }

    @Override
    protected String getInstallationDirectory(AppType appType) {
        return ServiceTools.getLinuxInstallationDirectory(appType);
    }

}
