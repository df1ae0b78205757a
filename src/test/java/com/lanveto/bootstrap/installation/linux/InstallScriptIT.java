package com.lanveto.bootstrap.installation.linux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs install.sh as its user would. The installer writes under /etc and /usr/lib and starts the
 * launcher stand-ins; each test removes all of it again.
 */
public class InstallScriptIT {

    /**
     * The working directory of the test run; install.sh and the stubs tree are resolved against
     * it.
     */
    private static final Path ROOT = Paths.get("").toAbsolutePath();
    /**
     * Kept under /tmp/jinstallation-it, so the cleanup's removal of that tree also removes every
     * install.
     */
    private static final Path INST_DIR = Paths.get("/tmp/jinstallation-it/apps");
    /**
     * The directory where the installer records install paths in path.txt files.
     */
    private static final Path ETC = Paths.get("/etc/chronicall");
    /**
     * Server address, port and install directory shared by the install tests; with() appends the
     * app choices after them.
     */
    private static final String[] BASE = { "-chron_ip=127.0.0.1", "-chron_port=9080", "-inst_dir=" + INST_DIR };

    /**
     * Merged stdout and stderr of the last install call. It is passed as the assertion message, so
     * a failure shows what the installer printed.
     */
    private String output;

    @Before
    @After
    public void cleanUp() throws Exception {
        // Each script is stopped before the files are deleted, so a service started by an earlier
        // test is not left running. The -f test skips the unexpanded pattern that bash passes on
        // when no script matches.
        sh("for s in /etc/init.d/Chronicall*; do [ -f \"$s\" ] && \"$s\" stop; done; "
                + "rm -rf /etc/init.d/Chronicall* /etc/rc?.d/S98Chronicall* /usr/lib/systemd/system/Chronicall*.service "
                + "/etc/systemd/system/multi-user.target.wants/Chronicall*.service /etc/chronicall /usr/lib/libjpcap.so /tmp/jinstallation-it");
    }

    @Test
    public void helpListsEveryOptionInTheChosenBrand() throws Exception {
        // Each option key is checked with a space on both sides, so a key cannot be found only as
        // part of a longer one.
        assertEquals(0, install("-help=true"));
        assertTrue(output, output.contains("Selected Installer: JInstaller: " + BootstrappedAppLinuxInstaller.class.getName()));
        for (String key : new String[] { "-chron_ip", "-chron_port", "-inst_dir", "-datagrid_node", "-recording_library", "-realtime_node",
                "-multimedia_server", "-rec_sys_id", "-realtime_ip", "-realtime_port", "-realtime_reg_port", "-help" }) {
            assertTrue(key, output.contains(" " + key + " "));
        }
        assertFalse(output.contains("Globex"));

        // The brand property switches the texts, so a label the default help must not contain now
        // appears.
        assertEquals(0, install("-help=true", "chronicall.brand=avaya"));
        assertTrue(output, output.contains("Globex Call Reporting IP Address"));
    }

    @Test
    public void wrongInputListsEveryErrorAndInstallsNothing() throws Exception {
        // One invalid port and no app chosen: the run exits with 1, lists every error rather than
        // only the first, and creates neither the /etc directory nor the install tree.
        assertEquals(1, install("-realtime_port=80"));
        assertTrue(output, output.contains("You must select at least one app to install"));
        assertTrue(output, output.contains("-chron_ip is a required parameter"));
        assertTrue(output, output.contains("-chron_port is a required parameter"));
        assertTrue(output, output.contains("Value 80 for Option -realtime_port is invalid"));
        assertFalse(Files.exists(ETC));
        assertFalse(Files.exists(Paths.get("/tmp/jinstallation-it")));
    }

