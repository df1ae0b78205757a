/*
 * Checks the order in which the ServiceTools path lookup picks an install path. With nothing under
 * its /etc directory it returns the given default. A matching entry in the settings file wins over
 * that default. The path file wins over both, but only when it names a directory that exists. The
 * cleanup runs both before and after each test, so a leftover directory from a failed run cannot
 * change the first assertion.
 */
package com.lanveto.bootstrap.installation.common.tools;

import static org.junit.Assert.assertEquals;

import com.lanveto.jinstallation.tools.filesystem.Directory;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writes the installer's files under /etc/chronicall, as the installer does, and removes them.
 */
public class ServiceToolsLinuxPathTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    @After
    public void removeEtcChronicall() {
        Directory.delete(ServiceTools.ETC_CHRONICALL_PATH);
    }

    @Test
    public void pathFileThenSettingsFileThenDefault() throws Exception {
        assertEquals("/default", ServiceTools.getLinuxChronicallPath("/default"));

        Files.createDirectories(ServiceTools.ETC_CHRONICALL_PATH);
        // Only the setting with the looked-up key counts. The setting with another key and the one
        // with no value must not stop the search.
        Files.write(ServiceTools.ETC_CHRONICALL_PATH.resolve(ServiceTools.SETTINGS_FILE_NAME),
                ("<settings><setting key=\"other\" value=\"/x\"/><setting key=\"broken\"/>"
                        + "<setting key=\"chronicall.path\" value=\"/from/settings\"/></settings>").getBytes());
        assertEquals("/from/settings", ServiceTools.getLinuxChronicallPath("/default"));

        // This path file names a directory that does not exist, so it is passed over and the
        // settings value still wins.
        Files.write(ServiceTools.ETC_CHRONICALL_PATH.resolve(ServiceTools.PATH_FILE_NAME), "/no/such/dir\n".getBytes());
        assertEquals("/from/settings", ServiceTools.getLinuxChronicallPath("/default"));

        // The temporary folder exists and is written with no newline, so the path file now decides
        // the result.
        Files.write(ServiceTools.ETC_CHRONICALL_PATH.resolve(ServiceTools.PATH_FILE_NAME), temp.getRoot().getPath().getBytes());
        assertEquals(temp.getRoot().getPath(), ServiceTools.getLinuxChronicallPath("/default"));
    }
}
