/*
 * Boots an installer or uninstaller from the command line: main either writes a timestamp file for
 * -writefile or builds the framework and calls install. The constructor redirects stdout and
 * stderr to log files, merges key=value arguments into a property map, picks a silent or graphical
 * front end, loads the setup jar and instantiates each class it reports, keeping the installer
 * with the highest priority. It then creates the InstallationContext from the map, initializes the
 * installer and flattens the installer and its children into one ordered task list. install hands
 * that list, the shared FileSystem and the mode flags to the front end, so it depends on a
 * constructor that completed.
 */
package com.lanveto.jinstallation;

import com.lanveto.jinstallation.graphicalinstall.GraphicalInstall;
import com.lanveto.jinstallation.silentinstall.SilentInstall;
import com.lanveto.jinstallation.tasks.InitializeChildInstallerTask;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;
import com.lanveto.jinstallation.tools.linux.LinuxConsole;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class JInstallationFramework
{

    /**
     * Console streams captured before any redirection to log files; the silent front end is given
     * these rather than the log files.
     */
    private final PrintStream sysOut;
    private final PrintStream sysErr;
    
    /**
     * Merged launch properties: the positional jar and executable entries plus every key=value
     * argument; it is the input to createInstallationContext.
     */
    private final HashMap<String, String> map;
    /**
     * One FileSystem instance shared by the jar loader and by install.
     */
    private final FileSystem files = new FileSystem();
    private final boolean isUninstall;
    private final boolean isDebug;
    /**
     * Not final because it can only be computed inside the try block, once the context exists.
     */
    private boolean noUserActions;
    /**
     * Chosen by the silent.install key; it must exist before installers are instantiated because
     * each one gets it as its state change listener.
     */
    private AbstractInstaller systemInstaller;

    private JInstaller installer;

    /**
     * Ordered task list built at the end of construction.
     */
    private ArrayList<JInstallationTask> tasks;

    public boolean install()
    {
        return systemInstaller.install(tasks, installer, files, isUninstall, isDebug, noUserActions);
    }

    public JInstallationFramework(String[] args)
    {

        // Fewer than two arguments only prints usage; construction goes on, but the positional map
        // entries and the executable-name uninstall check are skipped.
        if (args.length < 2)
        {
            System.out.println("Expecting at least 2 args.\r\n");
            System.out.println("The first is the path to the current jar\r\n");
            System.out.println("The second is the currently running executable filename\r\n");
        }

        System.out.println("Starting Chronicall " + getInstallationTypeDescriptionFromArgs(args));
        System.out.flush();

        sysOut = System.out;
        sysErr = System.err;

        try
        {
            // Output goes to log files unless an argument such as redirect.output=false is given;
            // logpath=dir picks the folder, and with none the empty path resolves to the working
            // directory.
            boolean isRedirect = true;
            String path = "";
            for (String s : args)
            {
                // A logpath value containing a second '=' splits into three parts and is ignored.
                if (s.startsWith("redirect.output") && s.endsWith("false"))
                    isRedirect = false;
                else if (s.startsWith("logpath") && s.contains("=") && s.split("=").length == 2)
                    path = s.split("=")[1];
            }

            if (isRedirect)
            {
                Path logPath = Paths.get(path).toAbsolutePath().normalize();

                if (Files.notExists(logPath))
                    Files.createDirectories(logPath);
                
                // From here System.out and System.err write to stdout.log and stderr.log; a
                // failure is only printed and the console stays in use.
                System.setOut(new PrintStream(logPath.resolve("stdout.log").toFile()));
                System.setErr(new PrintStream(logPath.resolve("stderr.log").toFile()));
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        map = new HashMap<>();

        // Positional values go in first so that a later key=value argument such as
        // extracted.jar=path overrides them.
        if (args.length >= 2)
        {

            map.put("install.exe", args[1]);
            map.put("extracted.jar", args[0]);
        }
        for (int i = 0; i < args.length; i++)
        {
            System.out.println("param: " + args[i]);

            String s = args[i];

            // Only arguments with exactly one '=' and a non-empty value become entries; both
            // nodebug and nodebug= yield a single part and are skipped.
            String[] ar = s.split("=");

            if (ar.length == 2)
            {
                // The regex matches a double quote, so quotes around keys and values are stripped,
                // e.g. "a"="b" is stored as key a with value b.
                String key = ar[0].replaceAll("\\\"", "");
                String value = ar[1].replaceAll("\\\"", "");

                map.put(key, value);
            }
            else if (i > 1)
            {
                // The first two arguments are the jar path and executable name, which normally
                // lack '=', so they are not reported.
                System.err.println("Bad parameter: " + s);
            }
        }

        // Runs after the map is filled because isUninstaller also checks the uninstall and
        // install.type entries; an executable such as Setup-Uninstall.EXE matches
        // case-insensitively.
        isUninstall = isUninstaller(args.length >= 2 ? args[1] : null);

        // The flag is a map key, so it has to be passed as key=value, e.g. nodebug=true; a bare
        // nodebug argument leaves debugging on.
        if (map.containsKey("nodebug") || map.containsKey("-nodebug"))
        {
            isDebug = false;
        }
        else
        {
            isDebug = true;
        }

        boolean isSilentInstall = map.containsKey("silent.install");

        // silent.install likewise needs a value, e.g. silent.install=1, to be seen.
        systemInstaller = isSilentInstall ? new SilentInstall(sysOut, sysErr) : new GraphicalInstall();

        try
        {
            File f = null;
            // args[0] is tried first; if that file is missing the extracted.jar entry is used,
            // which differs only when an extracted.jar=path argument replaced it.
            if (args != null && args.length > 0 && args[0] != null)
            {
                f = new File(args[0]);
            }

            if ((f == null || !f.exists()) && map.containsKey("extracted.jar"))
            {
                f = new File(map.get("extracted.jar"));
            }

            if (f == null || !f.exists())
            {
                systemInstaller.showErrorMessage("The installation is corrupted. Please redownload.",
                        "Corrupt Installation");

                // Exits before the jar loader runs, so nothing is extracted.
                System.exit(1);
            }

            SetupJarLoader jarLoader = new SetupJarLoader(systemInstaller, f, files);
            // Loading runs synchronously only for silent installs.
            jarLoader.enableSynchronousExecution(isSilentInstall);
            jarLoader.execute();

            List<Class<?>> installerClasses = jarLoader.getInstallerClasses();

            // Starting below every finite priority lets any installer win the first comparison;
            // the test is strict, so among equal priorities the first class found wins, e.g.
            // priorities 0.0, 2.5, 2.5 select the first 2.5.
            double maxPriority = -Double.MAX_VALUE;
            installer = null;

            // Try to find an "Installer" class

            for (Class<?> clazz : installerClasses)
            {
                JInstaller in = instantiateInstaller(clazz);
                if (in != null)
                {
                    System.out.println("Considering Installer: " + in.getTitle(isUninstall) + " (priority: "
                            + in.getPriority() + ")");
                }
                if (in != null && in.getPriority() > maxPriority)
                {
                    maxPriority = in.getPriority();
                    
                    installer = in;
                }
            }

            System.out.println("Selected Installer: " + installer);
            System.out.flush();

            // Re-put after parsing so extracted.jar holds the canonical path of the jar actually
            // found and install.exe the executable argument, replacing any key=value values for
            // them.
            map.put("installer.classname", installer.getClass().getCanonicalName());
            if (args.length >= 2)
                map.put("install.exe", args[1]);
            map.put("extracted.jar", f.getCanonicalPath());

            // The mode is set before createInstallationContext and initialization so the installer
            // already knows it there.
            installer.setUninstall(isUninstall);
            
            InstallationContext context = installer.createInstallationContext(map);
            
            // The front end gets the context before initialization and before the task lists are
            // built.
            systemInstaller.setInstallationContext(context);

            noUserActions = installer.canRunWithoutUserActions(context);

            System.out.println("Installer: " + installer.getClass().getCanonicalName());
            System.out.println("Just created context: " + context);

            // Either initializer may throw MissingPrerequisiteException, which lands in the catch
            // below, shows an error and exits.
            if (isUninstall)
                installer.initializeUninstaller(context);
            else
                installer.initializeInstaller(context);

            tasks = (isUninstall) ? createUninstallationTasks(installer) : createInstallationTasks(installer);
        } catch (Exception e)
        {
            e.printStackTrace();
            // The stack trace is turned into text so the error shown carries the full trace
            // alongside the message and cause.
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement ste : e.getStackTrace())
            {
                sb.append(ste.toString());
                sb.append("\r\n");
            }

            systemInstaller.showErrorMessage(
                    "Error extracting installation files: " + e.getMessage() + "\r\n" + e.getCause() + "\r\n"
                            + sb.toString(),
                    "Extraction Error");

            System.exit(1);
        }
    }

    private boolean isUninstaller(String executableFilename)
    {
        // && binds tighter than ||, so a null executableFilename still lets the map keys mark an
        // uninstall.
        return executableFilename != null && executableFilename.toLowerCase().endsWith("uninstall.exe")
                || map.containsKey("uninstall") || "uninstall".equals(map.get("install.type"));
    }

    /**
     * Depth-first order: the installer's own tasks, then for each child an
     * InitializeChildInstallerTask followed by that child's whole list, then the final tasks; e.g.
     * tasks A, B, one child C with c1 and final F give A, B, init C, c1, F.
     */
    private ArrayList<JInstallationTask> createInstallationTasks(JInstaller installer)
    {
        ArrayList<JInstallationTask> taskList = new ArrayList<>();

        for (JInstallationTask t : installer.getInstallationTasks())
            taskList.add(t);

        JInstaller[] children = installer.getChildInstallations();
        if (children != null && children.length > 0)
        {
            for (JInstaller in : children)
            {
                taskList.add(new InitializeChildInstallerTask(in, true));
                taskList.addAll(createInstallationTasks(in));
            }
        }

        JInstallationTask[] finalTasks = installer.getFinalInstallationTasks();
        if (finalTasks != null)
        {
            for (JInstallationTask ft : finalTasks)
            {
                taskList.add(ft);
            }
        }

        return taskList;
    }

    /**
     * Order: extra pre-uninstall tasks, then each child's initialization task followed by the list
     * createInstallationTasks builds for it, then this installer's installation tasks reversed (A,
     * B, C gives C, B, A), then the final uninstall tasks.
     */
    private ArrayList<JInstallationTask> createUninstallationTasks(JInstaller installer)
    {
        ArrayList<JInstallationTask> taskList = new ArrayList<>();

        JInstallationTask[] extraTasks = installer.getExtraPreUninstallationTasks();
        if (extraTasks != null)
        {
            for (JInstallationTask t : extraTasks)
            {
                taskList.add(t);
            }
        }

        JInstaller[] children = installer.getChildInstallations();

        if (children != null && children.length > 0)
        {
            for (JInstaller in : children)
            {
                taskList.add(new InitializeChildInstallerTask(in, true));
                taskList.addAll(createInstallationTasks(in));
            }
        }

        JInstallationTask[] installationTasks = installer.getInstallationTasks();

        if (installationTasks != null)
        {
            // go in reverse
            for (int i = installationTasks.length - 1; i >= 0; i--)
            {
                taskList.add(installationTasks[i]);
            }
        }

        JInstallationTask[] finalTasks = installer.getFinalUninstallationTasks();
        if (finalTasks != null)
        {
            for (JInstallationTask t : finalTasks)
            {
                taskList.add(t);
            }
        }
        return taskList;
    }

    public static void main(String[] args)
    {
        // The system look and feel is applied before any Swing window appears; a failure keeps the
        // default.
        String laf = UIManager.getSystemLookAndFeelClassName();
        try
        {
            UIManager.setLookAndFeel(laf);
        } catch (Exception e)
        {
        }

        try
        {
            // With no arguments args[0] throws, and the Throwable handler below reports it as a
            // fatal error.
            if ("-writefile".equals(args[0]))
            {
                // In this mode the current date and time are written to the file named by args[1]
                // and main returns without installing.
                testJvm(args[1]);
            }
            else
            {

                JInstallationFramework framework = new JInstallationFramework(args);
                // Only the silent front end reports a failed installation here; the graphical one
                // returns true at once and finishes on its own thread.
                if (!framework.install())
                {
                    System.exit(1);
                }
            }
        } catch (Throwable t)
        {
            // On Linux, meaning any argument contains linux in any case, the message goes to the
            // console, otherwise to a dialog; errors while reporting are ignored so the stack
            // trace still prints.
            try
            {
                if (isLinux(args))
                {
                    LinuxConsole.writeLine("Fatal Error: " + t.getMessage());
                }
                else
                {
                    JOptionPane.showMessageDialog(null, "Fatal Error: " + t.getMessage(),
                                "Fatal Error", JOptionPane.ERROR_MESSAGE);
                }
            }
            catch (Exception e) 
            {
            }
            t.printStackTrace();
        }
    }
    private static boolean isLinux(String... args)
    {
        if (args == null)
            return false;
        
        for (String arg : args)
            if (arg.toLowerCase().contains("linux"))
                return true;
        
        return false;
    }

    private static void testJvm(String filename) throws IOException
    {
        // FileWriter overwrites any existing file of that name.
        FileWriter fw = new FileWriter(filename);
        fw.write(new Date(System.currentTimeMillis()).toString());
        fw.flush();
        fw.close();
    }

    /**
     * A candidate needs a public constructor taking one boolean; false is passed so the instance
     * is a top-level installer. Any Throwable, including a ClassCastException when the class is
     * not a JInstaller, is logged and yields null, which the selection loop skips.
     */
    private JInstaller instantiateInstaller(Class<?> testClass)
    {
        try
        {
            Constructor<?> ct = testClass.getConstructor(boolean.class);

            JInstaller in = (JInstaller) ct.newInstance(false);
            in.setStateChangeListener(this.systemInstaller);

            System.out.println("Found an installer: " + in.getClass().getCanonicalName());
            return in;
        }
        catch (Throwable e)
        {

            System.err.println("Failed to instantiate the Installer: " + testClass.getCanonicalName());
            e.printStackTrace();
            return null;
        }
        

    }


    /**
     * Builds a framework around the given installer class instead of classes found in a setup jar.
     */
    public static JInstallationFramework newTestFramework(Class<? extends JInstaller> installerClass, String... args)
    {
        return new JInstallationFramework(installerClass, args);
    }


    /**
     * Unlike the main constructor, this one never redirects output, always installs with debugging
     * on and only prints exceptions, so tasks can stay null afterwards.
     */
    private JInstallationFramework(Class<? extends JInstaller> installerClass, String... args)
    {
        System.out.println("Starting Chronicall Installation in test mode...");
        System.out.flush();

        sysOut = System.out;
        sysErr = System.err;

        isDebug = true;
        isUninstall = false;
        map = new HashMap<>();

        for (int i = 0; i < args.length; i++)
        {
            System.out.println("param: " + args[i]);

            String s = args[i];

            String[] ar = s.split("=");

            if (ar.length == 2)
            {
                String key = ar[0].replaceAll("\\\"", "");
                String value = ar[1].replaceAll("\\\"", "");

                map.put(key, value);
            }
            else if (i > 1)
            {
                System.err.println("Bad parameter: " + s);
            }
        }

        systemInstaller = map.containsKey("silent.install") ? new SilentInstall(sysOut, sysErr) : new GraphicalInstall();

        try
        {

            // The installer is created before the loader runs; the loader gets no jar file, runs
            // asynchronously, and its class list is discarded.
            installer = instantiateInstaller(installerClass);
            
            SetupJarLoader jarLoader = new SetupJarLoader(systemInstaller, null, files);
            jarLoader.enableSynchronousExecution(false);
            jarLoader.execute();
            
      
            jarLoader.getInstallerClasses();

            System.out.println("Done with the jar loading");

            System.out.println("Selected Installer: " + installer);
            System.out.flush();

            map.put("installer.classname", installer.getClass().getCanonicalName());
            // Fixed names fill the entries the main constructor takes from its positional
            // arguments.
            map.put("install.exe", "install.exe");
            map.put("extracted.jar", "extracted.jar");

            InstallationContext context = installer.createInstallationContext(map);
            systemInstaller.setInstallationContext(context);

            noUserActions = installer.canRunWithoutUserActions(context);

            System.out.println("Installer: " + installer.getClass().getCanonicalName());
            System.out.println("Just created context: " + context);


            installer.initializeInstaller(context);

            tasks = createInstallationTasks(installer);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    /**
     * Looks only at install.type arguments: update gives Update..., uninstall gives
     * Uninstallation..., and anything else, including an uninstall detected from the executable
     * name, falls through to Installation....
     */
    private String getInstallationTypeDescriptionFromArgs(String[] args)
    {
        for (String arg : args)
        {
            if (arg.startsWith("install.type") && arg.contains("="))
            {
                String[] installTypeArgs = arg.split("=");
                
                // Takes the last part, so install.type= with no value yields install.type itself
                // and matches no case.
                String installType = installTypeArgs[installTypeArgs.length - 1];
                switch(installType)
                {
                case "update":
                    return "Update...";
                case "uninstall":
                    return "Uninstallation...";
                }
            }
        }
        
        return "Installation...";
    }
}
