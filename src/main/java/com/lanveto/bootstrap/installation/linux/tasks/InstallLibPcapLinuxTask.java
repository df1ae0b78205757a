/*
 * Wraps the whole install in an AbortRetryFailTask that tryTaskLinux runs on behalf of this task.
 * The block returns null when every step finishes, and an AbortRetryFailResult with a message and
 * title when the jar copy, the library check or any other step throws. Distro detection picks
 * apt-get or yum together with the deb or rpm native library, and JVM bitness picks the 64 or 32
 * build. Errors in the package install and native copy are only printed as warnings. Progress goes
 * from 0 to 1.
 */
package com.lanveto.bootstrap.installation.linux.tasks;

import com.lanveto.bootstrap.installation.common.AppType;
import com.lanveto.bootstrap.installation.common.context.BootstrapInstallationContext;
import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.JInstaller;
import com.lanveto.jinstallation.graphicalinstall.AbortRetryFailResult;
import com.lanveto.jinstallation.graphicalinstall.AbortRetryFailTask;
import com.lanveto.jinstallation.graphicalinstall.StatusUpdateListener;
import com.lanveto.jinstallation.tools.FileExtraction;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Copies the JPcap jar, then installs libpcap with apt-get or yum and copies the native library
 * unless /usr/lib/libjpcap.so already exists. The task is skipped when the recording library
 * server is not being installed.
 */
public class InstallLibPcapLinuxTask extends JInstallationTask {

  public InstallLibPcapLinuxTask(JInstaller installer) {
    super(installer);
  }

  @Override
  public void execute(final InstallationContext context, FileSystem files,
                      StatusUpdateListener listener) throws InstallationTaskFailedException {
    listener.updateStatus(0, "Installing LibJPcap...");

    AbortRetryFailTask retryTask = new AbortRetryFailTask() {
      @Override
      protected AbortRetryFailResult execute() {
        try {
          // The general BootstrapInstallationContext cast is enough here, since only the recording
          // library server's model is read.
          BootstrapInstallationContext bootstrapContext = (BootstrapInstallationContext) context;
          Path installRoot = Paths.get(bootstrapContext
              .getAppModel(AppType.RECORDING_LIBRARY_SERVER)
              .getInstallationDirectory());
          Path libPath = installRoot.resolve("lib");

          // copies the third-party JPcap jar into the recording library server's lib directory
          FileExtraction.copyFileFromStream(getClass().getResourceAsStream("/jpcap-0.7-linux.jar"),
              libPath.resolve("jpcap.jar").toString());

          // An existing library skips both the package install and the copy, so a libjpcap.so
          // already in /usr/lib is never overwritten.
          File toCheck = new File("/usr/lib/libjpcap.so");
          if (toCheck.exists()) {
            System.out.println("Found libjpcap.so");
          } else if (isDebian()) {
            System.out.println("Detected Debian/Ubuntu based system.");
            installLibPcap(true); // true = isDebian
            copyLibJPcap("deb");
          } else {
            System.out.println("Detected CentOS/RedHat/Fedora based system.");
            installLibPcap(false); // false = isNotDebian
            copyLibJPcap("rpm");
          }

          return null;
        } catch (Exception e) {
          // The exception message follows a CRLF line break after the fixed text.
          final String MSG = "Failed to install jpcap.\r\n" + e.getMessage();
          final String TITLE = "Failed to install jpcap.";

          return new AbortRetryFailResult(MSG, TITLE);
        }
      }
    };

    // The task object is handed to tryTaskLinux, which runs the anonymous block above.
    retryTask.tryTaskLinux(this);

    listener.updateStatus(1, "Finished installing LibJPcap");
  }

  /**
   * Treats apt-get as present when the process exits with status 0. Runtime.exec splits the string
   * on spaces and starts it without a shell, so &> and /dev/null reach apt-get as plain arguments.
   * Any exception, such as apt-get not being found, also means not Debian.
   */
  private boolean isDebian() {
    String command = "apt-get -v &> /dev/null";

    try {
      Process process = Runtime.getRuntime().exec(command);
      if (process.waitFor() != 0) {
        return false; // not found
      }

      return true; // found
    } catch (Exception e) {
      return false; // not found
    }
  }

  /**
   * Waits for the package manager to finish but does not check its exit status. Only an exception
   * from starting or waiting leads to the warning, which goes to both stderr and stdout.
   */
  private void installLibPcap(boolean isDebian) {
    try {
      String command = isDebian ? "apt-get -y install libpcap0.8" : "yum -y install libpcap";

      Process process = Runtime.getRuntime().exec(command);
      process.waitFor();
    } catch (Exception e) {
      // notify error
      final String MESSAGE = "WARNING: Error installing libpcap for port-mirror recording. " +
          "Port-mirroring may not work.";
      System.err.println(MESSAGE);
      System.out.println(MESSAGE);
      e.printStackTrace();
    }
  }

  /**
   * The resource name is /libjpcap.so. plus the distro plus the bitness; for example, deb on a
   * 64-bit JVM gives /libjpcap.so.deb64.
   */
  private void copyLibJPcap(String distro) {
    // copies the native libjpcap library matching the distro and JVM bitness to /usr/lib
    try {
      if (is64Bit()) {
        FileExtraction.copyFileFromStream(getClass().getResourceAsStream("/libjpcap.so." + distro + "64"),
            "/usr/lib/libjpcap.so");
      } else {
        FileExtraction.copyFileFromStream(getClass().getResourceAsStream("/libjpcap.so." + distro + "32"),
            "/usr/lib/libjpcap.so");
      }
    } catch (IOException e) {
      // notify error
      final String MESSAGE = "WARNING: Error copying libjpcap.so to /usr/lib. " +
          "Port-mirroring may not work.";
      System.err.println(MESSAGE);
      System.out.println(MESSAGE);
      e.printStackTrace();
    }
  }

  /**
   * Bitness comes from the sun.arch.data.model property, which describes the JVM rather than the
   * operating system. Any value other than 64, including an absent property, counts as 32-bit.
   */
  private boolean is64Bit() {
    boolean is64bit;

    if ("64".equals(System.getProperty("sun.arch.data.model"))) {
      is64bit = true;
      System.out.println("Detected 64-bit Java");
    } else {
      is64bit = false;
      System.out.println("Detected 32-bit Java");
    }

    return is64bit;
  }

  @Override
  public int getMaxProgressValue(InstallationContext context) {
    // One progress unit, reached by the updateStatus(1, ...) call at the end of execute.
    return 1;
  }

  @Override
  public void rollback(InstallationContext context, StatusUpdateListener listener,
                       boolean systemRollback) throws InstallationTaskFailedException {
    // do nothing/nothing to rollback
  }

  @Override
  public boolean shouldSkip(InstallationContext context) {
    // An existing /usr/lib/libjpcap.so only skips the native install in execute; the jar is still
    // copied into the recording library server's lib directory.
    BootstrapInstallationContext bootstrapContext = (BootstrapInstallationContext) context;
    return !bootstrapContext.getAppModel(AppType.RECORDING_LIBRARY_SERVER).isIncluded();
  }
}
