package com.lanveto.jinstallation.tools.service;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

/**
 * Writes its init script under /etc/init.d, as the installer does, so it runs as root.
 */
public class LinuxServiceControllerTest {

    private static final Path SCRIPT = Paths.get("/etc/init.d/JInstallationTestDaemon");

    @After
    public void removeScript() throws Exception {
        Files.deleteIfExists(SCRIPT);
    }

    @Test(timeout = 10000)
    public void startReturnsWhileTheDaemonItStartedRuns() throws Exception {
        File marker = File.createTempFile("daemon", ".txt");
        // The daemon keeps the output it inherited for half a minute; the script itself ends at once.
        Files.write(SCRIPT, ("#!/bin/sh\n(sleep 30; echo late) &\necho \"$1\" > " + marker + "\nsleep 1\n").getBytes());
        SCRIPT.toFile().setExecutable(true);

        assertTrue(new LinuxServiceController(null, "JInstallationTestDaemon").start());
        assertTrue(new String(Files.readAllBytes(marker.toPath())).startsWith("start"));
        marker.delete();
    }
}
