/*
 * Checks that JavaVmArgs is parsed from a setenv script and from a launch config, then merged,
 * adjusted and written back, and checks the option handling in JavaOptionsBuilder and
 * ServiceTools. The launch config text comes from BootstrapAppConfig and is shared by the tests
 * that parse, rewrite and re-read it. One test starts a second JVM running this class's main to
 * check the rewrite's encoding.
 */
package com.lanveto.jinstallation.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanveto.bootstrap.installation.common.AppType;
import com.lanveto.bootstrap.installation.common.tools.BootstrapAppConfig;
import com.lanveto.bootstrap.installation.common.tools.JavaOptionsBuilder;
import com.lanveto.bootstrap.installation.common.tools.ServiceTools;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JvmOptionsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final String appCfg = new BootstrapAppConfig().createConfigFileAsString(AppType.MULTIMEDIA_SERVER, Paths.get("/opt/apps"),
            Paths.get("/opt/apps/multimedia"), "http://127.0.0.1:9080/", false);

    @Test
    public void readsJavaOptsFromSetEnv() {
        JavaVmArgs args = EmbeddedChronicallVmArgParser
                .fromSetEnvString("#!/bin/sh\n\nexport CATALINA_PID=\"x\"\nexport JAVA_OPTS=\"-Xmx512m -Dfoo=1 -server\"\nexport B=\"-Dno\"\n")
                .getJavaVmArgs();
        // Only the JAVA_OPTS export is read: the -Xmx value leads the argument list, the other
        // options go to nonHeapMemoryArgs, and the -Dno from another variable is left out.
        assertEquals(Arrays.asList("-Xmx512m"), args.getArgs().subList(0, 1));
        assertEquals(new HashSet<>(Arrays.asList("-Dfoo=1", "-server")), args.nonHeapMemoryArgs);
    }

    @Test
    public void readsOnlyTheJvmOptionsSectionOfALaunchConfig() {
        // -Dafter=1 is appended after the config's last section and is absent from the expected
        // set, so only lines inside the JVM options section count.
        JavaVmArgs args = EmbeddedChronicallVmArgParser.fromAppCfgString(appCfg + "-Dafter=1\n").getJavaVmArgs();
        assertEquals(Integer.valueOf(1024), args.maxHeapMemoryInMb.get());
        assertEquals(new HashSet<>(Arrays.asList("-Dapp=multimedia-server", "-Dpath=/opt/apps/multimedia", "-Ddocumentbase=http://127.0.0.1:9080/",
                "-XX:+HeapDumpOnOutOfMemoryError", "-XX:-UseParNewGC", "-XX:-UseConcMarkSweepGC", "-XX:+UseG1GC", "-XX:+UseStringDeduplication")),
                args.nonHeapMemoryArgs);
    }

    @Test
    public void mergedAndAdjustedArgsReplaceTheLaunchConfigsOptions() throws Exception {
        Path cfg = temp.newFile("ChronicallMultimedia.cfg").toPath();
        Files.write(cfg, appCfg.getBytes());
        JavaVmArgs installed = EmbeddedChronicallVmArgParser.fromAppCfgPath(cfg).getJavaVmArgs();
        // The extra list mixes the colon form "-Xms:2048m", a padded option, a null and an empty
        // string; the colon form is read as a 2048 MB minimum.
        JavaVmArgs merged = JavaVmArgs.combine(installed, JavaVmArgs.create().withArgs(Arrays.asList("-Xms:2048m", " -Dextra=1 ", null, "")));
        assertEquals(Integer.valueOf(2048), merged.minHeapMemoryInMb.get());

        // With requirements 512, 1024 and 8192 the file is expected to get -Xms512m and -Xmx7936m
        // and to lose -Xmx1g.
        merged.adjustMemoryToRequirements(512, 1024, 8192);
        merged.writeToExistingAppCfgFile(cfg);

        String written = new String(Files.readAllBytes(cfg));
        // The Application section ahead of the options must come through unchanged, and the padded
        // option is written trimmed.
        assertTrue(written, written.startsWith("[Application]\napp.runtime=/opt/apps/java\n"));
        assertTrue(written, written.contains("[JVMOptions]\n-Xms512m\n-Xmx7936m\n"));
        assertTrue(written, written.contains("-Dextra=1\n") && written.contains("-Dapp=multimedia-server\n") && !written.contains("-Xmx1g"));
        assertTrue(written, written.endsWith("\n\n[JVMUserOptions]\n\n[ArgOptions]\n\n"));
    }

    /** Rewrites the launch config given as the argument, for the test below. */
    public static void main(String[] args) throws Exception {
        // Entry point for the child JVM started below; it writes a JavaVmArgs holding -Xmx2048m
        // into the config named by args[0].
        JavaVmArgs.create().withArgs(Arrays.asList("-Xmx2048m")).writeToExistingAppCfgFile(Paths.get(args[0]));
    }

    @Test
    public void rewrittenLaunchConfigStaysUtf8WhateverThePlatformCharset() throws Exception {
        Path cfg = temp.newFile("ChronicallMultimedia.cfg").toPath();
        Files.write(cfg, appCfg.replace("app.runtime=/opt/apps/java", "app.runtime=/opt/émile/java").getBytes(StandardCharsets.UTF_8));
        // The child's default charset is ISO-8859-1, so a rewrite that used the platform charset
        // would alter the é in app.runtime; inheritIO sends the child's output to this test's
        // console.
        Process rewrite = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=ISO-8859-1",
                "-cp", System.getProperty("java.class.path"), JvmOptionsTest.class.getName(), cfg.toString()).inheritIO().start();
        assertEquals(0, rewrite.waitFor());

        String written = new String(Files.readAllBytes(cfg), StandardCharsets.UTF_8);
        assertTrue(written, written.contains("-Xmx2048m\n") && written.contains("app.runtime=/opt/émile/java\n"));
    }

    @Test
    public void optionsBuilderKeepsTheFirstOfEachOption() {
        JavaOptionsBuilder builder = new JavaOptionsBuilder();
        builder.addOptions(null);
        // null is ignored and only the first of each option survives: -Dx=1 over -Dx=2, -Xmx1g
        // over -Xmx2g, -Xms1g over -Xms2g, one -server; the blank entry is dropped.
        builder.addOptions(Arrays.asList("-Dx=1", "-Xmx1g", "-Dx=2", "-Xmx2g", " ", "-Da=b c", "-server", "-server", "-Xms1g", "-Xms2g"));
        assertEquals(Arrays.asList("-Dx=1", "-Xmx1g", "-Da=b c", "-server", "-Xms1g"), builder.getOptions());
        // The first option follows "--JvmOptions" and each later one "++JvmOptions", and the
        // option containing a space is quoted.
        assertEquals(Arrays.asList("--JvmOptions", "-Dx=1", "++JvmOptions", "-Xmx1g", "++JvmOptions", "\"-Da=b c\"", "++JvmOptions", "-server",
                "++JvmOptions", "-Xms1g"), builder.toProcrunCommandList());
    }

    @Test
    public void procrunParametersAreRead() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("JvmMs", "512");
        parameters.put("JvmMx", "0x400");
        // In Java source "\\0" is a backslash and a zero, the separator here; the trailing one
        // yields no empty option.
        parameters.put("Options", "-Xrs\\0-Dx=1\\0");
        assertEquals(512, ServiceTools.getJmsFromProcrunParameters(parameters));
        // The hex JvmMx 0x400 reads as 1024, and a missing value gives -1.
        assertEquals(1024, ServiceTools.getJmxFromProcrunParameters(parameters));
        assertEquals(Arrays.asList("-Xrs", "-Dx=1"), ServiceTools.getJavaOptionsFromProcrunParameters(parameters));
        assertEquals(-1, ServiceTools.getJmxFromProcrunParameters(Collections.emptyMap()));
    }
}
