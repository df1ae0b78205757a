/*
 * Holds the per-app choices an installation context tracks: whether the app is included, whether
 * it replaces an existing install, and its target directory. Subclasses add app-specific settings.
 */
package com.lanveto.bootstrap.installation.common.context.model;

public class AppInstallerModel {

    /**
     * Both flags default to false, and the directory stays null until a setter runs.
     */
    private boolean isIncluded;
    private boolean isUpdate;
    private String installationDirectory;

    public boolean isIncluded() {
        return isIncluded;
    }

    public void setIncluded(boolean isIncluded) {
        this.isIncluded = isIncluded;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setIsUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public String getInstallationDirectory() {
        return installationDirectory;
    }

    public void setInstallationDirectory(String installationDirectory) {
        this.installationDirectory = installationDirectory;
    }
}
