/*
 * Starts the service of each service-type app after installation. It collects the names of apps
 * whose start fails and reports them together in one InstallationTaskFailedException at the end.
 * For each AppType value that AppType.isService accepts, startApp builds a ServiceController from
 * the app's installation directory and service name and sends it START. A two-second pause follows
 * the starts.
 */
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

import java.util.ArrayList;
import java.util.List;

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
    // Full names of apps whose start threw, joined with ", " into the failure message; two
    // failures A and B give "Failed to start A, B".
    List<String> failed = new ArrayList<>();
    try {
      for (AppType appType : AppType.values()) {
        // Only services are started. When the Java version differs, every service is started,
        // whether included or not. Otherwise only included apps are started.
        if (AppType.isService(appType) && (!ctx.isJavaVersionSame() || ctx.getAppModel(appType).isIncluded())) {
          // A service that fails to start does not keep the others from starting.
          try {
            startApp(appType, ctx.getAppModel(appType));
          } catch (Exception e) {
            e.printStackTrace();
            failed.add(appType.getFullName());
          }
        }
      }
      // Reached only when the loop completes; any exception escaping the per-app handler skips
      // this pause.
      Thread.sleep(2000);
    } catch (Exception e) {
      // Catches errors outside the per-app handler, including an interrupted sleep; these are only
      // printed and do not fail the task.
      e.printStackTrace();
    }
    // The failure check sits after the outer try, so apps that failed are still reported when the
    // sleep was interrupted.
    if (!failed.isEmpty()) {
      throw new InstallationTaskFailedException(this, "Failed to start " + String.join(", ", failed));
    }
  }

  /**
   * Any exception from the factory or from execute propagates to the per-app catch in execute,
   * which records the app as failed.
   */
  private void startApp(AppType appType, AppInstallerModel model) {
    ServiceController serviceController = ServiceControllerFactory.getServiceController(model.getInstallationDirectory(),
        appType.getServiceName());
    serviceController.execute(Instruction.START);
  }

  public void rollback(InstallationContext installerContext, StatusUpdateListener statusUpdateListener, boolean rollbackAll) throws InstallationTaskFailedException {

  }

  /**
   * Reports 10 progress units even though rollback does nothing.
   */
  public int getMaxProgressValue(InstallationContext installerContext) {
    return 10;
  }

  public boolean shouldSkip(InstallationContext installerContext) {
    return false;
  }
}
