/*
 * Runs the Swing wizard end to end by finding and clicking buttons with the TestSupport helpers
 * while an ExitTrap catches each System.exit, so every test can await the exit status instead of
 * ending the JVM. Fixture installers reuse those of JInstallationFrameworkTest, adding a blank
 * pane, a pane whose validation throws, or a flag that lets the run proceed without the user. The
 * tests cover installing and uninstalling the example installer, cancelling, rolling back after a
 * failing task or a failing page, loading a setup jar for uninstalling, and showing a single pane
 * alone.
 */
package com.lanveto.jinstallation.graphicalinstall;

import static com.lanveto.jinstallation.TestSupport.LOG;
import static com.lanveto.jinstallation.TestSupport.await;
import static com.lanveto.jinstallation.TestSupport.click;
import static com.lanveto.jinstallation.TestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.JInstallationFramework;
import com.lanveto.jinstallation.JInstallationFrameworkTest;
import com.lanveto.jinstallation.TestSupport;
import com.lanveto.jinstallation.TestSupport.ExitTrap;

import example.ExampleInstaller;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GraphicalInstallTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set anew before each test; awaitExit returns the status passed to System.exit.
     */
    private ExitTrap exits;

    /** A pane with nothing on it. */
    public static class BlankPane extends AbstractInstallationPane {
        private static final long serialVersionUID = 1L;

        public BlankPane(StateChangeListener listener) {
            super(listener);
        }

        /**
         * Never skipped, both buttons enabled and validation always passing, so only the wizard's
         * own logic decides what happens.
         */
        public boolean shouldSkip(InstallationContext context) { return false; }
        public boolean isBackEnabled(InstallationContext context) { return true; }
        public boolean isNextEnabled(InstallationContext context) { return true; }
        public void loadValues(InstallationContext context) { }
        public void saveValues(InstallationContext context) { }
        public boolean validate(InstallationContext context) { return true; }
    }

    /** The failing installer of JInstallationFrameworkTest, run without the user. */
    public static class UnattendedFailingInstaller extends JInstallationFrameworkTest.FailingInstaller {
        public UnattendedFailingInstaller(boolean isChildInstaller) {
            super(isChildInstaller);
        }

        /**
         * Returning true lets the failing tasks run at once, with no pages to click through before
         * the error.
         */
        @Override
        public boolean canRunWithoutUserActions(InstallationContext context) {
            return true;
        }
    }

    /** The parent of JInstallationFrameworkTest with a pane before uninstalling. */
    public static class UninstallWizard extends JInstallationFrameworkTest.Parent {
        public UninstallWizard(boolean isChildInstaller) {
            super(isChildInstaller);
        }

        @Override
        public AbstractInstallationPane[] getPreUninstallationPanes() {
            // The pane makes the uninstall wizard stop on a page, so the test can click Next
            // before Uninstall.
            return new AbstractInstallationPane[] { new BlankPane(getStateChangeListener()) };
        }
    }

    /** The parent of JInstallationFrameworkTest, run without the user: a broken uninstall would run its tasks. */
    public static class UnattendedParent extends JInstallationFrameworkTest.Parent {
        public UnattendedParent(boolean isChildInstaller) {
            super(isChildInstaller);
        }

        @Override
        public boolean canRunWithoutUserActions(InstallationContext context) {
            return true;
        }
    }

    /** The failing installer of JInstallationFrameworkTest, behind a pane that cannot be validated. */
    public static class BrokenPaneInstaller extends JInstallationFrameworkTest.FailingInstaller {
        public BrokenPaneInstaller(boolean isChildInstaller) {
            super(isChildInstaller);
        }

        @Override
        public AbstractInstallationPane[] getPreInstallationPanes() {
            return new AbstractInstallationPane[] { new BlankPane(getStateChangeListener()) {
                private static final long serialVersionUID = 1L;

                // Validation throws when Next is pressed, before any installation task has run.
                @Override
                public boolean validate(InstallationContext context) {
                    throw new IllegalStateException("broken pane");
                }
            } };
        }
    }

    @Before
    public void trapExits() {
        // The log is cleared and the trap installed before the framework gets a chance to call
        // System.exit.
        LOG.clear();
        exits = ExitTrap.install();
    }

    @After
    public void closeWindows() throws Exception {
        // Removing the trap restores normal exits; windows left open would otherwise be found by
        // the next test's searches.
        System.setSecurityManager(null);
        TestSupport.disposeWindows();
    }

    @Test
    public void wizardRunsTheExampleFromPaneToCompletion() throws Exception {
        File folder = temp.newFolder("example");
        // Without silent.install the wizard opens, and install returns while it waits for the
        // user.
        JInstallationFramework.newTestFramework(ExampleInstaller.class).install();

        JTextField field = await("folder field", () -> find(JTextField.class, f -> true));
        SwingUtilities.invokeAndWait(() -> field.setText(folder.getPath()));
        click("Next >");
        // Only awaited, not clicked, to confirm the page changed before going back.
        await("confirm page", () -> find(javax.swing.JButton.class, b -> "Install".equals(b.getText())));
        click("< Back");
        // Back must show the very same text field instance, not a new one.
        assertSame(field, await("folder field again", () -> find(JTextField.class, f -> true)));
        click("Next >");
        click("Install");

        await("completion", () -> find(JDialog.class, d -> "Installation Complete".equals(d.getTitle())));
        JProgressBar bar = find(JProgressBar.class, b -> true);
        // At completion the progress bar stands at its maximum.
        assertEquals(bar.getMaximum(), bar.getValue());
        // The bar's container must be as wide as its own parent.
        assertEquals("the grid fills the width", bar.getParent().getParent().getWidth(), bar.getParent().getWidth());
        assertTrue(new File(folder, "hello.txt").exists());
        click("OK");
        // OK after a successful install exits with status 0.
        assertEquals(0, exits.awaitExit());
    }

    @Test
    public void cancelAsksBeforeExiting() throws Exception {
        JInstallationFramework.newTestFramework(ExampleInstaller.class).install();

        // The first Cancel is declined with No, so the wizard must stay open for the second, which
        // Yes confirms; the expected exit status then is 2.
        click("Cancel");
        click("No");
        click("Cancel");
        click("Yes");
        assertEquals(2, exits.awaitExit());
    }

    @Test
    public void failedTaskOffersRollbackToTheFirstTask() throws Exception {
        JInstallationFramework.newTestFramework(UnattendedFailingInstaller.class).install();

        // The unattended installer runs its tasks at once, and B's failure raises the error
        // dialog.
        await("error dialog", () -> find(JDialog.class, d -> "Error Installing".equals(d.getTitle())));
        click("Rollback");
        assertEquals(0, exits.awaitExit());
        // Rollback undoes B and then A; C never ran.
        assertEquals(Arrays.asList("init UnattendedFailingInstaller", "A", "B", "-B", "-A"), LOG);
    }

    @Test
    public void pageErrorBeforeInstallingRollsBackNoTask() throws Exception {
        JInstallationFramework.newTestFramework(BrokenPaneInstaller.class).install();

        click("Next >");
        await("error dialog", () -> find(JDialog.class, d -> "Error Installing".equals(d.getTitle())));
        click("Rollback");
        // Rollback here gives no exit to await, so the test waits briefly and drains the event
        // queue before checking that nothing beyond the init was logged.
        Thread.sleep(200);
        SwingUtilities.invokeAndWait(() -> {
        });
        assertEquals(Arrays.asList("init BrokenPaneInstaller"), LOG);
    }

    @Test
    public void unattendedUninstallRunsTheUninstallList() throws Exception {
        File jar = TestSupport.jarOf(temp.newFile("setup.jar"), UnattendedParent.class);
        // No silent.install here; the installer's flag alone lets the uninstall run to its exit
        // without clicks.
        new JInstallationFramework(new String[] { jar.getPath(), "setup/uninstall.exe", "redirect.output=false" }).install();

        assertEquals(0, exits.awaitExit());
        // Same order as the silent uninstall in JInstallationFrameworkTest.
        assertEquals(Arrays.asList("init uninstall UnattendedParent", "-X", "-C1", "-CF", "-P2", "-P1", "-FU"), LOG);
    }

    @Test
    public void uninstallLoadsTheSetupJarBehindADialogThenRunsTheUninstallList() throws Exception {
        File jar = TestSupport.jarOf(temp.newFile("setup.jar"), UninstallWizard.class);
        AtomicBoolean loadingShown = new AtomicBoolean();
        // Spins until a Loading dialog shows; as a daemon it cannot keep the JVM alive if none
        // ever does.
        Thread watcher = new Thread(() -> {
            while (!loadingShown.get()) {
                loadingShown.set(find(JDialog.class, d -> "Loading".equals(d.getTitle())) != null);
            }
        });
        watcher.setDaemon(true);
        watcher.start();

        JInstallationFramework framework = new JInstallationFramework(new String[] { jar.getPath(), "setup/uninstall.exe", "redirect.output=false" });
        // The dialog must have shown while the constructor loaded the jar.
        assertTrue(loadingShown.get());
        // It must close again once loading ends.
        await("loading dialog closed", () -> find(JDialog.class, d -> "Loading".equals(d.getTitle())) == null ? true : null);

        framework.install();
        // Next leaves the blank pre-uninstall pane; Uninstall then runs the tasks.
        click("Next >");
        click("Uninstall");
        await("completion", () -> find(JDialog.class, d -> "Uninstallation Complete".equals(d.getTitle())));
        click("OK");
        assertEquals(0, exits.awaitExit());
        assertEquals(Arrays.asList("init uninstall UninstallWizard", "-X", "-C1", "-CF", "-P2", "-P1", "-FU"), LOG);
    }

    @Test
    public void wizardUninstallsTheExampleFromTheChosenFolder() throws Exception {
        File folder = temp.newFolder("example");
        File hello = new File(folder, "hello.txt");
        // An existing file in the chosen folder lets the test see that uninstalling removes it.
        assertTrue(hello.createNewFile());
        File jar = TestSupport.jarOf(temp.newFile("setup.jar"), ExampleInstaller.class);
        new JInstallationFramework(new String[] { jar.getPath(), "setup/uninstall.exe", "redirect.output=false" }).install();

        JTextField field = await("folder field", () -> find(JTextField.class, f -> true));
        SwingUtilities.invokeAndWait(() -> field.setText(folder.getPath()));
        click("Next >");
        click("Uninstall");
        await("completion", () -> find(JDialog.class, d -> "Uninstallation Complete".equals(d.getTitle())));
        // Checked before OK, while the completion dialog is still up.
        assertFalse(hello.exists());
        click("OK");
        assertEquals(0, exits.awaitExit());
    }

    @Test
    public void launchInstallationPaneShowsOnePane() throws Exception {
        // No listener is given; the pane is shown on its own.
        BlankPane pane = new BlankPane(null);
        GraphicalInstall.launchInstallationPane(pane, TestSupport.context(false));

        JFrame frame = await("frame", () -> find(JFrame.class, f -> "Test Installer Pane".equals(f.getTitle())));
        assertTrue(SwingUtilities.isDescendingFrom(pane, frame));
        // A pane launched alone gets no wizard buttons, so no Next button is showing.
        assertNull(find(javax.swing.JButton.class, b -> "Next >".equals(b.getText())));
    }
}
