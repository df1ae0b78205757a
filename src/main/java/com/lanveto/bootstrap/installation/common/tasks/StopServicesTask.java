/*
 * Stops the service of each service-type app through ServiceTools.stopService, then pauses two
 * seconds. It stops included apps only, or every service when the context reports a different Java
 * version. The task is skipped when isChronicallJavaInstalled returns false.
 */
package com.lanveto.bootstrap.installation.common.tasks;

import com.lanveto.bootstrap.installation.common.AppType;
import com.lanveto.bootstrap.installation.common.context.BootstrapInstallationContext;
import com.lanveto.bootstrap.installation.common.tools.ServiceTools;
import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.JInstaller;
import com.lanveto.jinstallation.graphicalinstall.StatusUpdateListener;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;

import java.util.stream.Stream;

/**
 * Stops already running services.
 */
public class StopServicesTask extends JInstallationTask {
  public StopServicesTask(JInstaller jInstaller) {
    super(jInstaller);
  }

  public void execute(InstallationContext installerContext, FileSystem fileSystem,
                      StatusUpdateListener statusUpdateListener) throws InstallationTaskFailedException {
    BootstrapInstallationContext ctx = (BootstrapInstallationContext)installerContext;
    try {
      // The whole stream runs inside one try. An exception from one stopService call ends the
      // forEach, so later services are not stopped and the sleep is skipped. The exception is only
      // printed and the task does not fail.
      Stream
          .of(AppType.values())
          .filter(AppType::isService)
          .filter(appType -> ctx.getAppModel(appType).isIncluded() || !ctx.isJavaVersionSame())
          .forEach(appType -> ServiceTools.stopService(appType, ctx.getAppModel(appType), 0));
      Thread.sleep(2000);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void rollback(InstallationContext installerContext, StatusUpdateListener statusUpdateListener, boolean rollbackAll) throws InstallationTaskFailedException {

  }

  public int getMaxProgressValue(InstallationContext installerContext) {
    return 10;
  }

  /**
   * Skipped exactly when isChronicallJavaInstalled is false; the context is cast the same way as
   * in execute.
   */
  public boolean shouldSkip(InstallationContext installerContext) {
    BootstrapInstallationContext ctx = (BootstrapInstallationContext)installerContext;
    return !ctx.isChronicallJavaInstalled();
  }
}