    @Test
    public void installsMultimediaRealtimeAndDatagridAsRunningServices() throws Exception {
        // Passing output as the message prints the installer log whenever the exit code differs.
        assertEquals(output, 0, install(with(BASE, "-multimedia_server=true", "-datagrid_node=true", "-realtime_node=true",
                "-realtime_ip=127.0.0.2", "-realtime_port=9182", "-realtime_reg_port=9192")));

        assertArrayEquals(Files.readAllBytes(ROOT.resolve("stubs/setup/java/java.properties")),
                Files.readAllBytes(INST_DIR.resolve("java/java.properties")));
        assertEquals(INST_DIR.toString(), read(ETC.resolve("path.txt")));
        // Each row holds the service name, the install subdirectory, and the subdirectory under
        // ETC that keeps its path.txt; only the realtime node's two directory names differ.
        for (String[] app : new String[][] { { "ChronicallMultimedia", "multimedia", "multimedia" },
                { "ChronicallDataGridNode", "data grid node", "data grid node" }, { "ChronicallRealtimeNode", "realtime node", "realtimeHelper" } }) {
            Path dir = INST_DIR.resolve(app[1]);
            Path bin = dir.resolve("bin");
            assertTrue(Files.isExecutable(bin.resolve(app[0])));
            assertTrue(Files.exists(bin.resolve("app/bootstrap-loader.jar")));
            assertTrue(read(bin.resolve(app[0] + "Start.sh")).contains("export Service_Name=\"" + app[0] + "\""));
            assertTrue(Files.isExecutable(bin.resolve(app[0] + "Stop.sh")));
            assertTrue(Files.isExecutable(bin.resolve(app[0] + "Restart.sh")));
            assertTrue(Files.isExecutable(bin.resolve("uninstall.sh")));
            String cfg = read(bin.resolve("app/" + app[0] + ".cfg"));
            // The path comes from the install directory, and the document base is built from
            // -chron_ip and -chron_port, each on its own line.
            assertTrue(cfg, cfg.contains("-Dpath=" + dir + "\n-Ddocumentbase=http://127.0.0.1:9080/\n"));
            assertEquals(dir.toString(), read(ETC.resolve(app[2]).resolve("path.txt")));
            // The app directories may contain spaces, such as "data grid node", so the init.d
            // script must call the start script with each space escaped by a backslash.
            assertTrue(read(Paths.get("/etc/init.d", app[0])).contains(bin.toString().replace(" ", "\\ ") + "/" + app[0] + "Start.sh"));
            // Runlevels 1 to 5 each get an S98 link that points at the init.d script.
            for (int level = 1; level <= 5; level++) {
                assertEquals(Paths.get("/etc/init.d", app[0]), Files.readSymbolicLink(Paths.get("/etc/rc" + level + ".d/S98" + app[0])));
            }
            assertTrue(isRunning(bin.resolve(app[0] + "Pid")));
        }
        assertTrue(Files.exists(INST_DIR.resolve("multimedia/ChronicallMultimedia.ico")));
        assertTrue(Files.exists(INST_DIR.resolve("data grid node/ChronicallDataGrid.ico")));
        String node = read(INST_DIR.resolve("realtime node/node.properties"));
        assertTrue(node, node.contains("localHostName=127.0.0.2") && node.contains("localRealtimePort=9182")
                && node.contains("localRegistrationPort=9192"));
        // The systemd unit is checked only when the installer reported systemd, so the test also
        // passes on systems that use init.d alone.
        if (output.contains("This system uses systemd")) {
            assertTrue(read(Paths.get("/usr/lib/systemd/system/ChronicallMultimedia.service"))
                    .contains("ExecStart=/etc/init.d/ChronicallMultimedia start"));
        }
        // Only the chosen apps may appear: no recording library directory and no desktop service
        // script in the log.
        assertFalse(Files.exists(INST_DIR.resolve("recording library")));
        assertFalse(output, output.contains("/etc/init.d/ChronicallDesktop"));
    }

