/*
 * Checks, through the JInstallationFramework entry points, the order in which installer hooks run.
 * Fixture installers built from logging Step tasks record into the shared TestSupport.LOG, and
 * each test compares that list with an expected sequence. The cases cover the -writefile option, a
 * silent install with a child installer, an uninstall started from a setup jar with an
 * uninstall.exe path, and a silent install whose middle task throws.
 */
package com.lanveto.jinstallation;

import static com.lanveto.jinstallation.TestSupport.LOG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanveto.jinstallation.TestSupport.Step;
import com.lanveto.jinstallation.TestSupport.TestInstaller;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JInstallationFrameworkTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Own tasks P1 and P2, one child, a final task; an extra and a final task for uninstalling. */
    public static class Parent extends TestInstaller {
        public Parent(boolean isChildInstaller) {
            super(isChildInstaller);
        }

        @Override
        public JInstallationTask[] getInstallationTasks() {
            return new JInstallationTask[] { new Step(this, "P1", false), new Step(this, "P2", false) };
        }

        @Override
        public JInstaller[] getChildInstallations() {
            // The child is built with true, marking it as a child installer; the expected log
            // shows its init and both its task lists between the parent's own tasks and its final
            // task.
            return new JInstaller[] { new Child(true) };
        }

        @Override
        public JInstallationTask[] getFinalInstallationTasks() {
            return new JInstallationTask[] { new Step(this, "F", false) };
        }

        @Override
        public JInstallationTask[] getExtraPreUninstallationTasks() {
            return new JInstallationTask[] { new Step(this, "X", false) };
        }

        @Override
        public JInstallationTask[] getFinalUninstallationTasks() {
            return new JInstallationTask[] { new Step(this, "FU", false) };
        }
    }

    public static class Child extends TestInstaller {
        public Child(boolean isChildInstaller) {
            super(isChildInstaller);
        }

        @Override
        public JInstallationTask[] getInstallationTasks() {
            return new JInstallationTask[] { new Step(this, "C1", false) };
        }

        @Override
        public JInstallationTask[] getFinalInstallationTasks() {
            return new JInstallationTask[] { new Step(this, "CF", false) };
        }
    }

    public static class FailingInstaller extends TestInstaller {
        public FailingInstaller(boolean isChildInstaller) {
            super(isChildInstaller);
        }

        @Override
        public JInstallationTask[] getInstallationTasks() {
            // Only B throws; C follows it so the expected log can show that no task after a
            // failure runs.
            return new JInstallationTask[] { new Step(this, "A", false), new Step(this, "B", true), new Step(this, "C", false) };
        }
    }

    @Before
    public void clearLog() {
        // LOG is static and shared by every test class, so it is emptied before each test to hold
        // only that test's entries.
        LOG.clear();
    }

    @Test
    public void writefileWritesTheDate() throws Exception {
        File file = temp.newFile();
        JInstallationFramework.main(new String[] { "-writefile", file.getPath() });
        String written = new String(Files.readAllBytes(file.toPath()));
        // Only the tail is checked: the written text must end with a space and the current year,
        // as read from the default Calendar.
        assertTrue(written, written.endsWith(" " + Calendar.getInstance().get(Calendar.YEAR)));
    }

    @Test
    public void childInstallerTasksRunBetweenOwnAndFinalTasks() {
        assertTrue(JInstallationFramework.newTestFramework(Parent.class, "silent.install=true").install());
        assertEquals(Arrays.asList("init Parent", "P1", "P2", "init Child", "C1", "CF", "F"), LOG);
    }

    @Test
    public void uninstallRunsExtraChildReversedOwnThenFinalTasks() throws Exception {
        File jar = TestSupport.jarOf(temp.newFile("setup.jar"), Parent.class);
        // The arguments are the setup jar, an uninstall.exe path and key=value properties; with
        // that path the run is expected to uninstall instead of install.
        JInstallationFramework framework = new JInstallationFramework(
                new String[] { jar.getPath(), "setup/uninstall.exe", "silent.install=true", "redirect.output=false" });
        assertTrue(framework.install());
        // Expected order: the extra task X, the child's tasks in their own order, the parent's own
        // tasks reversed, then FU; each is undone through rollback, hence the minus signs, and the
        // parent's final task F is not rolled back.
        assertEquals(Arrays.asList("init uninstall Parent", "-X", "-C1", "-CF", "-P2", "-P1", "-FU"), LOG);
    }

    @Test
    public void failedSilentTaskRollsBackToTheFirst() {
        assertFalse(JInstallationFramework.newTestFramework(FailingInstaller.class, "silent.install=true").install());
        // B is rolled back as well as A, newest first, while C never runs.
        assertEquals(Arrays.asList("init FailingInstaller", "A", "B", "-B", "-A"), LOG);
    }
}
