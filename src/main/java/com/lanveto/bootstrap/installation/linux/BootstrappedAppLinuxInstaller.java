/*
 * Drives a console install on Linux from a map of command-line parameters.
 * createInstallationContext sets the brand, answers -help, validates and completes the parameters
 * through Option, moves the install.exe entry to linux.distro and builds a
 * LinuxBootstrapInstallationContext. initializeInstaller casts the context it receives to
 * BootstrapInstallationContext and ends the process when the Java already installed doesn't match.
 * getInstallationTasks returns the ordered work list, and getFinalInstallationTasks adds the
 * service restart after it. No panes or banner are supplied, and this class refuses to act as the
 * uninstaller.
 */
package com.lanveto.bootstrap.installation.linux;

import com.lanveto.bootstrap.installation.common.AppType;
import com.lanveto.bootstrap.installation.common.context.BootstrapInstallationContext;
import com.lanveto.bootstrap.installation.common.tasks.CopyBinFilesTask;
import com.lanveto.bootstrap.installation.common.tasks.CopyEmbeddedJavaFilesTask;
import com.lanveto.bootstrap.installation.common.tasks.CopyIconTask;
import com.lanveto.bootstrap.installation.common.tasks.CreateDocumentBaseFileTask;
import com.lanveto.bootstrap.installation.common.tasks.CreateRealtimeNodePropertiesTask;
import com.lanveto.bootstrap.installation.common.tasks.DeleteFilesTask;
import com.lanveto.bootstrap.installation.common.tasks.StartServicesTask;
import com.lanveto.bootstrap.installation.common.tasks.StopServicesTask;
import com.lanveto.bootstrap.installation.linux.context.LinuxBootstrapInstallationContext;
import com.lanveto.bootstrap.installation.linux.context.options.Option;
import com.lanveto.bootstrap.installation.linux.tasks.CreateUninstallerTask;
import com.lanveto.bootstrap.installation.linux.tasks.InstallAppServiceTask;
import com.lanveto.bootstrap.installation.linux.tasks.InstallLibPcapLinuxTask;
import com.lanveto.chronicall.brand.BootstrapBrandingManager;
import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.JInstaller;
import com.lanveto.jinstallation.MissingPrerequisiteException;
import com.lanveto.jinstallation.graphicalinstall.AbstractInstallationPane;
import com.lanveto.jinstallation.tools.linux.LinuxConsole;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public class BootstrappedAppLinuxInstaller extends JInstaller {

    /**
     * The flag goes to JInstaller; when it is true, createInstallationContext throws instead of
     * building a context.
     */
    public BootstrappedAppLinuxInstaller(boolean childInstaller) {
        super(childInstaller);
    }

    @Override
    public String getTitle(boolean uninstall) {
        return uninstall ? "Uninstalling" : "Installing";
    }

    @Override
    public BootstrapInstallationContext createInstallationContext(
            Map<String, String> userParams) {
        // This runs before the first reference to Option on the next line, so Option's titles and
        // help text, which its constants build from the product name when the enum is initialised,
        // use the brand chosen here.
        BootstrapBrandingManager.setBrand(userParams.get("chronicall.brand"), BootstrapBrandingManager.Brand.XIMA);
        // Help is answered before validation, so -help given alone prints the menu and exits with
        // status 0 even though required options such as -chron_ip are missing.
        if (userParams.containsKey(Option.HELP.getKey())) {
            LinuxConsole.writeLine(Option.getHelpMessage());
            System.exit(0);
        }

        if (isChildInstaller()) {
            throw new Error("We should not be creating the Installation Context if we are a child!");
        }

        try {
            // validateInput also edits userParams: it fills defaults for omitted non-flag options
            // and strips a trailing slash from directory paths, so the context below is built from
            // the completed map.
            String errors = Option.validateInput(userParams);
            boolean success = errors.isEmpty();
            if (!success) {
                LinuxConsole.writeLine("ERROR: Invalid user input:\n" + errors + "\nRun installation script with -help option to see help menu");
                // Status 1 ends the process here, so no context is returned for invalid input.
                System.exit(1);
            }
            //Move the value passed under install.exe over to linux.distro
            userParams.put("linux.distro", userParams.get("install.exe"));
            userParams.remove("install.exe");

            return new LinuxBootstrapInstallationContext(userParams);
        } catch (Throwable t) {
            // Any failure while building the context, including the constructor's
            // InstantiationException or IllegalAccessException, is rethrown wrapped in an Error.
            throw new Error("We failed to create the context", t);
        }
    }

    @Override
    public void initializeInstaller(InstallationContext baseContext)
            throws MissingPrerequisiteException {
        BootstrapInstallationContext c = (BootstrapInstallationContext) baseContext;
        c.initializeJavaProperties();
        // These checks run only when an existing embedded Java is found; a machine without one
        // skips them.
        if (c.isChronicallJavaInstalled()) {
            checkForIncorrectJavaArchitecture(c);

            if (c.isChronicallInstalled()) {
                // When the product is already installed, a Java version that differs from the
                // installer's stops the install with status 1 and a prompt to update the Server
                // first.
                if (!c.isJavaVersionSame()) {
                    LinuxConsole.writeLine("You must update the " + BootstrapBrandingManager.strings().productName() + " Server before updating any other " + BootstrapBrandingManager.strings().productName() + " apps on this machine");
                    System.exit(1);
                }
            }
        }
    }

    /**
     * Compares the "arch" property of the installed Java with the installer's; for example,
     * installed "64" and installer "32" prints the mismatch message and exits with status 1.
     */
    private void checkForIncorrectJavaArchitecture(InstallationContext c) {
        String installedJavaArch = c.getInstalledJavaProperties().getProperty("arch");
        String installerJavaArch = c.getInstallerJavaProperties().getProperty("arch");
        if (!installedJavaArch.equals(installerJavaArch)) {
            String msg = "It appears that you have " + installedJavaArch + " bit " + BootstrapBrandingManager.strings().productName() + " apps installed and you  are attempting to install a " + installerJavaArch + " bit version. You must install a " + installedJavaArch + " bit version.";
            LinuxConsole.writeLine(msg);
            System.exit(1);
        }
    }

    @Override
    public AbstractInstallationPane[] getPreInstallationPanes() {
        // Null, as in the other pane and banner getters below; this installer supplies no
        // graphical panes.
        return null;
    }

    @Override
    public JInstallationTask[] getInstallationTasks() {
        List<JInstallationTask> tasks = new LinkedList<JInstallationTask>();

        // Services are stopped before any file is copied and are started again only by
        // getFinalInstallationTasks.
        tasks.add(new StopServicesTask(this));

        tasks.add(new CopyEmbeddedJavaFilesTask(this));
        // Only service app types get tasks, each in the order bin files, icon, app-specific tasks,
        // uninstaller, service registration; for REALTIME_NODE that is CopyBinFiles, CopyIcon,
        // CreateRealtimeNodeProperties, CreateUninstaller, InstallAppService.
        for (AppType appType : AppType.values()) {
            if (AppType.isService(appType)) {
                tasks.add(new CopyBinFilesTask(this, appType));
                tasks.add(new CopyIconTask(this, appType));
                tasks.addAll(getAppSpecificTasks(appType));
                tasks.add(new CreateUninstallerTask(this, appType));
                tasks.add(new InstallAppServiceTask(this, appType));
            }
        }
        // File deletion is the last task, after every app's tasks.
        tasks.add(new DeleteFilesTask(this));
        JInstallationTask[] taskArray = new JInstallationTask[tasks.size()];
        tasks.toArray(taskArray);
        return taskArray;
    }

    /**
     * Returns an empty list for app types other than REALTIME_NODE and RECORDING_LIBRARY_SERVER;
     * for the recording server, libpcap is installed before the document base file is created.
     */
    private List<JInstallationTask> getAppSpecificTasks(AppType appType) {
        List<JInstallationTask> tasks = new LinkedList<JInstallationTask>();
        if (appType == AppType.REALTIME_NODE) {
            tasks.add(new CreateRealtimeNodePropertiesTask(this));
        }

        if (appType == AppType.RECORDING_LIBRARY_SERVER) {
            tasks.add(new InstallLibPcapLinuxTask(this));
            tasks.add(new CreateDocumentBaseFileTask(this, appType));
        }

        return tasks;
    }

    @Override
    public AbstractInstallationPane[] getPostInstallationPanes() {
        return null;
    }

    @Override
    public void initializeUninstaller(InstallationContext uninstallerContext)
            throws MissingPrerequisiteException {
        // Uninstalling is not handled by this class, so its initialisation always fails.
        throw new MissingPrerequisiteException("This isn't supposed to be used as the uninstaller");
    }

    @Override
    public JInstallationTask[] getExtraPreUninstallationTasks() {
        // An empty array here, whereas getFinalUninstallationTasks returns null.
        return new JInstallationTask[0];
    }

    @Override
    public AbstractInstallationPane[] getPreUninstallationPanes() {
        return null;
    }

    @Override
    public AbstractInstallationPane[] getPostUninstallationPanes() {
        return null;
    }


    @Override
    public JInstallationTask[] getFinalInstallationTasks() {
        // The only final task, restarting the services that the first installation task stopped.
        return new JInstallationTask[]{new StartServicesTask(this)};
    }

    @Override
    public JInstallationTask[] getFinalUninstallationTasks() {
        return null;
    }

    @Override
    public JComponent getInstallationBanner(boolean uninstall) {
        return null;
    }

    @Override
    public JInstaller[] getChildInstallations() {
        return null;
    }

}
