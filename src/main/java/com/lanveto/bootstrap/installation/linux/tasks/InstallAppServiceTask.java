/*
 * Sets up the Linux service for one app type. execute first stops and clears services under the
 * app's old service names, then creates bin/app, writes the registry path lookup files, builds
 * start, stop and restart scripts from the setup templates, writes the init.d script, links it
 * into rc1.d to rc5.d as S98 entries, and on systemd systems writes and enables a unit file. The
 * rc links and the unit file both point at the init.d script path written just before them.
 * IOExceptions in these steps fail the task, while old-service cleanup and systemd setup only log
 * their errors. rollback deletes the scripts, links and unit file, and it and shouldSkip treat an
 * app type that is not included as nothing to do.
 */
package com.lanveto.bootstrap.installation.linux.tasks;

import com.lanveto.bootstrap.installation.common.AppType;
import com.lanveto.bootstrap.installation.common.context.model.AppInstallerModel;
import com.lanveto.bootstrap.installation.common.tools.CollectionTools;
import com.lanveto.bootstrap.installation.common.tools.ServiceTools;
import com.lanveto.bootstrap.installation.linux.context.LinuxBootstrapInstallationContext;
import com.lanveto.bootstrap.installation.linux.utils.ScriptFactory;
import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.JInstaller;
import com.lanveto.jinstallation.graphicalinstall.StatusUpdateListener;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;
import com.lanveto.jinstallation.tools.linux.LinuxCommand;
import com.lanveto.jinstallation.tools.linux.LinuxConsole;
import com.lanveto.jinstallation.tools.linux.LinuxTools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class InstallAppServiceTask extends JInstallationTask {
  private AppType appType;

  public InstallAppServiceTask(JInstaller installer, AppType appType) {
    super(installer);
    this.appType = appType;
  }

  @Override
  public void execute(InstallationContext context, FileSystem files,
                      StatusUpdateListener listener) throws InstallationTaskFailedException {
    LinuxBootstrapInstallationContext bootstrapContext = (LinuxBootstrapInstallationContext) context;

    try {
      AppInstallerModel appModel = bootstrapContext.getAppModel(appType);
      Path appPath = Paths.get(appModel.getInstallationDirectory());
      // The setup root's bin directory supplies the Start, Stop and Restart template scripts.
      Path setupRootPath = InstallationContext.getSetupRoot();

      LinuxConsole.writeLine("Setting Up " + appType.getFullName() + " services...");

      // Runs before any new file is written, so services under earlier names are stopped and their
      // init files cleared before the current name is set up.
      stopAndDeleteOldServices(appModel);

      // createDirectories also creates bin, which later holds the generated start, stop and
      // restart scripts.
      Files.createDirectories(appPath.resolve("bin/app"));

      Path initdScriptPath = ServiceTools.ETC_INITD_PATH.resolve(appType.getServiceName());
      Path rcDir = ServiceTools.getRcDir();

      createPathLookupFile(bootstrapContext.getChronicallPath(), appPath);
      createStopStartAndRestartScripts(setupRootPath.resolve("bin"), appPath.resolve("bin"));
      createServiceScript(appPath, initdScriptPath);
      createRCStartupLinks(initdScriptPath, rcDir);
      createSystemDScript(initdScriptPath);
    } catch (IOException e) {
      throw new InstallationTaskFailedException(this, e);
    }
  }

  /**
   * Does nothing when the app type lists no old service names. Otherwise each one is passed to
   * ServiceTools.stopService with the installation directory and 500L, then has its files deleted.
   */
  private void stopAndDeleteOldServices(AppInstallerModel model) {
    if (CollectionTools.isNotEmpty(appType.getOldServiceNames())) {
      for (String service : appType.getOldServiceNames()) {
        ServiceTools.stopService(model.getInstallationDirectory(), service, 500L);

        deleteServiceScripts(service);
      }
    }
  }

  /**
   * Removes what an older service name left: its path.txt under the registry root, init.d script,
   * S98 links in rc1.d to rc5.d and systemd unit. deleteIfExists skips missing files, but an
   * IOException ends cleanup for this service at that step and is only printed, and the loop
   * carries on.
   */
  private void deleteServiceScripts(String service) {
    // delete linux files
    try {
      Path appPathFile = ServiceTools.ETC_CHRONICALL_PATH.resolve(service).resolve("path.txt");

      Files.deleteIfExists(appPathFile);

      Path initdScriptPath = ServiceTools.ETC_INITD_PATH.resolve(service);
      Files.deleteIfExists(initdScriptPath);

      Path rcDir = ServiceTools.getRcDir();

      Files.deleteIfExists(rcDir.resolve("rc1.d/S98" + service));
      Files.deleteIfExists(rcDir.resolve("rc2.d/S98" + service));
      Files.deleteIfExists(rcDir.resolve("rc3.d/S98" + service));
      Files.deleteIfExists(rcDir.resolve("rc4.d/S98" + service));
      Files.deleteIfExists(rcDir.resolve("rc5.d/S98" + service));

      Path serviceScript = ServiceTools.SERVICE_DIRECTORY.resolve(service + ".service");
      Files.deleteIfExists(serviceScript);
    } catch (IOException e) {
      // swallow exception
      e.printStackTrace();
    }
  }

  /**
   * Writes two lookup files. The shared path.txt at the registry root holds the given chronicall
   * path, and <registry root>/<app registry path>/path.txt holds this app's installation
   * directory; the uninstall script removes only the second.
   */
  private void createPathLookupFile(String chronicallPath, Path appPath) throws InstallationTaskFailedException {
    System.out.println("Setting Chronicall registry path link to " + chronicallPath);
    Path chronicallPathFile = ServiceTools.ETC_CHRONICALL_PATH.resolve("path.txt");
    LinuxTools.saveFile(this, chronicallPathFile.toFile(), chronicallPath);

    System.out.println("Setting " + appType.getFullName() + " registry path link to " + appPath);
    Path appPathFile = ServiceTools.ETC_CHRONICALL_PATH
        .resolve(appType.getLinuxRegistryPath())
        .resolve("path.txt");
    LinuxTools.saveFile(this, appPathFile.toFile(), appPath.toString());
  }

  private void createStopStartAndRestartScripts(Path setupBinPath, Path appBinPath)
      throws IOException, InstallationTaskFailedException {
    // Each key is an export line as it appears in the templates, and each value is that line for
    // this app. For a service named Foo, Pid becomes FooPid and Temp_Pid becomes TempFooPid, so
    // the two variables differ even though the template gives both the same value.
    Map<String, String> constantsToReplace = new HashMap<>();
    constantsToReplace.put("export Service_Name=\"ChronicallServer\"",
        "export Service_Name=\"" + appType.getServiceName() + "\"");

    constantsToReplace.put("export Service_Display_Name=\"Chronicall Server\"",
        "export Service_Display_Name=\"" + appType.getFullName() + "\"");

    constantsToReplace.put("export Pid=\"ChronicallServerPid\"",
        "export Pid=\"" + appType.getServiceName() + "Pid\"");

    constantsToReplace.put("export Temp_Pid=\"ChronicallServerPid\"",
        "export Temp_Pid=\"Temp" + appType.getServiceName() + "Pid\"");

    constantsToReplace.put("export Test_Filename=\"ChronicallServerProcessAliveTest.txt\"",
        "export Test_Filename=\"" + appType.getServiceName() + "ProcessAliveTest.txt\"");

    //create scripts
    Files.createDirectories(appBinPath);

    // All three scripts share one replacement map; only the template and the target file name
    // differ.
    copyTemplateScriptAndReplaceConstants(
        setupBinPath.resolve("StartTemplate.sh"),
        appBinPath.resolve(appType.getLinuxStartScriptFilename()),
        constantsToReplace);

    copyTemplateScriptAndReplaceConstants(
        setupBinPath.resolve("StopTemplate.sh"),
        appBinPath.resolve(appType.getLinuxStopScriptFilename()),
        constantsToReplace);

    copyTemplateScriptAndReplaceConstants(
        setupBinPath.resolve("RestartTemplate.sh"),
        appBinPath.resolve(appType.getLinuxRestartScriptFilename()),
        constantsToReplace);
  }

  /**
   * Reads the template, applies every replacement, writes the result to destFile (creating or
   * truncating it) and marks it executable.
   */
  private void copyTemplateScriptAndReplaceConstants(Path sourceFile, Path destFile,
                                                     Map<String, String> constantsToReplace)
      throws IOException, InstallationTaskFailedException {
    String content = new String(Files.readAllBytes(sourceFile));

    for (Map.Entry<String, String> entry : constantsToReplace.entrySet()) {
      // replaceAll reads the key as a regular expression and the value as a replacement string, so
      // a dot in a key matches any character and $ or backslash in a value has special meaning.
      content = content.replaceAll(entry.getKey(), entry.getValue());
    }

    Files.write(destFile, content.getBytes());
    LinuxCommand.setFileExecutable(destFile.toString());
  }

  /**
   * The init.d script content comes from ScriptFactory for this installation directory. It is made
   * executable so the rc links and the systemd unit can start it.
   */
  private void createServiceScript(Path appPath, Path initdScriptPath) throws InstallationTaskFailedException {
    LinuxTools.saveFile(this, initdScriptPath.toFile(),
        ScriptFactory.getChronicallAppServiceScript(appPath.toString(), appType));
    LinuxCommand.setFileExecutable(initdScriptPath.toString());
  }

  /**
   * One symbolic link per runlevel 1 to 5, named S98 plus the service name and pointing at the
   * init.d script. The value returned by each executeCommand call is not checked.
   */
  private void createRCStartupLinks(Path initdScriptPath, Path rcDir) {
    String[] cmd = {"ln", "-s", initdScriptPath.toString(), rcDir.resolve("rc1.d/S98" + appType.getServiceName()).toString()};
    LinuxCommand.executeCommand(cmd);
    cmd = new String[]{"ln", "-s", initdScriptPath.toString(), rcDir.resolve("rc2.d/S98" + appType.getServiceName()).toString()};
    LinuxCommand.executeCommand(cmd);
    cmd = new String[]{"ln", "-s", initdScriptPath.toString(), rcDir.resolve("rc3.d/S98" + appType.getServiceName()).toString()};
    LinuxCommand.executeCommand(cmd);
    cmd = new String[]{"ln", "-s", initdScriptPath.toString(), rcDir.resolve("rc4.d/S98" + appType.getServiceName()).toString()};
    LinuxCommand.executeCommand(cmd);
    cmd = new String[]{"ln", "-s", initdScriptPath.toString(), rcDir.resolve("rc5.d/S98" + appType.getServiceName()).toString()};
    LinuxCommand.executeCommand(cmd);
  }

  /**
   * Creates and enables a systemd service file when the system uses systemd.
   * @param initdScriptPath path of the init.d script the service file points to
   */
  private void createSystemDScript(Path initdScriptPath) {
    // only on systems that use systemctl
    if (systemCtlExists()) {
      System.out.println("This system uses systemd, saving systemd startup service scripts");

      try {
        Path serviceDirectory = ServiceTools.SERVICE_DIRECTORY;
        String serviceFileName = appType.getServiceName() + ".service";
        Path serviceFile = serviceDirectory.resolve(serviceFileName);

        Files.createDirectories(serviceDirectory);
        // The unit file's description is Startup plus the app's full name, and it refers to the
        // init.d script path.
        LinuxTools.saveFile(this, serviceFile.toFile(),
            ScriptFactory.getSystemdServiceFile("Startup " + appType.getFullName() + " Service",
                initdScriptPath.toString()));

        LinuxCommand.setFileExecutable(serviceFile.toFile());

        // systemctl enable takes the bare file name, which works because the unit was just saved
        // in the service directory.
        LinuxCommand.executeCommand(new String[]{"systemctl", "enable", serviceFileName});
      } catch (Exception e) {
        // swallow this exception (it's only a warning)
        LinuxConsole.writeLine("  Warning: We were unable to use systemd to setup services.");
      }
    }
  }

  /**
   * Runs systemctl with no arguments. Any non-empty output that contains neither error nor command
   * not found counts as systemd being present. Output such as bash: systemctl: command not found
   * gives false, and so does empty output.
   */
  private boolean systemCtlExists() {
    String result = LinuxCommand.executeCommand(new String[]{"systemctl"}, false);

    return !result.isEmpty() && !result.contains("error") && !result.contains("command not found");
  }

  @Override
  public int getMaxProgressValue(InstallationContext context) {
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

    // deleteIfExists lets rollback run after a partial execute; any exception stops rollback at
    // that step and becomes a task failure.
    try {
      Path appPath = Paths.get(appModel.getInstallationDirectory());
      Path appBinPath = appPath.resolve("bin");
      Path initdScriptPath = ServiceTools.ETC_INITD_PATH.resolve(appType.getServiceName());
      Path rcDir = ServiceTools.getRcDir();

      Files.deleteIfExists(appBinPath.resolve(appType.getLinuxStartScriptFilename()));
      Files.deleteIfExists(appBinPath.resolve(appType.getLinuxStopScriptFilename()));
      Files.deleteIfExists(appBinPath.resolve(appType.getLinuxRestartScriptFilename()));

      // Removes the same five S98 links that createRCStartupLinks made.
      Files.deleteIfExists(rcDir.resolve("rc1.d/S98" + appType.getServiceName()));
      Files.deleteIfExists(rcDir.resolve("rc2.d/S98" + appType.getServiceName()));
      Files.deleteIfExists(rcDir.resolve("rc3.d/S98" + appType.getServiceName()));
      Files.deleteIfExists(rcDir.resolve("rc4.d/S98" + appType.getServiceName()));
      Files.deleteIfExists(rcDir.resolve("rc5.d/S98" + appType.getServiceName()));

      Files.deleteIfExists(initdScriptPath);

      Files.deleteIfExists(ServiceTools.SERVICE_DIRECTORY.resolve(appType.getServiceName() + ".service"));
    } catch (Exception e) {
      throw new InstallationTaskFailedException(this, e);
    }
  }

  @Override
  public boolean shouldSkip(InstallationContext context) {
    LinuxBootstrapInstallationContext bootstrapContext = (LinuxBootstrapInstallationContext) context;
    // An app type that is not included in this installation has no service to set up.
    return !bootstrapContext.getAppModel(appType).isIncluded();
  }
}
