package com.lanveto.jinstallation.tools.linux;

import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;

import java.io.Console;
import java.util.NoSuchElementException;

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
		
		// End of input counts as no.
		final String input = console.readLine();
		String lowerCaseResult = input == null ? "" : input.toLowerCase();
		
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
		// all repeat the prompt. At the end of input there is nothing left to ask.
		while (true) {
			if (input == null) {
				throw new NoSuchElementException("No input left on the console");
			}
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
		// Typing "rollback" in any case aborts the task. Any other input, or none, simply continues.
		if (input != null && input.toLowerCase().equals("rollback")) {
			throw new InstallationTaskFailedException(task, new Exception("User requested a rollback"));
		} // end if
	}
}
