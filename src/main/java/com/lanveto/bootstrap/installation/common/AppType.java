/*
 * Describes every installable application as a constant that carries its service name, app name,
 * registry keys, default directory, GUID, installer model class and any earlier service names.
 * Launcher, config, script, icon and uninstall file names are built by adding suffixes to
 * serviceName. Display names are looked up in the branding strings, keyed by the constant.
 * isNotService marks DESKTOP, AGENT_DASHBOARD and FULL_SCREEN as desktop apps, and every other
 * constant counts as a service, which changes the config and uninstall file names. createModel
 * gives the installation context one fresh model per app.
 */
package com.lanveto.bootstrap.installation.common;

import com.lanveto.bootstrap.installation.common.context.BootstrapInstallationContext;
import com.lanveto.bootstrap.installation.common.context.model.AppInstallerModel;
import com.lanveto.bootstrap.installation.common.context.model.RealtimeInstallerModel;
import com.lanveto.bootstrap.installation.common.context.model.RecordingInstallerModel;
import com.lanveto.chronicall.brand.BootstrapBrandingManager;

public enum AppType {

    /**
     * No names follow the model class here, so the varargs leave oldServiceNames as an empty
     * array, not null.
     */
    DESKTOP("ChronicallDesktop", "desktop", "desktop_path", "desktop", ".chronicall", "desktop_guid",
            "{a7bf2936-d55e-4235-9bd6-5c00a3574e29}", AppInstallerModel.class),

    AGENT_DASHBOARD("ChronicallAgentDashboard", "agent-dashboard", "dashboard_path", "dashboard", ".chronicall",
            "dashboard_guid", "{e87f764d-c63a-4027-9429-1b1af016c65a}", AppInstallerModel.class),

    FULL_SCREEN("ChronicallFullscreen", "full-screen-wallboard", "fullscreen_path", "fullscreen", ".chronicall",
            "fullscreen_guid", "{1984934d-1170-4b80-8cf1-a5e9db0a41fc}", AppInstallerModel.class),

    DATAGRID_NODE("ChronicallDataGridNode", "data-grid-node", "data_grid_node_path", "data grid node",
            "data grid node", "data_grid_node_guid", "{d7ed91ee-4ea0-4866-898e-8eefdb6ef13f}",
            AppInstallerModel.class),

    /**
     * The three trailing strings after the model class become oldServiceNames, in this order.
     */
    RECORDING_LIBRARY_SERVER("ChronicallRecordingLibrary", "recording-library-server",
            "recording_library_path", "recording library", "recording library", "recording_library_guid",
            "{28E89A9F-E67D-3028-BB1b-E5EBCDE6f3C8}", RecordingInstallerModel.class,
                                 "ChronicallCRL", "recordinglibrary", "recording_library"),


    REALTIME_NODE("ChronicallRealtimeNode", "realtime-node", "realtime_helper_path", "realtimeHelper", "realtime node",
            "realtime_helper_guid", "{AD2A1ED6-5E37-46E1-9B98-B664CD68A957}", RealtimeInstallerModel.class, "RealtimeHelperNode"),

    MULTIMEDIA_SERVER("ChronicallMultimedia", "multimedia-server", "mms_path", "multimedia", "multimedia", "mms_guid", "{89ACD26C-772D-4A54-81C5-C8008732EB61}", AppInstallerModel.class, "multimedia");

    private String serviceName;
    private String appName;
    private String windowsRegistryPathKey;
    private String linuxRegistryPath;
    private String defaultInstallationDirectory;
    private String registryGuidKey;
    private String guid;
    private Class<? extends AppInstallerModel> installerModelClass;
    private String[] oldServiceNames;

