/*
 * Runs real sh commands through Sheller. execute reports whether a command ended with an expected
 * code or printed an expected text. tryProcess runs a command and, on failure, asks the user
 * through a dialog whose answers TestSupport.answer queues, then retries or fails the given task.
 */
package com.lanveto.jinstallation.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.TestSupport;
import com.lanveto.jinstallation.TestSupport.Step;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShellerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final JInstallationTask task = new Step(null, "task", false);

    @After
    public void closeWindows() throws Exception {
        TestSupport.disposeWindows();
    }

    @Test
    public void executeMatchesTheExitCodeOrTheOutput() {
        assertTrue(Sheller.execute(new String[] { "sh", "-c", "exit 3" }, 3, "never printed"));
        // The exit code is 1, not 1060, but "1060" appears on stderr, so stderr output is matched
        // too.
        assertTrue(Sheller.execute(new String[] { "sh", "-c", "echo FAILED 1060 >&2; exit 1" }, 1060, "1060"));
        assertFalse(Sheller.execute(new String[] { "sh", "-c", "echo other; exit 1" }, 1060, "1060"));
        // A command that cannot start gives false rather than an exception.
        assertFalse(Sheller.execute(new String[] { "/no/such/command" }, 1060, "1060"));
    }

    @Test
    public void tryProcessSucceedsOnExitCodeZero() throws Exception {
        assertTrue(Sheller.tryProcess(new String[] { "sh", "-c", "exit 0" }, task));
    }

    @Test
    public void failedCommandIsRetriedUntilAborted() throws Exception {
        File runs = new File(temp.getRoot(), "runs");
        TestSupport.answer("Retry", "Abort");
        try {
            // Each run appends a line to the runs file: "Retry" runs the command a second time and
            // "Abort" then throws, so two lines are expected.
            Sheller.tryProcess(new String[] { "sh", "-c", "echo run >> '" + runs + "'; exit 4" }, task);
            fail("Abort fails the task");
        } catch (InstallationTaskFailedException e) {
            assertEquals(task, e.getTask());
            assertTrue(e.getMessage(), e.getMessage().endsWith("failed with response code 4"));
        }
        assertEquals(2, Files.readAllLines(runs.toPath()).size());
    }

    @Test
    public void commandThatCannotStartAsksToo() throws Exception {
        TestSupport.answer("Abort");
        try {
            Sheller.tryProcess(new String[] { "/no/such/command" }, task);
            fail("Abort fails the task");
        } catch (InstallationTaskFailedException e) {
            // A command that never starts has no exit code, so the failure reports
            // Integer.MIN_VALUE.
            assertTrue(e.getMessage(), e.getMessage().endsWith("failed with response code " + Integer.MIN_VALUE));
        }
    }
}
