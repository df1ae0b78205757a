package com.lanveto.bootstrap.installation.common;

import com.lanveto.chronicall.brand.BootstrapBrandingManager;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class InstallLocation {

    public static String defaultLinuxPath() {
        return "/var/lib/" + BootstrapBrandingManager.strings().productName();
    }

    /**
     * Return the default install location for Chronicall windows
     */
    public static Path getDefaultInstallPathWindows() {
        // The attribute command runs before the path is built, and any failure is ignored. The
        // path is returned either way, without waiting for the command to finish.
        doWorkaround();
        return Paths.get(System.getenv("ProgramFiles"), BootstrapBrandingManager.strings().productName());
    }

    private static void doWorkaround() {
        // clears the read-only attribute on the Program Files directory
        try {
            Runtime.getRuntime().exec("attrib -r \"" + System.getenv("ProgramFiles") + "\"");
        } catch (Exception ignored) {

        }
    }
}