    @Test
    public void installsTheRecordingLibraryWithItsCaptureLibrary() throws Exception {
        assertEquals(output, 0, install(with(BASE, "-recording_library=true", "-rec_sys_id=7")));

        Path dir = INST_DIR.resolve("recording library");
        String settings = read(dir.resolve("settings.txt"));
        // settings.txt uses CRLF line ends; the server, port and system id lines must follow one
        // another in that order.
        assertTrue(settings, settings.contains("RECORDING_LIBRARY_DIRECTORY=" + dir + "\r\n"));
        assertTrue(settings, settings.contains("CHRONICALL_SERVER_ADDRESS=127.0.0.1\r\nCHRONICALL_SERVER_PORT=9080\r\nVOICE_MAIL_SYSTEM_ID=7\r\n"));
        // The stub jar is copied under a new name, and the 64-bit Debian build of the native
        // library goes to /usr/lib, which needs a Debian-based test machine.
        assertArrayEquals(Files.readAllBytes(ROOT.resolve("stubs/lib/jpcap-0.7-linux.jar")), Files.readAllBytes(dir.resolve("lib/jpcap.jar")));
        assertArrayEquals(Files.readAllBytes(ROOT.resolve("stubs/lib/libjpcap.so.deb64")), Files.readAllBytes(Paths.get("/usr/lib/libjpcap.so")));
        assertTrue(output.contains("Detected Debian/Ubuntu based system."));
        // dpkg must report the capture package as installed once the installer has run.
        assertEquals(0, sh("dpkg -s libpcap0.8 > /dev/null"));
        assertTrue(isRunning(dir.resolve("bin/ChronicallRecordingLibraryPid")));
    }

    @Test
    public void recordingLibraryGetsItsJarWhenTheCaptureLibraryIsAlreadyThere() throws Exception {
        // A placeholder where the native library goes; the installer must keep it untouched yet
        // still copy the jar.
        Files.write(Paths.get("/usr/lib/libjpcap.so"), "installed".getBytes());

        assertEquals(output, 0, install(with(BASE, "-recording_library=true", "-rec_sys_id=2")));
        assertTrue(Files.exists(INST_DIR.resolve("recording library/lib/jpcap.jar")));
        assertEquals("installed", read(Paths.get("/usr/lib/libjpcap.so")));
    }

    @Test
    public void secondRunUpdatesTheInstalledPath() throws Exception {
        assertEquals(output, 0, install(with(BASE, "-multimedia_server=true")));
        Path pidFile = INST_DIR.resolve("multimedia/bin/ChronicallMultimediaPid");
        // The first process id is kept so the second run can be shown to stop it and start a new
        // one.
        String firstPid = read(pidFile);

        // Same Java version on both runs, so the embedded Java copy is skipped. The assertions
        // below show the install stays in INST_DIR and the other directory is never created.
        assertEquals(output, 0, install("-chron_ip=127.0.0.1", "-chron_port=9080", "-inst_dir=/tmp/jinstallation-it/other", "-multimedia_server=true"));
        assertTrue(output, output.contains("Checking java versions. Installed: 1.8.0-stub Installer: 1.8.0-stub"));
        assertTrue(output, output.contains("Skipped Task: com.lanveto.bootstrap.installation.common.tasks.CopyEmbeddedJavaFilesTask"));
        assertFalse(isRunning(firstPid));
        assertFalse(Files.exists(Paths.get("/tmp/jinstallation-it/other")));
        // A new id in the same pid file proves a restart rather than the old process surviving.
        assertNotEquals(firstPid, read(pidFile));
        assertTrue(isRunning(pidFile));
    }

    @Test
    public void uninstallScriptRemovesTheService() throws Exception {
        assertEquals(output, 0, install(with(BASE, "-multimedia_server=true")));
        Path bin = INST_DIR.resolve("multimedia/bin");
        // Read before uninstalling, because the pid file is removed together with the directory.
        String pid = read(bin.resolve("ChronicallMultimediaPid"));

        assertEquals(0, sh("'" + bin.resolve("uninstall.sh") + "'"));
        assertFalse(Files.exists(INST_DIR.resolve("multimedia")));
        assertFalse(Files.exists(Paths.get("/etc/init.d/ChronicallMultimedia")));
        // Without NOFOLLOW_LINKS the check would follow the link to the deleted script and report
        // false even if a dangling link remained.
        assertFalse(Files.exists(Paths.get("/etc/rc3.d/S98ChronicallMultimedia"), java.nio.file.LinkOption.NOFOLLOW_LINKS));
        assertFalse(Files.exists(Paths.get("/usr/lib/systemd/system/ChronicallMultimedia.service")));
        assertFalse(Files.exists(ETC.resolve("multimedia/path.txt")));
        assertFalse(isRunning(pid));
    }

