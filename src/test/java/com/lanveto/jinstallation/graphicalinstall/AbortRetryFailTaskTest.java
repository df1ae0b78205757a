/*
 * Exercises AbortRetryFailTask with a body that fails on every attempt and counts the attempts: on
 * Linux the failure should become an InstallationTaskFailedException, and on Windows a dialog
 * should offer Retry and Fail.
 */
package com.lanveto.jinstallation.graphicalinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.TestSupport;
import com.lanveto.jinstallation.TestSupport.Step;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class AbortRetryFailTaskTest {

    /**
     * The Step has no installer; only its identity and its recorded error are used here.
     */
    private final JInstallationTask task = new Step(null, "task", false);
    private final AtomicInteger attempts = new AtomicInteger();
    private final AbortRetryFailTask failing = new AbortRetryFailTask() {
        @Override
        protected AbortRetryFailResult execute() {
            attempts.incrementAndGet();
            return new AbortRetryFailResult("Disk full", "Failed to copy");
        }
    };

    @After
    public void closeWindows() throws Exception {
        TestSupport.disposeWindows();
    }

    @Test
    public void linuxWithoutAConsoleAborts() {
        try {
            failing.tryTaskLinux(task);
            fail("An abort fails the task");
        } catch (InstallationTaskFailedException e) {
            // The exception carries the first text of the result and the task it was tried for.
            assertEquals("Disk full", e.getMessage());
            assertEquals(task, e.getTask());
        }
        assertEquals(1, attempts.get());
    }

    @Test
    public void windowsDialogRetriesThenFailsAndGoesOn() throws Exception {
        // The answers are clicked from another thread because the dialog blocks this one.
        TestSupport.answer("Retry", "Fail");

        failing.tryTaskOnProperPlatform(task, TestSupport.context(true));

        assertEquals(2, attempts.get());
        // Retry runs the body a second time; Fail stores the first text as the task's error and
        // returns without throwing.
        assertEquals("Disk full", task.getError());
    }
}
