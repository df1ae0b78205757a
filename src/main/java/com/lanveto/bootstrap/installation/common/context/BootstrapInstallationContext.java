/*
 * Keeps one installer model per AppType, plus the server address and port used to build the
 * document base URL. The constructor fills every model, asking the subclass through isAppInstalled
 * and getInstallationDirectory whether the app is already present and where it lives. These hooks
 * run from the superclass constructor, before any subclass field initializers, so they must not
 * depend on subclass fields. setChronicallPath later overwrites every model's directory.
 */
package com.lanveto.bootstrap.installation.common.context;

import com.sun.management.OperatingSystemMXBean;
import com.lanveto.bootstrap.installation.common.AppType;
import com.lanveto.bootstrap.installation.common.context.model.AppInstallerModel;
import com.lanveto.jinstallation.InstallationContext;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.EnumMap;

public abstract class BootstrapInstallationContext extends InstallationContext {

    /**
     * Filled for every AppType value in the constructor, so getAppModel returns a model for any
     * non-null constant.
     */
    private EnumMap<AppType, AppInstallerModel> appModels;

    private String chronicallInstallationDir;

    private String chronicallIp = "";
    /**
     * Port is kept as text and defaults to "9080"; the IP starts empty.
     */
    private String chronicallPort = "9080";

    public BootstrapInstallationContext() throws InstantiationException, IllegalAccessException {

        appModels = new EnumMap<>(AppType.class);

        for (AppType appType : AppType.values()) {
            AppInstallerModel model = appType.createModel();
            model.setIsUpdate(isAppInstalled(appType));

            String installationDirectory = getInstallationDirectory(appType);
            // A null or empty directory from the subclass leaves the model's directory unset,
            // which is null.
            if (installationDirectory != null && !installationDirectory.isEmpty()) {
                model.setInstallationDirectory(installationDirectory);
            }

            appModels.put(appType, model);
        }
    }

    protected abstract boolean isAppInstalled(AppType appType);

    protected abstract String getInstallationDirectory(AppType appType);

    @Override
    public boolean isUpdater() {
        return false;
    }

    @Override
    public boolean isOpex() {
        return false;
    }

    public AppInstallerModel getAppModel(AppType appType) {
        return appModels.get(appType);
    }

    @Override
    public String getChronicallPath() {
        return chronicallInstallationDir;
    }

    public void setChronicallPath(String chronicallInstallationDir) {
        // Recomputes the directory of every app, replacing anything found in the constructor.
        // Services go under the given path and desktop apps go under user.home. For example,
        // "/opt/x" makes MULTIMEDIA_SERVER use "/opt/x/multimedia".
        this.chronicallInstallationDir = chronicallInstallationDir;

        for (AppType appType : AppType.values()) {
            if (AppType.isService(appType)) {
                File appDir = new File(chronicallInstallationDir, appType.getDefaultInstallationDirectory());
                appModels.get(appType).setInstallationDirectory(appDir.getAbsolutePath());
            } else {
                // Not a service: the default install directory is under the current user's home directory
                File appDir = new File(System.getProperty("user.home"), appType.getDefaultInstallationDirectory());
                System.out.println("Installation directory: " + appDir);
                appModels.get(appType).setInstallationDirectory(appDir.getAbsolutePath());
            }
        }
    }

    public String getChronicallIp() {
        return chronicallIp;
    }

    public void setChronicallIp(String chronicallIp) {
        this.chronicallIp = chronicallIp;
    }

    public String getChronicallPort() {
        return chronicallPort;
    }

    public void setChronicallPort(String chronicallPort) {
        this.chronicallPort = chronicallPort;
    }

    public String getDocumentBase() {
        String documentBase = chronicallIp + ":" + chronicallPort + "/";
        if (!documentBase.contains("://")) {
            // default to HTTP if no protocol was provided
            documentBase = "http://" + documentBase;
        }

        return documentBase;
    }

    @Override
    public int getMaxSystemMemoryInMb() {
        // The cast needs the com.sun.management variant of the bean to read physical memory.
        OperatingSystemMXBean os =
            (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long totalPhysicalMemorySizeInBytes = os.getTotalPhysicalMemorySize();
        // Integer division truncates, so 17179869184 bytes becomes 16384 MB.
        return (int) (totalPhysicalMemorySizeInBytes / 1024 / 1024);
    }
}
