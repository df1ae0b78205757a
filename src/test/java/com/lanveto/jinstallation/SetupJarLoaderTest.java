/*
 * Checks that SetupJarLoader, given a setup jar, picks out the installer classes and records every
 * jar entry in the FileSystem, printing its progress through a SilentInstall front end whose
 * standard output is captured in memory. A null jar must leave both the class list and the file
 * system empty and print nothing.
 */
package com.lanveto.jinstallation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanveto.bootstrap.installation.linux.BootstrappedAppLinuxInstaller;
import com.lanveto.jinstallation.silentinstall.SilentInstall;
import com.lanveto.jinstallation.tools.filesystem.FileNode;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetupJarLoaderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Auto-flush on the PrintStream puts each printed line into console at once.
     */
    private final SilentInstall frontEnd = new SilentInstall(new PrintStream(console, true), System.err);
    private final FileSystem files = new FileSystem();

    @Test
    public void findsTheConcreteInstallersAndListsEveryEntry() throws Exception {
        SetupJarLoader loader = new SetupJarLoader(frontEnd,
                TestSupport.jarOf(temp.newFile("setup.jar"), JInstaller.class, BootstrappedAppLinuxInstaller.class, LoadingTick.class), files);
        // Synchronous execution lets the assertions below read results that execute has already
        // finished.
        loader.enableSynchronousExecution(true);
        loader.execute();

        // Of the three classes written to the jar, only BootstrappedAppLinuxInstaller is expected
        // back.
        assertEquals(Collections.singletonList(BootstrappedAppLinuxInstaller.class), loader.getInstallerClasses());
        List<FileNode> metaInf = files.getFileNodeList("META-INF");
        assertEquals(1, metaInf.size());
        // The META-INF/ entry is stored without its trailing slash and marked as a directory.
        assertEquals("META-INF", metaInf.get(0).getPath());
        assertTrue(metaInf.get(0).isDirectory());
        assertEquals(3, files.getFileNodeList("com/lanveto").size());
        // Line separators are normalised so the expected text holds on any platform.
        assertEquals("Loading....\n", console.toString().replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void noJarLoadsNothing() throws Exception {
        SetupJarLoader loader = new SetupJarLoader(frontEnd, null, files);
        loader.execute();

        assertTrue(loader.getInstallerClasses().isEmpty());
        assertTrue(files.getFileNodeList("").isEmpty());
        assertEquals("", console.toString());
    }
}
