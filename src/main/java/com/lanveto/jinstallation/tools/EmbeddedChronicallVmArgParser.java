/*
 * Collects JVM options, meaning tokens that start with "-", from either a shell setenv script or
 * an application cfg file, and hands them out as JavaVmArgs. Instances come only from the static
 * factories, which read a file or a string, split it into lines and feed those to the matching
 * line parser. An unreadable file, or a null or blank text, gives a parser with no options.
 * Options are kept in a HashSet, so duplicates collapse and their order is not kept.
 */
package com.lanveto.jinstallation.tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;

public class EmbeddedChronicallVmArgParser {

	private final Set<String> tomcatJavaVmArgs = new HashSet<>();

	public static EmbeddedChronicallVmArgParser fromSetEnvPath(Path setEnvPath) {
		try {
			return fromSetEnvString(new String(Files.readAllBytes(setEnvPath)));
		} catch (IOException e) {
			return EmbeddedChronicallVmArgParser.fromSetEnvString("");
		}
	}

	public static EmbeddedChronicallVmArgParser fromSetEnvString(String contentsOfSetEnvFile) {
		EmbeddedChronicallVmArgParser parser = new EmbeddedChronicallVmArgParser();

		if (contentsOfSetEnvFile == null || contentsOfSetEnvFile.trim().isEmpty()) {
			return parser;
		}

		Scanner lineScanner = new Scanner(contentsOfSetEnvFile);
		while (lineScanner.hasNextLine()) {
			parser.parseSetEnvLine(lineScanner.nextLine());
		}

		lineScanner.close();

		return parser;
	}

	public static EmbeddedChronicallVmArgParser fromAppCfgPath(Path appCfgPath) {
    	try {
    		return fromAppCfgString(new String(Files.readAllBytes(appCfgPath)));
		} catch (IOException e) {
    		return fromAppCfgString("");
		}
	}

	public static EmbeddedChronicallVmArgParser fromAppCfgString(String contentsOfAppCfgFile) {
		EmbeddedChronicallVmArgParser parser = new EmbeddedChronicallVmArgParser();

		if (contentsOfAppCfgFile == null || contentsOfAppCfgFile.trim().isEmpty()) {
			return parser;
		}

		List<String> appCfgLines = new LinkedList<>();

		Scanner lineScanner = new Scanner(contentsOfAppCfgFile);

		while (lineScanner.hasNextLine()) {
			appCfgLines.add(lineScanner.nextLine());
		}

		lineScanner.close();

		parser.parseAppCfgLines(appCfgLines);

		return parser;
	}

	private EmbeddedChronicallVmArgParser() {

	}

	public JavaVmArgs getJavaVmArgs() {
		return JavaVmArgs.create().withArgs(this.tomcatJavaVmArgs);
	}

	/**
	 * Only lines whose first word is "export" and whose second word starts with "java_opts=", both
	 * case-insensitive, are parsed. A blank line or a one-word line makes next() throw
	 * NoSuchElementException, which is caught, so the line is ignored.
	 */
	private void parseSetEnvLine(String argLine) {
		Scanner exportJavaOptsScanner = new Scanner(argLine);

		try {
			if (exportJavaOptsScanner.next().toLowerCase().equals("export")) {
				if (exportJavaOptsScanner.next().toLowerCase().startsWith("java_opts=")) {
					parseExportJavaOptsLine(argLine);
				}
			}
		} catch(NullPointerException | NoSuchElementException | IllegalStateException e) {
			// Do nothing
		} finally {
			exportJavaOptsScanner.close();
		}
	}

	private void parseExportJavaOptsLine(String lineStartingWithExportJavaOpts) {

		Deque<String> wordsInLine = new LinkedList<>();

		Scanner wordScanner = new Scanner(lineStartingWithExportJavaOpts);
		while (wordScanner.hasNext()) {
			wordsInLine.addLast(wordScanner.next());
		}

		wordScanner.close();

		boolean foundFirstQuote = false;
		boolean foundSecondQuote = false;

		// Stops at the second quote. Trace: export JAVA_OPTS="-Xmx512m -Dx=1" -Dy gives the tokens
		// JAVA_OPTS="-Xmx512m and -Dx=1". The first splits into JAVA_OPTS= and -Xmx512m, which is
		// pushed back and kept. The second yields -Dx=1 and ends the loop, so -Dy is never read.
		while (!wordsInLine.isEmpty() && !foundSecondQuote) {
			String word = wordsInLine.pollFirst();

			if (word.contains("\"")) {
				String[] beforeAndAfterQuote = word.split("\"");
				// a word consisting only of a quote splits into an empty array
				word = beforeAndAfterQuote.length > 0 ? beforeAndAfterQuote[0] : "";
				if (beforeAndAfterQuote.length >= 2) {
					wordsInLine.addFirst(beforeAndAfterQuote[1]);
				}
				if (!foundFirstQuote) {
					foundFirstQuote = true;
				} else {
					foundSecondQuote = true;
				}
			}
			if (word.startsWith("-")) {
				this.tomcatJavaVmArgs.add(word);
			}
		}
	}

	/**
	 * Keeps lines after the first one containing "[jvmoptions]", up to a header that
	 * lineIsNonJvmOptionsHeader accepts. Kept lines must start with "-" and be at least three
	 * characters long after trimming; for example, [JVMOptions], -Xmx1g, [ArgOptions], -Dz yields
	 * only -Xmx1g.
	 */
	private void parseAppCfgLines(List<String> appCfgLines) {
		boolean foundJavaVmArgsHeader = false;

		for (String cfgLine : appCfgLines) {

			String sanitizedCfgLine = cfgLine == null ? "" : cfgLine.trim();

			if (sanitizedCfgLine.isEmpty()) {
				continue;
			}

			if (!foundJavaVmArgsHeader && sanitizedCfgLine.toLowerCase().contains("[jvmoptions]")) {
				foundJavaVmArgsHeader = true;
				continue;
			}

			if (foundJavaVmArgsHeader && EmbeddedChronicallVmArgParser.lineIsNonJvmOptionsHeader(sanitizedCfgLine)) {
				break;
			}

			if (foundJavaVmArgsHeader && sanitizedCfgLine.startsWith("-") && sanitizedCfgLine.length() >= 3) {
				this.tomcatJavaVmArgs.add(sanitizedCfgLine);
			}
		}
	}

	/**
	 * A line containing "jvmoptions" never ends the section, so a repeated [JVMOptions] header is
	 * passed over. "[JVMUserOptions]" does end it, because "jvmuseroptions" does not contain
	 * "jvmoptions".
	 */
	public static boolean lineIsNonJvmOptionsHeader(String line) {
		String lowercaseLine = line.toLowerCase().trim();

		if (lowercaseLine.contains("jvmoptions")) {
			return false;
		} else {
			return lowercaseLine.contains("[") && lowercaseLine.contains("]") &&
					(lowercaseLine.contains("application") || lowercaseLine.contains("jvmuseroptions") || lowercaseLine.contains("argoptions"));
		}


	}
}
