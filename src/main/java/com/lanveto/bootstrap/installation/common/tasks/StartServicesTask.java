package com.lanveto.bootstrap.installation.common.tasks;

import com.lanveto.bootstrap.installation.common.AppType;
import com.lanveto.bootstrap.installation.common.context.BootstrapInstallationContext;
import com.lanveto.bootstrap.installation.common.context.model.AppInstallerModel;
import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.JInstaller;
import com.lanveto.jinstallation.graphicalinstall.StatusUpdateListener;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;
import com.lanveto.jinstallation.tools.service.Instruction;
import com.lanveto.jinstallation.tools.service.ServiceController;
import com.lanveto.jinstallation.tools.service.ServiceControllerFactory;

/**
 * Starts the applications' services if necessary.
 */



public class StartServicesTask extends JInstallationTask {
  public StartServicesTask(JInstaller jInstaller) {
    super(jInstaller);
  }

  public void execute(InstallationContext installerContext, FileSystem fileSystem,
                      StatusUpdateListener statusUpdateListener) throws InstallationTaskFailedException {
    BootstrapInstallationContext ctx = (BootstrapInstallationContext)installerContext;
    try {
      for (AppType appType : AppType.values()) {
        // When the Java version differs, every AppType is started, whether included or not.
        // Otherwise only included apps are started.
        if (!ctx.isJavaVersionSame() || ctx.getAppModel(appType).isIncluded()) {
            startApp(appType, ctx.getAppModel(appType));
        }
      }
      // Waits two seconds after all start instructions before the task returns.
      Thread.sleep(2000);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void startApp(AppType appType, AppInstallerModel model) {
    ServiceController serviceController = ServiceControllerFactory.getServiceController(model.getInstallationDirectory(),
        appType.getServiceName());
    serviceController.execute(Instruction.START);
  }

  public void rollback(InstallationContext installerContext, StatusUpdateListener statusUpdateListener, boolean rollbackAll) throws InstallationTaskFailedException {

  }

  public int getMaxProgressValue(InstallationContext installerContext) {
    return 10;
  }

  public boolean shouldSkip(InstallationContext installerContext) {
    return false;
  }
}
