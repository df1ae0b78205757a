/*
 * Checks that FileExtraction.copyFileFromStream closes both its input and its output when reading
 * fails partway. The input yields 11 bytes of 'x' and throws on the twelfth read. Afterwards the
 * test lists /proc/self/fd, which exists only on Linux, and fails if any open descriptor of this
 * JVM still links to the output file.
 */
package com.lanveto.jinstallation.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileExtractionTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void failedCopyClosesBothStreams() throws Exception {
        File out = new File(temp.getRoot(), "lib/jpcap.jar");
        boolean[] closed = { false };
        InputStream failing = new InputStream() {
            private int count;

            @Override
            public int read() throws IOException {
                if (count++ > 10) {
                    throw new IOException("read failed");
                }
                return 'x';
            }

            @Override
            public void close() {
                closed[0] = true;
            }
        };

        try {
            FileExtraction.copyFileFromStream(failing, out.getPath());
            fail();
        } catch (IOException expected) {
        }
        assertTrue(closed[0]);
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(descriptors.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(out.toPath());
                } catch (IOException gone) {
                    return false;
                }
            }));
        }
    }
}
