/*
 * Tests the AppendJarToExe Ant task. Run through a build file, it must write the exe bytes
 * directly followed by the jar bytes. A source jar that does not exist must fail the build with
 * BuildException.
 */
package com.lanveto.jinstallation;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppendJarToExeTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void antBuildWritesTheExeFollowedByTheJarAndReplacesItOnRerun() throws Exception {
        File dir = temp.getRoot();
        // Tiny arbitrary contents make the concatenation easy to compare byte for byte.
        Files.write(new File(dir, "launcher.exe").toPath(), new byte[] { 'M', 'Z', 0, 1 });
        Files.write(new File(dir, "setup.jar").toPath(), new byte[] { 'P', 'K', 3, 4, 5 });
        File build = new File(dir, "build.xml");
        // The out directory does not exist beforehand, so the run must create it.
        Files.write(build.toPath(), ("<project default=\"exe\">\n"
                + "  <taskdef name=\"appendjartoexe\" classname=\"com.lanveto.jinstallation.AppendJarToExe\"/>\n"
                + "  <target name=\"exe\">\n"
                + "    <appendjartoexe sourceExe=\"${basedir}/launcher.exe\" sourceJar=\"${basedir}/setup.jar\" destExe=\"${basedir}/out/setup.exe\"/>\n"
                + "  </target>\n"
                + "</project>\n").getBytes());

        // A fresh Project runs the target twice; had the second run appended, the file would hold
        // both parts twice.
        for (int run = 0; run < 2; run++) {
            Project project = new Project();
            project.init();
            project.setBaseDir(dir);
            ProjectHelper.configureProject(project, build);
            project.executeTarget("exe");
        }

        // The 4 exe bytes followed by the 5 jar bytes give 9 bytes in all.
        assertArrayEquals(new byte[] { 'M', 'Z', 0, 1, 'P', 'K', 3, 4, 5 }, Files.readAllBytes(new File(dir, "out/setup.exe").toPath()));
    }

    @Test(expected = BuildException.class)
    public void missingJarFailsTheBuild() throws Exception {
        // The exe exists and only the jar is missing, so the failure can come only from the jar;
        // the task is called directly, with no Project.
        File exe = temp.newFile("launcher.exe");
        AppendJarToExe task = new AppendJarToExe();
        task.setSourceExe(exe.getPath());
        task.setSourceJar(new File(temp.getRoot(), "missing.jar").getPath());
        task.setDestExe(new File(temp.getRoot(), "setup.exe").getPath());
        task.execute();
    }
}
