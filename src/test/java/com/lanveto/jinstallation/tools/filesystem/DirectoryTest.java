/*
 * Checks two Directory operations on real files: deleting a tree that holds a symbolic link, and
 * copying a tree named by a path relative to the working directory.
 */
package com.lanveto.jinstallation.tools.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void deleteRemovesALinkButNotWhatItPointsTo() throws Exception {
        File outside = temp.newFolder("outside");
        File kept = new File(outside, "kept.txt");
        assertTrue(kept.createNewFile());
        File bin = temp.newFolder("app", "bin");
        Files.createSymbolicLink(bin.toPath().resolve("shared"), outside.toPath());

        // Deleting app must remove the link app/bin/shared without following it, so kept.txt in
        // the linked folder survives.
        assertTrue(Directory.delete(bin.getParentFile()));
        assertFalse(bin.getParentFile().exists());
        assertTrue(kept.exists());
    }

    @Test
    public void copyWithFilesTakesARelativeSource() throws Exception {
        File source = temp.newFolder("java", "lib");
        Files.write(new File(source, "rt.jar").toPath(), new byte[] { 1, 2 });
        // The path is relative to the working directory, so the copy resolves it from there.
        Path relative = Paths.get("").toAbsolutePath().relativize(source.getParentFile().toPath());

        assertTrue(Directory.copyWithFiles(relative, temp.getRoot().toPath().resolve("copy")));
        // The contents of java land directly under copy, and lib/rt.jar keeps its bytes.
        assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(temp.getRoot().toPath().resolve("copy/lib/rt.jar")));
    }
}