    @Test
    public void failingTaskRollsTheInstallationBack() throws Exception {
        // A directory where the init.d script goes makes the service setup fail.
        Files.createDirectories(Paths.get("/etc/init.d/ChronicallMultimedia"));

        // The rollback must remove the bin directory copied before the service task failed, and
        // leave no runlevel link.
        assertEquals(output, 1, install(with(BASE, "-multimedia_server=true")));
        assertTrue(output, output.contains("Task com.lanveto.bootstrap.installation.linux.tasks.InstallAppServiceTask failed"));
        assertFalse(Files.exists(INST_DIR.resolve("multimedia/bin")));
        assertFalse(Files.exists(Paths.get("/etc/rc3.d/S98ChronicallMultimedia"), java.nio.file.LinkOption.NOFOLLOW_LINKS));
    }

    @Test
    public void binFileThatCannotBeCopiedFailsTheInstallation() throws Exception {
        // A directory where the launcher goes cannot be replaced by it; with no console to ask,
        // the installation aborts.
        Files.createDirectories(INST_DIR.resolve("multimedia/bin/ChronicallMultimedia/keep"));

        assertEquals(output, 1, install(with(BASE, "-multimedia_server=true")));
        assertTrue(output, output.contains("Failed to copy bin directory."));
        // The copy fails before the service setup runs, so no init.d script is written.
        assertFalse(Files.exists(Paths.get("/etc/init.d/ChronicallMultimedia")));
    }

    @Test
    public void refusesToUninstall() throws Exception {
        // install.type=uninstall is refused with an extraction error and exit code 1.
        assertEquals(1, install(with(BASE, "-multimedia_server=true", "install.type=uninstall")));
        assertTrue(output, output.contains("[ERROR-Extraction Error]"));
        assertTrue(output, output.contains("This isn't supposed to be used as the uninstaller"));
    }

    private int install(String... options) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(ROOT.resolve("install.sh").toString()));
        command.addAll(Arrays.asList(options));
        command.add("redirect.output=false");
        // stderr is merged and the output is read to its end before waitFor, so a child that fills
        // its pipe cannot block.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        output = new String(readAll(process), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    private static int sh(String script) throws Exception {
        // The output is read only to drain the pipe; the caller gets the exit code alone.
        Process process = new ProcessBuilder("bash", "-c", script).redirectErrorStream(true).start();
        readAll(process);
        return process.waitFor();
    }

    private static byte[] readAll(Process process) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream and otherwise at least one byte, so the loop stops only
        // at the end.
        for (int n; (n = process.getInputStream().read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static boolean isRunning(Path pidFile) throws IOException {
        return isRunning(read(pidFile));
    }

    /**
     * A stopped launcher may linger as a zombie until it is reaped, which counts as not running.
     */
    private static boolean isRunning(String pid) throws IOException {
        Path stat = Paths.get("/proc", pid, "stat");
        // The command name in parentheses may contain spaces, so the greedy pattern removes
        // everything through the last ") ". For example, "1234 (sh) S 1 ..." becomes "S 1 ...",
        // and the first letter is the process state.
        return Files.exists(stat) && !read(stat).replaceFirst("^.*\\) ", "").startsWith("Z");
    }

    private static String read(Path file) throws IOException {
        // Trimmed, so a trailing newline in a path.txt or pid file does not affect comparisons.
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
    }

    private static String[] with(String[] base, String... more) {
        // A new array is built, so BASE itself is never changed.
        List<String> all = new ArrayList<>(Arrays.asList(base));
        all.addAll(Arrays.asList(more));
        return all.toArray(new String[0]);
    }
}
