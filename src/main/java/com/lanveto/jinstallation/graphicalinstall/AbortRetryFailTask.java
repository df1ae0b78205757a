package com.lanveto.jinstallation.graphicalinstall;

import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.tools.linux.LinuxConsole;

import javax.swing.JOptionPane;

/**
 * A piece of work that may be tried again. execute returns null on success; otherwise the user is
 * asked what to do: Abort fails the task so the installation rolls back, Retry runs execute again,
 * Fail records the message on the task and lets the installation go on.
 */
public abstract class AbortRetryFailTask {

	private static final String[] OPTIONS = { "Abort", "Retry", "Fail" };
	private static final int ABORT = 0, RETRY = 1, FAIL = 2;

	protected abstract AbortRetryFailResult execute();

	/**
	 * Asks in a dialog on Windows and on the console elsewhere.
	 */
	public void tryTaskOnProperPlatform(JInstallationTask task, InstallationContext context) throws InstallationTaskFailedException {
		tryTask(task, context.isWindows());
	}

	/**
	 * Asks on the console; without a console to ask, a failure aborts.
	 */
	public void tryTaskLinux(JInstallationTask task) throws InstallationTaskFailedException {
		tryTask(task, false);
	}

	private void tryTask(JInstallationTask task, boolean isWindows) throws InstallationTaskFailedException {
		for (AbortRetryFailResult result = execute(); result != null; result = execute()) {
			int choice = isWindows ? askInDialog(result) : askOnConsole(result);
			if (choice == FAIL) {
				task.setError(result.getMessage());
				return;
			}
			if (choice != RETRY) {
				throw new InstallationTaskFailedException(task, result.getMessage());
			}
		}
	}

	/**
	 * Closing the dialog counts as Abort.
	 */
	private int askInDialog(AbortRetryFailResult result) {
		return JOptionPane.showOptionDialog(null, result.getMessage(), result.getTitle(), JOptionPane.DEFAULT_OPTION,
				JOptionPane.ERROR_MESSAGE, null, OPTIONS, OPTIONS[RETRY]);
	}

	private int askOnConsole(AbortRetryFailResult result) {
		LinuxConsole.writeLine(result.getTitle() + "\n" + result.getMessage());
		if (System.console() == null) {
			LinuxConsole.writeLine("No console to ask, aborting.");
			return ABORT;
		}
		int choice;
		do {
			choice = LinuxConsole.getInt("Enter 1 to abort, 2 to retry or 3 to fail and continue:");
		} while (choice < 1 || choice > OPTIONS.length);
		return choice - 1;
	}
}
