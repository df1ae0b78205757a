/*
 * Generates a bash uninstall script for one app type and writes it as bin/uninstall.sh under that
 * app's installation directory, marked executable. execute reads the installation directory from
 * the Linux bootstrap context and derives the service paths to remove: the app's registry
 * path.txt, the init.d script, the S98 links in rc1.d to rc5.d and the systemd unit file. It then
 * emits one removal line per path through getDeleteCommand. rollback deletes the generated script,
 * then deletes bin if that left it empty. shouldSkip reports the task as skippable, and rollback
 * returns early, when the app type is not included.
 */
package com.lanveto.bootstrap.installation.linux.tasks;

import com.lanveto.bootstrap.installation.common.AppType;
import com.lanveto.bootstrap.installation.common.context.model.AppInstallerModel;
import com.lanveto.bootstrap.installation.common.tools.ServiceTools;
import com.lanveto.bootstrap.installation.linux.context.LinuxBootstrapInstallationContext;
import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.JInstaller;
import com.lanveto.jinstallation.graphicalinstall.StatusUpdateListener;
import com.lanveto.jinstallation.tools.filesystem.Directory;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;
import com.lanveto.jinstallation.tools.linux.LinuxCommand;
import com.lanveto.jinstallation.tools.linux.LinuxConsole;
import com.lanveto.jinstallation.tools.linux.LinuxTools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CreateUninstallerTask extends JInstallationTask {
  /**
   * Selects which app's model, names and paths every method uses; set once by the constructor.
   */
  private AppType appType;

  public CreateUninstallerTask(JInstaller installer, AppType appType) {
    super(installer);
    this.appType = appType;
  }

  @Override
  public void execute(InstallationContext context, FileSystem files,
                      StatusUpdateListener listener) throws InstallationTaskFailedException {
    String serviceDisplayName = appType.getFullName();
    String serviceName = appType.getServiceName();

    LinuxConsole.writeLine("Creating " + serviceDisplayName + " uninstall script...");

    LinuxBootstrapInstallationContext bootstrapContext = (LinuxBootstrapInstallationContext) context;
    // The cast requires a LinuxBootstrapInstallationContext; any other context type throws
    // ClassCastException before anything is written.
    AppInstallerModel appModel = bootstrapContext.getAppModel(appType);

    Path appPath = Paths.get(appModel.getInstallationDirectory());
    Path binPath = appPath.resolve("bin");

    Path uninstallScript = binPath.resolve("uninstall.sh");

    // Only the per-app lookup file under the app's registry subfolder is targeted; the shared
    // path.txt at the registry root is not part of the script.
    Path appPathFile = ServiceTools.ETC_CHRONICALL_PATH.resolve(appType.getLinuxRegistryPath()).resolve("path.txt");
    Path initdScriptPath = Paths.get("/etc/init.d", appType.getServiceName());

    Path systemdServiceScript = ServiceTools.SERVICE_DIRECTORY.resolve(appType.getServiceName() + ".service");
    Path rcdir = ServiceTools.getRcDir();

    try {
      // bin must exist before Files.write at the end, because Files.write does not create parent
      // directories.
      if (Files.notExists(binPath)) {
        Files.createDirectories(binPath);
      }

      StringBuilder sb = new StringBuilder();
      sb.append("#!/bin/bash").append(System.lineSeparator());
      sb.append(System.lineSeparator());

      // ROOT CHECK
      sb.append("if [[ $EUID -ne 0 ]]; then").append(System.lineSeparator());
      // $EUID is 0 only for root, so any other user gets this message and exit status 1 before any
      // service is stopped or file deleted.
      sb.append("  echo ERROR: This uninstaller must be run as root!").append(System.lineSeparator());
      sb.append("  exit 1").append(System.lineSeparator());
      sb.append("fi").append(System.lineSeparator());
      sb.append(System.lineSeparator());


      // begin uninstall
      sb.append("echo ").append(System.lineSeparator());
      sb.append("echo Uninstalling ").append(serviceDisplayName).append("...").append(System.lineSeparator());
      sb.append("echo ").append(System.lineSeparator());
      sb.append("echo ").append(System.lineSeparator());


      sb.append("echo Stopping ").append(serviceDisplayName).append(" service...").append(System.lineSeparator());
      // The running service is stopped first, while its init.d script still exists for the service
      // command to call.
      sb.append("service ").append(serviceName).append(" stop").append(System.lineSeparator());
      sb.append(System.lineSeparator());


      sb.append("echo ").append(System.lineSeparator());
      sb.append("echo Removing ").append(serviceDisplayName).append(" service...").append(System.lineSeparator());
      sb.append(System.lineSeparator());

      // remove path lookup file and init.d scripts
      sb.append(getDeleteCommand(appPathFile.toFile())).append(System.lineSeparator());
      sb.append(System.lineSeparator());

      sb.append("unlink " + LinuxTools.encodePath(initdScriptPath.toFile())).append(System.lineSeparator());
      // One rm line per runlevel 1 through 5, each named S98 followed by the service name.
      sb.append(getDeleteCommand(rcdir.resolve("rc1.d/S98" + serviceName).toFile())).append(System.lineSeparator());
      sb.append(getDeleteCommand(rcdir.resolve("rc2.d/S98" + serviceName).toFile())).append(System.lineSeparator());
      sb.append(getDeleteCommand(rcdir.resolve("rc3.d/S98" + serviceName).toFile())).append(System.lineSeparator());
      sb.append(getDeleteCommand(rcdir.resolve("rc4.d/S98" + serviceName).toFile())).append(System.lineSeparator());
      sb.append(getDeleteCommand(rcdir.resolve("rc5.d/S98" + serviceName).toFile())).append(System.lineSeparator());

      sb.append(System.lineSeparator());

      // remove systemctl scripts
      sb.append(getDeleteCommand(systemdServiceScript.toFile())).append(System.lineSeparator());
      sb.append(System.lineSeparator());

      // remove installation files
      sb.append(getDeleteCommand(appPath.toFile())).append(System.lineSeparator());

      // uninstall complete
      sb.append("echo ").append(System.lineSeparator());
      // These echoes run after the preceding rm -rf of the installation directory, which includes
      // uninstall.sh itself.
      sb.append("echo ").append(serviceDisplayName).append(" has been uninstalled successfully.")
          .append(System.lineSeparator());
      sb.append(System.lineSeparator());

      // Files.write creates or truncates the file, so running the task again replaces the earlier
      // script; getBytes uses the platform default charset.
      Files.write(uninstallScript, sb.toString().getBytes());

      LinuxCommand.setFileExecutable(uninstallScript.toFile());
    } catch (IOException e) {
      // Failure to create bin, write the script or mark it executable becomes a failure of this
      // task.
      throw new InstallationTaskFailedException(this, e);
    }
  }

  /**
   * Picks the rm flag from the filesystem state when the installer runs, not when the script later
   * runs. A directory gets rm -rf; anything else, including a path that does not exist yet, gets
   * rm -f, which stays silent on a missing file. The installation directory, which holds the bin
   * just created, always yields rm -rf plus its encoded path.
   */
  private String getDeleteCommand(File file) {
    String filename = LinuxTools.encodePath(file);

    if (file.isDirectory()) {
      return "rm -rf " + filename;
    } else {
      return "rm -f " + filename;
    }
  }

  @Override
  public int getMaxProgressValue(InstallationContext context) {
    // No progress units are reported; execute never calls the listener.
    return 0;
  }

  @Override
  public void rollback(InstallationContext context, StatusUpdateListener listener,
                       boolean systemRollback) throws InstallationTaskFailedException {
    LinuxBootstrapInstallationContext bootstrapContext = (LinuxBootstrapInstallationContext) context;
    AppInstallerModel appModel = bootstrapContext.getAppModel(appType);

    if (!appModel.isIncluded()) {
      return;
    }

    try {
      Path appPath = Paths.get(appModel.getInstallationDirectory());
      Path appBinPath = appPath.resolve("bin");

      Files.deleteIfExists(appBinPath.resolve("uninstall.sh"));

      // listFiles returns null when bin is not a directory or cannot be read, so bin is deleted
      // only when it exists and is empty after uninstall.sh is removed.
      File[] files = appBinPath.toFile().listFiles();
      if (files != null && files.length == 0) {
        if (Files.exists(appBinPath)) {
          Directory.delete(appBinPath);
        }
      }
    } catch (Exception e) {
      // Any failure while deleting, including from Directory.delete, becomes a rollback failure of
      // this task.
      throw new InstallationTaskFailedException(this, e);
    }
  }

  @Override
  public boolean shouldSkip(InstallationContext context) {
    LinuxBootstrapInstallationContext bootstrapContext = (LinuxBootstrapInstallationContext) context;
    // An app type that is not included in this installation has nothing for this task to create.
    return !bootstrapContext.getAppModel(appType).isIncluded();
  }
}
