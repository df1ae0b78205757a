/*
 * Checks that parseRegQueryOutput keeps only indented lines holding a name, a type and a value,
 * split on runs of spaces or on tabs, with spaces allowed inside names and values. Blank, key and
 * unindented lines are skipped, the empty value is left out, and a repeated name keeps its last
 * value, so License ends as 0x1.
 */
package com.lanveto.jinstallation.tools;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;

public class RegistryAccessTest {

    @Test
    public void keepsIndentedNameTypeValueLines() {
        Map<String, String> values = RegistryAccess.parseRegQueryOutput(Stream.of(
                "",
                "HKEY_LOCAL_MACHINE\\SOFTWARE\\Example Software\\Example",
                "    Installed Path    REG_SZ    C:\\Program Files\\Example",
                "    License    REG_DWORD    0xffd",
                "    Empty    REG_SZ    ",
                "    Tabbed\tREG_SZ\tone two",
                "Unindented    REG_SZ    x",
                "    License    REG_DWORD    0x1"));

        Map<String, String> expected = new HashMap<>();
        expected.put("Installed Path", "C:\\Program Files\\Example");
        expected.put("License", "0x1");
        expected.put("Tabbed", "one two");
        assertEquals(expected, values);
    }
}
