/*
 * Runs an external command through ProcessBuilder, prints the command line to standard output and
 * optionally its output, and returns the combined stdout and stderr as one string. The shorter
 * overloads pass a null environment or turn logging on. setFileExecutable runs chmod +x through
 * executeCommand, then checks the file itself, because the command's exit status is never
 * returned.
 */
package com.lanveto.jinstallation.tools.linux;

import com.lanveto.jinstallation.InstallationTaskFailedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class LinuxCommand {
	public static String executeCommand(final String[] cmd) {
		return executeCommand(cmd, null, true);
	}

	public static String executeCommand(final String[] cmd, final boolean logResult) {
		return executeCommand(cmd, null, logResult);
	}

	public static String executeCommand(final String[] cmd, final Map<String, String> env) {
		return executeCommand(cmd, env, true);
	}

	public static String executeCommand(final String[] cmd, final Map<String, String> env, final boolean logResult) {

		// implode leaves a trailing space after the last argument.
		System.out.println("Running Command: " + implode(cmd) + (logResult ? "" : " Not logging result"));
		final StringBuilder result = new StringBuilder();

		final ProcessBuilder pb = new ProcessBuilder(cmd);
		// Entries in env are added to the inherited environment or override it; null leaves the
		// inherited environment unchanged.
		if (env != null) {
			final Map<String, String> environment = pb.environment();
			for (final Map.Entry<String, String> setting : env.entrySet()) {
				environment.put(setting.getKey(), setting.getValue());
			} // end for
		} // end if
		// Merging stderr into stdout leaves a single stream to read, so the child cannot block on
		// a full, unread error pipe.
		pb.redirectErrorStream(true);

		Process pr = null;

		BufferedReader br = null;

		try {
			pr = pb.start();
			final InputStream inputStream = pr.getInputStream();
			final InputStreamReader isr = new InputStreamReader(inputStream);
			br = new BufferedReader(isr);

			String line;
			// Lines are joined with "\n" between them and none at the end, because ls stays empty
			// until result holds text.
			String ls = "";
			while ((line = br.readLine()) != null) {
				if (result.length() != 0) {
					ls = "\n";
				} // end if
				result.append(ls).append(line);
			} // end while

			// The wait comes after end-of-stream, and the exit code is dropped, so failure shows
			// only in the output text.
			pr.waitFor();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!result.toString().isEmpty() && logResult) {
			System.out.println("Result:\n" + result);
		}
		return result.toString();
	}

	public static String implode(final String[] command) {
		final StringBuilder sb = new StringBuilder();
		int i = 0;
		// A null command gives "".
		while (command != null && i < command.length) {
			sb.append(command[i++]);
			sb.append(" ");
		} // end while
		return sb.toString();
	}

	public static void setFileExecutable(final String path) throws InstallationTaskFailedException {
		final String[] cmd = new String[3];
		cmd[0] = "chmod";
		cmd[1] = "+x";
		cmd[2] = path;

		executeCommand(cmd);
		// chmod's exit code is not read, so the result is checked on the file itself.
		if (!new File(path).canExecute()) {
			throw new InstallationTaskFailedException(null, "Could not make " + path + " executable");
		}
	}

	public static void setFileExecutable(final File file) throws InstallationTaskFailedException {
		final String[] cmd = new String[3];
		cmd[0] = "chmod";
		cmd[1] = "+x";
		// The absolute path is passed to chmod.
		cmd[2] = file.getAbsolutePath();

		executeCommand(cmd);
		if (!file.canExecute()) {
			throw new InstallationTaskFailedException(null, "Could not make " + file + " executable");
		}
	}
}
