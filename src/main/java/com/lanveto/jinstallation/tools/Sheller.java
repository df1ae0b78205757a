package com.lanveto.jinstallation.tools;

import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.tools.linux.LinuxCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs external commands for installation tasks.
 */
public class Sheller {

	/**
	 * True when the command exits with expectedExitCode or prints expectedOutput (stdout and stderr
	 * together); false when it does neither or cannot be run at all.
	 */
	public static boolean execute(String[] command, int expectedExitCode, String expectedOutput) {
		try {
			StringBuilder output = new StringBuilder();
			int exitCode = run(command, output);
			return exitCode == expectedExitCode || (expectedOutput != null && output.indexOf(expectedOutput) >= 0);
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Runs the command until it exits with 0 or the user gives up on it. True on success, false when
	 * the user chose to continue anyway; an abort fails the task. A command that cannot start
	 * counts as a failure with the code Integer.MIN_VALUE.
	 */
	public static boolean tryProcess(String[] command, JInstallationTask task) throws InstallationTaskFailedException {
		ResponseHandler handler = new DefaultResponseHandler(0, null, null);
		String commandLine = LinuxCommand.implode(command).trim();
		while (true) {
			StringBuilder output = new StringBuilder();
			int exitCode;
			try {
				exitCode = run(command, output);
			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
				exitCode = Integer.MIN_VALUE;
				output.append(e.getMessage());
			}
			ResponseHandler.UserResponse response = handler.handleShellResponse(exitCode, command[0], commandLine, output.toString());
			if (response == ResponseHandler.UserResponse.ADVANCED) {
				response = handler.showAdvancedTroubleshootingDialog(commandLine);
			}
			switch (response) {
			case SUCCESS:
				return true;
			case CONTINUE_ANYWAY:
				return false;
			case ABORT:
				throw new InstallationTaskFailedException(task, "\"" + commandLine + "\" failed with response code " + exitCode);
			default:
				System.out.println("Retrying: " + commandLine);
			}
		}
	}

	private static int run(String[] command, StringBuilder output) throws IOException, InterruptedException {
		System.out.println("Running Command: " + LinuxCommand.implode(command));
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.redirectErrorStream(true);
		Process process = pb.start();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = br.readLine()) != null) {
				output.append(line).append("\n");
			}
		}
		int exitCode = process.waitFor();
		System.out.println("Exit code " + exitCode + ": " + output);
		return exitCode;
	}
}
