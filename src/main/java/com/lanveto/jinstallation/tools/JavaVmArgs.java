package com.lanveto.jinstallation.tools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Builds the necessary JVM options for the Chronicall launcher.
 *
 *
 */
public class JavaVmArgs {

    /**
     * Empty means no -Xms or -Xmx is emitted.
     */
    public Optional<Integer> minHeapMemoryInMb = Optional.empty();
    public Optional<Integer> maxHeapMemoryInMb = Optional.empty();
    /**
     * A set, so duplicate arguments collapse and their output order is not defined.
     */
    public final Set<String> nonHeapMemoryArgs = new HashSet<>();

    public static JavaVmArgs create() {
        return new JavaVmArgs();
    }

    /**
     * Non-heap arguments from both are unioned. Heap values from replacingArgs override
     * initialArgs only where present.
     */
    public static JavaVmArgs combine(JavaVmArgs initialArgs, JavaVmArgs replacingArgs) {
        JavaVmArgs mergedArgs = JavaVmArgs.create()
                .withArgs(initialArgs.nonHeapMemoryArgs)
                .withArgs(replacingArgs.nonHeapMemoryArgs)
                .withHeapMemory(initialArgs.minHeapMemoryInMb, initialArgs.maxHeapMemoryInMb)
                .withHeapMemory(replacingArgs.minHeapMemoryInMb, replacingArgs.maxHeapMemoryInMb);
        return mergedArgs;
    }

    private JavaVmArgs() {
    }

    /**
     * Null entries are skipped, the rest are trimmed, and blank ones are dropped before parsing.
     */
    public JavaVmArgs withArgs(Collection<String> args) {
        if ((args == null) || args.isEmpty()) {
            return this;
        }
        args.stream()
                .filter(arg -> (arg != null))
                .map(arg -> arg.trim())
                .filter(arg -> !arg.isEmpty())
                .forEach(arg -> withArg(arg));
        return this;
    }

    public JavaVmArgs withArg(String nonEmptyArg) {
        // treat -Xmx: and -Xms: as synonymous with -Xmx and -Xms
        if (nonEmptyArg.startsWith("-Xms:") || nonEmptyArg.startsWith("-Xmx:")) {
            nonEmptyArg = nonEmptyArg.replaceFirst(":", "");
        }

        // A value must follow the 4-character prefix. "-Xms" alone, or a value that fails to parse
        // such as "-Xmx1t", is kept as a plain argument.
        if (nonEmptyArg.length() > 4) {
            if (nonEmptyArg.startsWith("-Xms")) {
                Optional<Integer> minHeapMemoryInMb = parseAsMemoryInMb(nonEmptyArg.substring(4));
                if (minHeapMemoryInMb.isPresent()) {
                    withMinHeapMemoryInMb(minHeapMemoryInMb.get());
                    return this;
                }
            } else if (nonEmptyArg.startsWith("-Xmx")) {
                Optional<Integer> maxHeapMemoryInMb = parseAsMemoryInMb(nonEmptyArg.substring(4));
                if (maxHeapMemoryInMb.isPresent()) {
                    withMaxHeapMemoryInMb(maxHeapMemoryInMb.get());
                    return this;
                }
            }
        }

        // just assume that any failure to parse the string as a memory arg represents an arg that will also be added and
        // assume it's legitimate
        nonHeapMemoryArgs.add(nonEmptyArg);
        return this;
    }

    /**
     * Converts to whole MB with integer division. "1073741824" gives 1024, "512k" gives 0, "512m"
     * gives 512 and "2g" gives 2048. An unknown suffix or a number beyond int range gives empty.
     */
    public Optional<Integer> parseAsMemoryInMb(String memoryString) {
        if ((memoryString == null) || memoryString.isEmpty()) {
            return Optional.empty();
        }
        try {
            String memoryLowercase = memoryString.toLowerCase();
            final char lastCharacter = memoryLowercase.charAt(memoryLowercase.length() - 1);

            if (Character.isDigit(lastCharacter)) {
                return Optional.of(Integer.parseInt(memoryLowercase) / (1024 * 1024));
            } else {
                // then get the numeric portion and apply appropriate multiplier based on last character
                int memoryNumeric = Integer.parseInt(memoryLowercase.substring(0, (memoryString.length() - 1)));
                if (lastCharacter == 'k') {
                    return Optional.of(memoryNumeric / 1024);
                } else if (lastCharacter == 'm') {
                    return Optional.of(memoryNumeric);
                } else if (lastCharacter == 'g') {
                    return Optional.of(memoryNumeric * 1024);
                }
            }
        } catch (NumberFormatException e) {
        }
        return Optional.empty();
    }

    public JavaVmArgs withMinHeapMemoryInMb(int memoryInMb) {
        this.minHeapMemoryInMb = Optional.of(memoryInMb);
        return this;
    }

    public JavaVmArgs withMaxHeapMemoryInMb(int memoryInMb) {
        this.maxHeapMemoryInMb = Optional.of(memoryInMb);
        return this;
    }