    /**
     * Arguments run in this order: service name, app name, Windows registry path key, Linux
     * registry path, default installation directory, registry GUID key, GUID, model class, then
     * zero or more old service names.
     */
    private AppType(String serviceName, String appName, String windowsRegistryPathKey,
                    String linuxRegistryPath, String defaultInstallationDirectory, String registryGuidKey,
                    String guid, Class<? extends AppInstallerModel> installerModelClass, String... oldServiceNames) {
        this.serviceName = serviceName;
        this.appName = appName;
        this.windowsRegistryPathKey = windowsRegistryPathKey;
        this.linuxRegistryPath = linuxRegistryPath;
        this.defaultInstallationDirectory = defaultInstallationDirectory;
        this.registryGuidKey = registryGuidKey;
        this.guid = guid;
        this.installerModelClass = installerModelClass;
        this.oldServiceNames = oldServiceNames;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Full name, short name and description are not stored on the constant; each call asks the
     * branding strings for this constant's text.
     */
    public String getFullName() {
        return BootstrapBrandingManager.strings().appFullName(this);
    }

    public String getShortName() {
        return BootstrapBrandingManager.strings().appShortName(this);
    }

    public String getDefaultInstallationDirectory() {
        return defaultInstallationDirectory;
    }

    public String getDescription() {
        return BootstrapBrandingManager.strings().appDescription(this);
    }

    public String getAppName() {
        return appName;
    }

    public String getWindowsRegistryPathKey() {
        return windowsRegistryPathKey;
    }

    public String getLinuxRegistryPath() {
        return linuxRegistryPath;
    }

    public String getRegistryGuidKey() {
        return registryGuidKey;
    }

    public String getGuid() {
        return guid;
    }

    /**
     * Calls the public no-argument constructor of installerModelClass, so each call returns a
     * separate model; a class without a usable constructor surfaces as the declared exceptions.
     */
    public AppInstallerModel createModel() throws InstantiationException, IllegalAccessException {
        return installerModelClass.newInstance();
    }

    public String getLaunchExeFilename(BootstrapInstallationContext c) {
        return getLaunchExeFilename(c.isWindows());
    }

    public String getLaunchExeFilename(boolean isWindows) {
        // On Windows this is serviceName followed by ".exe"; on other systems it is the bare
        // serviceName.
        return serviceName + (isWindows ? ".exe" : "");
    }

    public String getLaunchConfigFilename(boolean isWindows) {
        // Only a service on Windows gets serviceName + "w.exe". For example, MULTIMEDIA_SERVER on
        // Windows gives serviceName + "w.exe", while DESKTOP on Windows and any app on Linux gives
        // serviceName + ".cfg".
        boolean windowService = isWindows && isService(this);
        return serviceName + (windowService ? "w.exe" : ".cfg");
    }

    public String getLinuxStartScriptFilename() {
        return serviceName + "Start.sh";
    }

    public String getLinuxStopScriptFilename() {
        return serviceName + "Stop.sh";
    }

    public String getLinuxRestartScriptFilename() {
        return serviceName + "Restart.sh";
    }

    public String[] getOldServiceNames() {
        return oldServiceNames;
    }

    public String getIconFileName() {
        // DATAGRID_NODE has a fixed icon name. AGENT_DASHBOARD and FULL_SCREEN recurse into
        // DESKTOP, which falls to the default branch, so the recursion stops after one step. Every
        // other app uses serviceName + ".ico".
        switch (this) {
        case DATAGRID_NODE:
            return "ChronicallDataGrid.ico";

        case AGENT_DASHBOARD:
        case FULL_SCREEN:
            return DESKTOP.getIconFileName();

        default:
            return serviceName + ".ico";
        }
    }

    public String getWindowsUninstallFile() {
        // All services share the single name "uninstall.bat", while each desktop app gets its own
        // "Uninstall" + serviceName + ".bat".
        if (isService(this)) {
            return "uninstall.bat";
        } else {
            return "Uninstall" + serviceName + ".bat";
        }
    }

    public static boolean isService(AppType appType) {
        // This is the exact complement of isNotService, so a null argument counts as a service.
        return !isNotService(appType);
    }

    public static boolean isNotService(AppType appType) {
        return appType == AppType.AGENT_DASHBOARD ||
               appType == AppType.DESKTOP ||
               appType == AppType.FULL_SCREEN;
    }
}
