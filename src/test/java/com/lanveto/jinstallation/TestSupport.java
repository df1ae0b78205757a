package com.lanveto.jinstallation;

import static org.junit.Assert.fail;

import com.lanveto.jinstallation.graphicalinstall.AbstractInstallationPane;
import com.lanveto.jinstallation.graphicalinstall.StatusUpdateListener;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Installers, tasks and Swing helpers shared by the tests.
 */
public final class TestSupport {

    /** What the fixture installers and tasks did, in order. */
    public static final List<String> LOG = new ArrayList<>();

    private TestSupport() {
    }

    /** A context with nothing installed, on Windows or elsewhere. */
    public static InstallationContext context(boolean isWindows) {
        return new InstallationContext() {
            @Override
            public boolean isWindows() {
                return isWindows;
            }

            @Override
            public String getChronicallPath() {
                return null;
            }

            @Override
            public boolean isUpdater() {
                return false;
            }

            @Override
            public boolean isOpex() {
                return false;
            }
        };
    }

    /** An installer that has nothing unless a subclass gives it. */
    public abstract static class TestInstaller extends JInstaller {
        public TestInstaller(boolean isChildInstaller) {
            super(isChildInstaller);
        }

        @Override
        public InstallationContext createInstallationContext(Map<String, String> properties) {
            return context(false);
        }

        @Override
        public JComponent getInstallationBanner(boolean isUninstall) {
            return null;
        }

        @Override
        public AbstractInstallationPane[] getPreInstallationPanes() {
            return null;
        }

        @Override
        public AbstractInstallationPane[] getPostInstallationPanes() {
            return null;
        }

        @Override
        public JInstallationTask[] getInstallationTasks() {
            return new JInstallationTask[0];
        }

        @Override
        public AbstractInstallationPane[] getPreUninstallationPanes() {
            return null;
        }

        @Override
        public AbstractInstallationPane[] getPostUninstallationPanes() {
            return null;
        }

        @Override
        public JInstallationTask[] getExtraPreUninstallationTasks() {
            return null;
        }

        @Override
        public String getTitle(boolean isUninstall) {
            return getClass().getSimpleName();
        }

        @Override
        public JInstaller[] getChildInstallations() {
            return null;
        }

        @Override
        public JInstallationTask[] getFinalInstallationTasks() {
            return null;
        }

        @Override
        public JInstallationTask[] getFinalUninstallationTasks() {
            return null;
        }

        @Override
        public void initializeInstaller(InstallationContext context) throws MissingPrerequisiteException {
            LOG.add("init " + getTitle(false));
        }

        @Override
        public void initializeUninstaller(InstallationContext context) throws MissingPrerequisiteException {
            LOG.add("init uninstall " + getTitle(true));
        }
    }

    /** A task that logs its name when it runs and "-name" when it is rolled back. */
    public static class Step extends JInstallationTask {
        private final String name;
        private final boolean fails;

        public Step(JInstaller installer, String name, boolean fails) {
            super(installer);
            this.name = name;
            this.fails = fails;
        }

        @Override
        public void execute(InstallationContext context, FileSystem fs, StatusUpdateListener listener) throws InstallationTaskFailedException {
            LOG.add(name);
            listener.updateStatus(5, "Running " + name);
            if (fails) {
                throw new InstallationTaskFailedException(this, name + " failed");
            }
        }

        @Override
        public void rollback(InstallationContext context, StatusUpdateListener listener, boolean isUninstall) {
            LOG.add("-" + name);
        }

        @Override
        public int getMaxProgressValue(InstallationContext context) {
            return 5;
        }

        @Override
        public boolean shouldSkip(InstallationContext context) {
            return false;
        }
    }

    /** Writes a jar with a directory entry and the class files of the given classes. */
    public static File jarOf(File jar, Class<?>... classes) throws Exception {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("META-INF/"));
            out.closeEntry();
            for (Class<?> c : classes) {
                String name = c.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(name));
                try (InputStream in = c.getClassLoader().getResourceAsStream(name)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
        }
        return jar;
    }

    /** Polls for up to 20 seconds until the probe gives a value. */
    public static <T> T await(String what, Supplier<T> probe) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        for (T value = probe.get();; value = probe.get()) {
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits for a showing, enabled button with this text and has the event thread click it. */
    public static void click(String text) throws Exception {
        AbstractButton button = await("button " + text, () -> find(AbstractButton.class, b -> text.equals(b.getText()) && b.isEnabled()));
        // A window that has just opened still has its shown event to handle, and JOptionPane clears
        // its answer on that event: let it pass before clicking.
        Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> {
        });
        SwingUtilities.invokeLater(button::doClick);
        // Returns once the click has done its work, or once the modal dialog it opened is waiting.
        SwingUtilities.invokeAndWait(() -> {
        });
    }

    /** Clicks the buttons one after another from a thread of its own, while the caller waits on a dialog. */
    public static void answer(String... buttons) {
        new Thread(() -> {
            try {
                for (String button : buttons) {
                    click(button);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    /** The first showing component of this type that passes the test, in any window. */
    public static <T extends Component> T find(Class<T> type, java.util.function.Predicate<T> test) {
        for (Window window : Window.getWindows()) {
            T found = window.isShowing() ? find(window, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends Component> T find(Component c, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(c) && c.isShowing() && test.test(type.cast(c))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void disposeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    /** Catches System.exit, so the front end's exits can be awaited instead of ending the tests. */
    public static class ExitTrap extends SecurityManager {
        private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();

        public static ExitTrap install() {
            ExitTrap trap = new ExitTrap();
            System.setSecurityManager(trap);
            return trap;
        }

        @Override
        public void checkPermission(Permission perm) {
        }

        /**
         * The event thread is needed by the tests that follow, so there the exit only breaks off the
         * event being handled; any other thread stops here for good, as it would on a real exit.
         */
        @Override
        public void checkExit(int status) {
            statuses.add(status);
            while (!SwingUtilities.isEventDispatchThread()) {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    // keep waiting
                }
            }
            throw new SecurityException("System.exit(" + status + ")");
        }

        public int awaitExit() throws InterruptedException {
            Integer status = statuses.poll(20, TimeUnit.SECONDS);
            if (status == null) {
                fail("Timed out waiting for System.exit");
            }
            return status;
        }
    }
}
