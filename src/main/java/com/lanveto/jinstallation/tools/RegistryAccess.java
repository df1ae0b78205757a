package com.lanveto.jinstallation.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Class that provides access to reading/writing values from the Windows Registry through reg.exe.
 *
 */
public class RegistryAccess {

    /**
     * Type names passed to reg add /t.
     */
    public static final String REG_SZ = "REG_SZ";

    public static final String REG_DWORD = "REG_DWORD";

    public static final String REG_MULTI_SZ = "REG_MULTI_SZ";

    public static final String REG_EXPAND_SZ = "REG_EXPAND_SZ";

    public static final String REG_BINARY = "REG_BINARY";

    /**
     * In 32-bit architectures, it's up to the running process to determine in which node the key will be written to HKLM.
     */
    private static final String CHRONICALL_KEY = "HKLM\\SOFTWARE\\Xima Software\\Chronicall";

    /**
     * In 64-bit architectures, any 32-bit process will have any HKLM writes from within that process be rerouted to the
     * \Wow6432Node key.
     */
    private static final String CHRONICALL_KEY_WOW6432NODE = "HKLM\\SOFTWARE\\Wow6432Node\\Xima Software\\Chronicall";

    /**
     * Gets Chron's registry key and its recognized values. The key may be redirected to the Wow6432Node based on the
     * architecture and binary.
     * 
     * @return a map of the registry key (minus the key itself).
     */
    public static Map<String, String> queryChronicallRegistry() {
        // Tries the default view, then the Wow6432Node path, then the explicit 64-bit and 32-bit
        // views. A key whose values all fail to parse counts the same as a missing key.
        Map<String, String> results = query(CHRONICALL_KEY);
        if (!results.isEmpty()) {
            return results;
        }

        results = query(CHRONICALL_KEY_WOW6432NODE);
        if (!results.isEmpty()) {
            return results;
        }

        /**
         * Now we've failed, but the key could still exist in either key. Attempt explicit 32 and 64 bit queries into
         * the key that was provided.
         */
        results = query64(CHRONICALL_KEY);
        if (!results.isEmpty()) {
            return results;
        }

        results = query32(CHRONICALL_KEY);
        if (!results.isEmpty()) {
            return results;
        }

        return Collections.emptyMap();
    }

    /**
     * Removes the Chronicall registry key from the root node and the Wow6432Node.
     *
     */
    public static void removeChronicallRegistry() {
        // Both locations are attempted, and each failure is only logged.
        removeKey(CHRONICALL_KEY);
        removeKey(CHRONICALL_KEY_WOW6432NODE);
    }

    /**
     * Gets all values for a key.
     * 
     * @param key
     *            the key to query.
     * @return a Map&lt;String, String&gt; of keys/values.
     */
    public static Map<String, String> query(String key) {
        try {
            // Any failure to start or wait for reg is printed and returns an empty map.
            return runRegQueryCommand("reg", "query", key);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return Collections.emptyMap();
    }

    /**
     * Queries a key in the 32-bit registry view.
     * 
     * @param key
     *            the key to query in the 32-bit view.
     * @return a Map&lt;String, String&gt; of keys/values.
     */
    private static Map<String, String> query32(String key) {
        try {
            return runRegQueryCommand("reg", "query", key, "/reg:32");
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return Collections.emptyMap();
    }

    /**
     * Queries a key in the 64-bit registry view.
     * 
     * @param key
     *            the key to query in the 64-bit view.
     * @return a Map&lt;String, String&gt; of keys/values.
     */
    private static Map<String, String> query64(String key) {
        try {
            return runRegQueryCommand("reg", "query", key, "/reg:64");
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return Collections.emptyMap();
    }

    public static void update(String key, String name, String type, String value) {
        try {
            // /f overwrites without prompting. The exit code is only logged, so callers get no
            // success signal.
            runCommand("reg", "add", key, "/v", name, "/t", type, "/d", value, "/f");
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void addKey(String key) {
        try {
            runCommand("reg", "add", key, "/f");
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the output from reading the registry with the following format from reg.exe.
     *
     * <pre>
     * HKEY_LOCAL_MACHINE\SOFTWARE\XIMA Software\Immarc\Reporter
     *     Installed Path       REG_SZ    C:\Program Files\Immarc\Reporter
     *     License              REG_DWORD 0xffd
     *     Version              REG_SZ    3.1.0
     * </pre>
     *
     * Only indented lines split into exactly three parts (name, type, value) are kept.
     *
     * @param lines
     *            the output lines of the reg query command.
     * @return a Map&lt;String, String&gt; of keys/values.
     */
    protected static Map<String, String> parseRegQueryOutput(Stream<String> lines) {
        // Only lines indented by four spaces count. Fields are split on tabs if any are present,
        // otherwise on runs of exactly four spaces. An empty REG_SZ value or one containing four
        // spaces leaves a count other than three and is dropped. A repeated name keeps the last
        // value.
        final Map<String, String> map = new HashMap<>();
        lines
                .peek(System.out::println)
                .filter(line -> line.startsWith("    "))
                .forEach(line -> {
                    String[] part;
                    if (line.contains("\t")) {
                        part = line.trim().split("\t");
                    } else {
                        part = line.trim().split("    ");
                    }
                    if (part.length == 3) {
                        final String key = part[0];
                        final String value = part[2];
                        map.put(key, value);
                    }
                });
        return map;
    }

    /**
     * Deletes a key from the registry.
     * 
     * @param key
     *            the key to remove all values from.
     */
    public static void removeKey(String key) {
        try {
            runCommand("reg", "delete", key, "/f");
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static Process runCommand(String... command) throws IOException, InterruptedException {
        final ProcessBuilder processBuilder = new ProcessBuilder(command);
        // Output is inherited, not piped, so the child never waits on an unread pipe while waitFor
        // blocks.
        processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);

        System.out.println("[REGISTRY_ACCESS] " + String.join(" ", processBuilder.command()));
        final Process process = processBuilder.start();

        final int exitCode = process.waitFor();

        System.out.println("[REGISTRY_ACCESS] " + "exitCode=" + exitCode);
        return process;
    }

    private static Map<String, String> runRegQueryCommand(String... command) throws IOException, InterruptedException {
        final ProcessBuilder processBuilder = new ProcessBuilder(command);
        // Only stdout is parsed; stderr is inherited, so it never fills an unread pipe.
        processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);

        System.out.println("[REGISTRY_ACCESS] " + String.join(" ", processBuilder.command()));
        final Process process = processBuilder.start();

        // The output is parsed to its end before waiting, so a long listing cannot fill the pipe
        // while waitFor blocks.
        try (InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream()); BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            final Map<String, String> parsedResults = parseRegQueryOutput(bufferedReader.lines());
            final int exitCode = process.waitFor();
            System.out.println("[REGISTRY_ACCESS] " + "exitCode=" + exitCode);
            return parsedResults;
        }
    }
}
