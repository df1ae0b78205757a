package com.lanveto.jinstallation.tools.linux;

import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;

import java.io.Console;

public class LinuxConsole {

	/**
	 * Falls back to stdout when no console is attached, e.g. when input or output is redirected.
	 */
	public static void writeLine(final String line) {
		final Console console = System.console();
		if (console != null) {
			console.writer().write(line + "\n");
			console.flush();
		} else {
			System.out.println(line);
		} // end if
	}
	
	/**
	 * Needs an interactive console. Only "y" or "yes", in any case, counts as yes.
	 */
	public static boolean yesNoOption(final String message) {
		final Console console = System.console();
		console.writer().write(message + " (y or n) ");
		console.flush();
		
		String lowerCaseResult = console.readLine().toLowerCase();
		
		if (lowerCaseResult.equals("y") || lowerCaseResult.equals("yes")) {
			return true;
		} else {
			return false;
		} // end if
	}

	public static int getInt(String message) {
		LinuxConsole.writeLine(message + " ");

		Console console = System.console();

		String input = console.readLine();

		// Re-prompts until the input parses as an int. Blank, non-numeric or out-of-range input
		// all repeat the prompt.
		while (true) {
			try {
				return Integer.parseInt(input);
			} catch (NumberFormatException e) {
				LinuxConsole.writeLine("ERROR: You must enter a number");
				LinuxConsole.writeLine(message + " ");
				input = console.readLine();
			} // end try
		} // end while
	}

	public static void pause(final JInstallationTask task) throws InstallationTaskFailedException {
		pause(task, "Pause");
	}
	
	public static void pause(final JInstallationTask task, final String message) throws InstallationTaskFailedException {
		Console console = System.console();
		console.writer().write(message + " ");
		console.flush();

		String input = console.readLine();
		// Typing "rollback" in any case aborts the task. Any other input simply continues.
		if (input.toLowerCase().equals("rollback")) {
			throw new InstallationTaskFailedException(task, new Exception("User requested a rollback"));
		} // end if
	}
}
