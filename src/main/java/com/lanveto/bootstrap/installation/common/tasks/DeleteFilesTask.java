/*
 * Removes leftover executables and jars from the installation directories of included apps, using
 * one fixed name list per app type. For the multimedia server it also removes the mmlib directory
 * and any multimedia_*.log files. execute reads each app's model from the bootstrap context and
 * skips apps that are not included. For the rest it hands a name list and directory to
 * deleteFilesFromPath, and the multimedia log names are found by listing that directory first.
 * Rollback does nothing, the task is never skipped and it reports no progress units.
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
import com.lanveto.jinstallation.tools.filesystem.Directory;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Paths;

/**
 * Deletes all unnecessary files.
 */

public class DeleteFilesTask extends JInstallationTask {
  /**
   * Empty, so the datagrid pass runs its loop zero times and deletes nothing even when the
   * datagrid node is included.
   */
  private final String[] datagridFilesToDelete = {};
  private final String[] recordingLibraryFilesToDelete = { "recordinglibrary.exe", "recordinglibrary64.exe",
      "recordinglibraryw.exe", "recordinglibrary.jar", "RecordingLibraryLauncher.jar" };
  private final String[] realtimeFilesToDelete = { "RealtimeHelperNode.exe", "RealtimeHelperNode64.exe",
      "RealtimeHelperNodew.exe", "RealtimeHelperNode.jar" };
  private final String[] multimediaFilesToDelete = { "multimedia.exe", "multimedia64.exe", "multimediaw.exe",
      "MultimediaNode.jar" };

  public DeleteFilesTask(JInstaller installer) {
    super(installer);
  }

  @Override
  public void execute(InstallationContext installerContext, FileSystem fileSystem,
                      StatusUpdateListener statusUpdateListener) throws InstallationTaskFailedException {
    // The cast assumes the installer passes a BootstrapInstallationContext; any other context type
    // fails here with a ClassCastException.
    BootstrapInstallationContext ctx = (BootstrapInstallationContext) installerContext;
    AppInstallerModel datagridAppModel = ctx.getAppModel(AppType.DATAGRID_NODE);
    if (datagridAppModel.isIncluded()) {
      deleteFilesFromPath(datagridFilesToDelete, datagridAppModel.getInstallationDirectory());
    }
    AppInstallerModel recordingLibraryAppModel = ctx.getAppModel(AppType.RECORDING_LIBRARY_SERVER);
    if (recordingLibraryAppModel.isIncluded()) {
      deleteFilesFromPath(recordingLibraryFilesToDelete, recordingLibraryAppModel.getInstallationDirectory());
    }
    AppInstallerModel realtimeAppModel = ctx.getAppModel(AppType.REALTIME_NODE);
    if (realtimeAppModel.isIncluded()) {
      deleteFilesFromPath(realtimeFilesToDelete, realtimeAppModel.getInstallationDirectory());
    }
    AppInstallerModel multimediaAppModel = ctx.getAppModel(AppType.MULTIMEDIA_SERVER);
    if (multimediaAppModel.isIncluded()) {
      deleteFilesFromPath(multimediaFilesToDelete, multimediaAppModel.getInstallationDirectory());
      // mmlib is removed as a whole directory through Directory.delete, separately from the
      // single-file name list above.
      Directory.delete(Paths.get(multimediaAppModel.getInstallationDirectory(), "mmlib"));
      // Log names are listed after the fixed deletions; a null result means the path is missing or
      // is not a directory, and then no log files are deleted.
      String[] logFilesToDelete = findMultimediaLogFilesToDelete(multimediaAppModel.getInstallationDirectory());
      if (logFilesToDelete != null) {
        deleteFilesFromPath(logFilesToDelete, multimediaAppModel.getInstallationDirectory());
      }
    }
  }

  private String[] findMultimediaLogFilesToDelete(String dirPath) {
    File dir = new File(dirPath);
    if (dir.exists() && dir.isDirectory()) {
      // Returns bare names, not paths: multimedia_2.log matches, while multimedia.log (no
      // underscore) and multimedia_2.txt do not; the array may be empty.
      return dir.list(new FilenameFilter() {
        @Override public boolean accept(File dir, String name) {
          return name.startsWith("multimedia_") && name.endsWith(".log");
        }
      });
    } else {
      return null;
    }
  }

  /**
   * Each name is joined to the directory with "/" and only existing files are deleted, so names
   * that are not present are passed over without error.
   */
  private void deleteFilesFromPath(String[] filesToDelete, String path) {
    for(String file : filesToDelete) {
      File fileToDelete = new File(path + "/" + file);
      if(fileToDelete.exists()) {
        fileToDelete.delete();
      }
    }
  }

  /**
   * Nothing is undone here: deleted files and the mmlib directory are not restored.
   */
  @Override
  public void rollback(InstallationContext installerContext,
                       StatusUpdateListener statusUpdateListener, boolean silent)
      throws InstallationTaskFailedException {
  }

  @Override
  public int getMaxProgressValue(InstallationContext installerContext) {
    return 0;
  }

  @Override
  public boolean shouldSkip(InstallationContext installerContext) {
    return false;
  }
}
