/*
 * Builds the text of a launcher configuration that runs BootstrapLoader from bootstrap-loader.jar
 * with the given Java runtime, passing the app name, app path and document base as system
 * properties. createConfigFileAsString writes into a StringWriter using one of two layouts. The
 * sectioned layout has [Application], [JVMOptions], [JVMUserOptions] and [ArgOptions] headers. The
 * 32-bit layout is flat, with each JVM argument under a numbered jvmarg.N key. The layouts also
 * differ in heap size (1g versus 512m), and only the sectioned one adds garbage-collector flags.
 */
package com.lanveto.bootstrap.installation.common.tools;

import com.lanveto.bootstrap.installation.common.AppType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;

/**
 * Creates the bootstrap application configuration file.
 */
public class BootstrapAppConfig {

  public String createConfigFileAsString(AppType appType, Path javaPath, Path appPath, String documentBase, boolean is32Bit) {
    StringWriter stringWriter = new StringWriter();
    // Closing the PrintWriter also closes the StringWriter, whose buffer stays readable, so
    // toString below still returns every written line.
    try (PrintWriter printWriter = new PrintWriter(stringWriter)) {

      if (is32Bit) {
        writeLines32Bit(printWriter, appType, javaPath, appPath, documentBase);
      } else {
        writeLines(printWriter, appType, javaPath, appPath, documentBase);
      }
    }

    return stringWriter.toString();
  }

  private void writeLines(PrintWriter printWriter, AppType appType, Path javaPath, Path appPath, String documentBase) {

    printWriter.println("[Application]");
    // app.runtime points at the java entry inside javaPath, so /opt/jre/bin becomes
    // /opt/jre/bin/java.
    printWriter.println("app.runtime=" + javaPath.resolve("java"));
    printWriter.println("app.mainjar=bootstrap-loader.jar");
    printWriter.println("app.version=2.0");
    printWriter.println("app.id=com.lanveto.bootstrap");
    printWriter.println("app.preferences.id=com/lanveto/bootstrap");
    printWriter.println("app.mainclass=com/lanveto/bootstrap/BootstrapLoader");
    printWriter.println("app.classpath=");
    printWriter.println();

    printWriter.println("[JVMOptions]");
    printWriter.println("-Dapp=" + appType.getAppName());

    // The desktop app gets no -Dpath line; every other app type gets its app path.
    if (AppType.DESKTOP != appType) {
      printWriter.println("-Dpath=" + appPath);
    }
    printWriter.println("-Ddocumentbase=" + documentBase);
    printWriter.println("-XX:+HeapDumpOnOutOfMemoryError");
    printWriter.println("-XX:-UseParNewGC");
    printWriter.println("-XX:-UseConcMarkSweepGC");
    printWriter.println("-XX:+UseG1GC");
    printWriter.println("-XX:+UseStringDeduplication");
    addMaxHeapJvmOption(printWriter);
    printWriter.println();

    printWriter.println("[JVMUserOptions]");
    printWriter.println();

    printWriter.println("[ArgOptions]");
    printWriter.println();
  }

  private void writeLines32Bit(PrintWriter printWriter, AppType appType,
      Path javaPath, Path appPath, String documentBase) {
    printWriter.println("app.runtime=" + javaPath.resolve("java"));
    printWriter.println("app.mainjar=bootstrap-loader.jar");
    printWriter.println("app.version=2.0");
    printWriter.println("app.id=com.lanveto.bootstrap");
    printWriter.println("app.preferences.id=com/lanveto/bootstrap");
    printWriter.println("app.mainclass=com/lanveto/bootstrap/BootstrapLoader");
    printWriter.println("app.classpath=");
    printWriter.println();

    // Counter for jvmarg keys, pre-incremented so numbering starts at 1 without gaps. A
    // non-desktop app yields jvmarg.1 to jvmarg.5; a desktop app, lacking -Dpath, yields jvmarg.1
    // to jvmarg.4.
    int jvmArgNumber = 0;

    printWriter.println("jvmarg." + ++jvmArgNumber + "=-Dapp=" + appType.getAppName());

    if (AppType.DESKTOP != appType) {
      printWriter.println("jvmarg." + ++jvmArgNumber + "=-Dpath=" + appPath);
    }
    printWriter.println("jvmarg." + ++jvmArgNumber + "=-Ddocumentbase=" + documentBase);
    printWriter.println("jvmarg." + ++jvmArgNumber + "=-XX:+HeapDumpOnOutOfMemoryError");

    addMaxHeapJvmOption32Bit(printWriter, jvmArgNumber);

    printWriter.println();
  }

  private void addMaxHeapJvmOption(PrintWriter printWriter) {
    printWriter.println("-Xmx1g");
  }

  /**
   * jvmArgNumber is a copy of the caller's last used number, so ++ yields the next key, turning 4
   * into jvmarg.5 without changing the caller's counter.
   */
  private void addMaxHeapJvmOption32Bit(PrintWriter printWriter, int jvmArgNumber) {
    printWriter.println("jvmarg." + ++jvmArgNumber + "=-Xmx512m");
  }
}
