/*
 * A minimal installer: one pane asks for a target folder and one task writes hello.txt into it.
 * The pane's saveValues stores the typed folder in the ExampleContext made by
 * createInstallationContext. The task reads the folder back through getChronicallPath, so without
 * a save it uses the default /tmp/example. The same pane also comes before uninstalling. The other
 * optional hooks return null or do nothing, and main starts everything through
 * JInstallationFramework.newTestFramework.
 */
package example;

import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationFramework;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.JInstaller;
import com.lanveto.jinstallation.components.SuggestionTextField;
import com.lanveto.jinstallation.components.VerticalLayout;
import com.lanveto.jinstallation.components.WrappingLabel;
import com.lanveto.jinstallation.graphicalinstall.AbstractInstallationPane;
import com.lanveto.jinstallation.graphicalinstall.StateChangeListener;
import com.lanveto.jinstallation.graphicalinstall.StatusUpdateListener;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JComponent;

/** Asks for a folder, then writes hello.txt into it. */
public class ExampleInstaller extends JInstaller {

    public static class ExampleContext extends InstallationContext {
        /**
         * Default target folder, replaced by whatever the pane saves.
         */
        String folder = "/tmp/example";

        /**
         * Fixed answers to the context's platform and mode questions; getChronicallPath hands the
         * chosen folder to the task.
         */
        public boolean isWindows() { return false; }
        public String getChronicallPath() { return folder; }
        public boolean isUpdater() { return false; }
        public boolean isOpex() { return false; }
    }

    static class FolderPane extends AbstractInstallationPane {
        private final SuggestionTextField folder = new SuggestionTextField("/tmp/example", 20);

        FolderPane(StateChangeListener listener) {
            super(listener);
            setLayout(new VerticalLayout(10, 3, 0));
            add(new WrappingLabel("Choose the folder to install into."));
            // Three candidate folders are loaded into the field next to the typed default.
            folder.loadData(Arrays.asList("/tmp/example", "/opt/example", "/srv/example"));
            add(folder);
        }

        /**
         * The cast holds because createInstallationContext always returns an ExampleContext.
         */
        public void saveValues(InstallationContext context) { ((ExampleContext) context).folder = folder.getText(); }
        /**
         * A blank or whitespace-only folder fails validation.
         */
        public boolean validate(InstallationContext context) { return !folder.getText().trim().isEmpty(); }
        public void loadValues(InstallationContext context) { }
        public boolean shouldSkip(InstallationContext context) { return false; }
        /**
         * Back is always disabled and Next always enabled on this pane.
         */
        public boolean isBackEnabled(InstallationContext context) { return false; }
        public boolean isNextEnabled(InstallationContext context) { return true; }
    }

    static class WriteFileTask extends JInstallationTask {
        WriteFileTask(JInstaller installer) { super(installer); }

        public void execute(InstallationContext context, FileSystem fs, StatusUpdateListener listener)
                throws InstallationTaskFailedException {
            // Progress goes from 0 to 1, matching getMaxProgressValue.
            listener.updateStatus(0, "Writing hello.txt...");
            try {
                File folder = new File(context.getChronicallPath());
                // If the folder cannot be created, Files.write below throws, and that becomes the
                // task failure.
                folder.mkdirs();
                Files.write(new File(folder, "hello.txt").toPath(), "Hello".getBytes());
            } catch (Exception e) {
                // Any exception is wrapped so the framework sees a failure of this task.
                throw new InstallationTaskFailedException(this, e);
            }
            listener.updateStatus(1, "Wrote hello.txt");
        }

        public void rollback(InstallationContext context, StatusUpdateListener listener, boolean isUninstall) {
            // Removes only hello.txt, whatever isUninstall is; the folder that execute created
            // remains.
            new File(context.getChronicallPath(), "hello.txt").delete();
        }

        public int getMaxProgressValue(InstallationContext context) { return 1; }
        public boolean shouldSkip(InstallationContext context) { return false; }
    }

    public ExampleInstaller(boolean isChildInstaller) { super(isChildInstaller); }

    public InstallationContext createInstallationContext(Map<String, String> properties) { return new ExampleContext(); }
    public AbstractInstallationPane[] getPreInstallationPanes() {
        // Each call builds a new pane wired to the installer's state listener.
        return new AbstractInstallationPane[] { new FolderPane(getStateChangeListener()) };
    }
    public JInstallationTask[] getInstallationTasks() { return new JInstallationTask[] { new WriteFileTask(this) }; }
    public String getTitle(boolean isUninstall) { return "Example Setup"; }

    public JComponent getInstallationBanner(boolean isUninstall) { return null; }
    public AbstractInstallationPane[] getPostInstallationPanes() { return null; }
    public AbstractInstallationPane[] getPreUninstallationPanes() {
        return new AbstractInstallationPane[] { new FolderPane(getStateChangeListener()) };
    }
    public AbstractInstallationPane[] getPostUninstallationPanes() { return null; }
    public JInstallationTask[] getExtraPreUninstallationTasks() { return null; }
    public JInstaller[] getChildInstallations() { return null; }
    public JInstallationTask[] getFinalInstallationTasks() { return null; }
    public JInstallationTask[] getFinalUninstallationTasks() { return null; }
    public void initializeInstaller(InstallationContext context) { }
    public void initializeUninstaller(InstallationContext context) { }

    public static void main(String[] args) {
        // The command-line arguments go to the test framework, which then runs the install.
        JInstallationFramework.newTestFramework(ExampleInstaller.class, args).install();
    }
}