    public JavaVmArgs withHeapMemory(Optional<Integer> minHeapMemoryInMb, Optional<Integer> maxHeapMemoryInMb) {
        if (minHeapMemoryInMb.isPresent()) {
            this.minHeapMemoryInMb = minHeapMemoryInMb;
        }
        if (maxHeapMemoryInMb.isPresent()) {
            this.maxHeapMemoryInMb = maxHeapMemoryInMb;
        }
        return this;
    }

    /**
     * Swaps reversed bounds. Min 2048 with max 1024 is emitted as -Xms1024m -Xmx2048m.
     */
    private void checkAndFixMemoryBounds() {
        if (minHeapMemoryInMb.isPresent() && maxHeapMemoryInMb.isPresent()) {
            int minMemory = Math.min(minHeapMemoryInMb.get(), maxHeapMemoryInMb.get());
            int maxMemory = Math.max(minHeapMemoryInMb.get(), maxHeapMemoryInMb.get());
            minHeapMemoryInMb = Optional.of(minMemory);
            maxHeapMemoryInMb = Optional.of(maxMemory);
        }
    }

    /**
     * Min is always replaced, and max is raised to at least maxMemoryLowerBound. A max still below
     * total memory - 256 becomes max(min, total - 256). For example, min 512, bound 1024 and total
     * 8192 give max 7936.
     */
    public void adjustMemoryToRequirements(int minMemoryInMb, int maxMemoryLowerBound, int totalSystemMemoryInMb) {
        minHeapMemoryInMb = Optional.of(minMemoryInMb);
        if (!maxHeapMemoryInMb.isPresent()) {
            maxHeapMemoryInMb = Optional.of(maxMemoryLowerBound);
        }
        maxHeapMemoryInMb = Optional.of(Math.max(maxHeapMemoryInMb.get(), maxMemoryLowerBound));

        // raise max heap mem to (total mem - 256mb) if the current max value is below that
        if (maxHeapMemoryInMb.get() < totalSystemMemoryInMb - 256) {
            maxHeapMemoryInMb = Optional.of(Math.max(minMemoryInMb, (totalSystemMemoryInMb - 256)));
        }
    }

    /**
     * Normalises the stored bounds as a side effect. Heap arguments come first, then the others.
     */
    public List<String> getArgs() {
        checkAndFixMemoryBounds();
        List<String> args = new LinkedList<String>();
        if (minHeapMemoryInMb.isPresent()) {
            args.add("-Xms" + minHeapMemoryInMb.get() + "m");
        }
        if (maxHeapMemoryInMb.isPresent()) {
            args.add("-Xmx" + maxHeapMemoryInMb.get() + "m");
        }
        args.addAll(nonHeapMemoryArgs);
        return args;
    }

    /**
     * The separator follows every argument, including the last. With " ", "-Xms512m -Xmx1024m "
     * results, and a null separator joins the arguments directly.
     */
    public String getArgString(String argSeparator) {
        checkAndFixMemoryBounds();
        String separator = argSeparator == null ? "" : argSeparator;
        StringBuilder vmArgString = new StringBuilder();
        List<String> args = getArgs();
        args.stream().forEach(arg -> vmArgString.append(arg).append(separator));
        return vmArgString.toString();
    }

    /**
     * The whole file is rewritten, with every line ending in "\n" whatever the original line
     * endings were.
     */
    public void writeToExistingAppCfgFile(Path appCfgPath) throws IOException {
        List<String> cfgLinesFromFile = Files.readAllLines(appCfgPath);
        List<String> newCfgLines = mergeArgsWithCfgFile(cfgLinesFromFile);
        StringBuilder newCfgFileContents = new StringBuilder();
        newCfgLines.stream().forEach(cfgLine -> newCfgFileContents.append(cfgLine).append("\n"));
        // Written in UTF-8, the charset readAllLines read it in.
        Files.write(appCfgPath, newCfgFileContents.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The header is matched case-insensitively anywhere on a trimmed line. A file without it gets
     * no arguments. The old option lines are dropped and a blank line is inserted before the next
     * section header.
     */
    private List<String> mergeArgsWithCfgFile(List<String> cfgLinesFromFile) {
        boolean inJvmOptions = false;

        List<String> newCfgLines = new LinkedList<>();
        for (String cfgLine : cfgLinesFromFile) {
            if (inJvmOptions) {
                // the existing JVMOptions lines are skipped, since our own were already inserted
                if (EmbeddedChronicallVmArgParser.lineIsNonJvmOptionsHeader(cfgLine)) {
                    // then we left the JVMOptions section - resume copying lines from this header on
                    newCfgLines.add("");
                    newCfgLines.add(cfgLine);
                    inJvmOptions = false;
                }
            } else {
                // then copy all cfg file lines encountered outside the JVMOptions section
                newCfgLines.add(cfgLine);
                if (cfgLine.toLowerCase().trim().contains("[jvmoptions]")) {
                    // then we're entering the JVMOptions section and want to insert our own first
                    inJvmOptions = true;
                    newCfgLines.addAll(getArgs());
                }
            }
        }
        return newCfgLines;
    }
}
