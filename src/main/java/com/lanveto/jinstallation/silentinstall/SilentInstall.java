/*
 * Runs installer tasks without a GUI and reports messages, status and loading ticks as text on the
 * console streams. install chooses between a forward run, which rolls back on failure, and an
 * uninstall pass. Both read the InstallationContext stored by setInstallationContext, so that call
 * must come before install. Each message goes to System.out or System.err and is echoed to the
 * constructor's streams only when those are different objects. The loading ticker writes to the
 * given output stream alone. In debug mode a failed task can be retried after a partial rollback,
 * with the answer read from the console.
 */
package com.lanveto.jinstallation.silentinstall;

import com.lanveto.jinstallation.AbstractInstaller;
import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.JInstaller;
import com.lanveto.jinstallation.LoadingTick;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;

import java.io.Console;
import java.io.PrintStream;
import java.util.ArrayList;

public class SilentInstall implements AbstractInstaller {
			
	private final PrintStream sysOut, sysErr;
	/**
	 * Identity checks against the JVM's streams at construction, so passing System.out itself does
	 * not print each line twice.
	 */
	private final boolean outRedirected, errRedirected;
	/**
	 * Created lazily on first use and dropped by endLoadingNotification, so each start/end cycle
	 * gets a fresh ticker.
	 */
	private LoadingTick loadingTick;
	private InstallationContext context;
	
	public SilentInstall(PrintStream out, PrintStream error) {
		this.sysOut = out;
		this.sysErr = error;
		this.outRedirected = this.sysOut != System.out;
		this.errRedirected = this.sysErr != System.err;
		this.loadingTick = null;
	}
	
	private void printOut(String msg) {
		System.out.println(msg);
		if (outRedirected) {
			sysOut.println(msg);
		}
	}

	private void printError(String msg) {
		System.err.println(msg);
		if (errRedirected) {
			sysErr.println(msg);
		}
	}
	
	@Override
	public void showErrorMessage(String message, String title) {
		printError("[ERROR-" + title + "] " + message);
	}

	@Override
	public void showInformationMessage(String message, String title) {
		printOut("[INFORMATION-" + title + "] " + message);
	}

	@Override
	public void showWarningMessage(String message, String title) {
		// Warnings go to both the error stream and the output stream, so they show up whichever
		// one is being watched.
		printError("[WARNING-" + title + "] " + message);
		printOut("[WARNING-" + title + "] " + message);
	}
	
	@Override
	public boolean install(ArrayList<JInstallationTask> tasks, JInstaller installer, FileSystem files, boolean isUninstall, boolean isDebug, boolean noUserActions) {

		return !isUninstall ? handleInstall(installer, tasks, files, isDebug) : handleUninstall(tasks);
		
	}

	/**
	 * Rolls back every non-skipped task in list order, not reversed, with systemRollback true. A
	 * throw from one task is printed and recorded, but the loop moves on, so the result is false
	 * if any task threw.
	 */
	private boolean handleUninstall(ArrayList<JInstallationTask> tasks) {

		boolean success = true;
		for (int i = 0; i < tasks.size(); i++) {
			try {
				JInstallationTask t = tasks.get(i);
				if (!t.shouldSkip(context)) {
					System.out.println("Handle Uninstall Task: " + t.getClass().getCanonicalName());
					t.rollback(context, this, true);
				} else {
					System.out.println("Skipping Uninstall Task: " + t.getClass().getCanonicalName());
				}
			} catch(Throwable e) {
				e.printStackTrace();
				System.err.println("There was an error, we are going to try to continue with the rest of the uninstallation");
				success = false;
			}
		}
		return success;
		
	}

	private boolean handleInstall(JInstaller installer, ArrayList<JInstallationTask> tasks, FileSystem files, boolean isDebug) {
		
		boolean success = true;
		// Declared outside the loop so the catch block knows the index of the task that failed.
		int i = 0;
		try {
			for (i = 0; i < tasks.size(); i++) {
				JInstallationTask t = tasks.get(i);

				System.out.println("Handle Task: " + t.getClass().getCanonicalName());
				
				if (!t.shouldSkip(context)) {
					
					executeTask(t, files, isDebug);
					
				} else {
					System.out.println("Skipped Task: " + t.getClass().getCanonicalName());
				}
			}
		} catch(Throwable e) {
			success = false;
			e.printStackTrace();
			// Set before any rollback runs, so shouldSkip and rollback below already see the
			// failed state in the context.
			context.setInstallationFailed(true);
			// Walks back from the failed task to the first, including the failed task itself, and
			// calls rollback on each one that is not skipped; for example, a failure at index 2
			// rolls back tasks 2, 1 and 0.
			for (int j = i; j >= 0; j--) {
				JInstallationTask t = tasks.get(j);
				if (!t.shouldSkip(context)) {
					try {
						t.rollback(context, this, true);
					} catch (InstallationTaskFailedException e1) {
						e1.printStackTrace();
						System.err.println("There was an error... abandoning rollback");
					}
				}
			}
		}
		
		return success;
	}

	/**
	 * @param t The task to execute
	 * @param files The file system for the task
	 * @param isDebug If true, we will ask if we should retry the task in the case of a failed task
	 * @throws Throwable If anything goes south with the task
	 */
	public void executeTask(JInstallationTask t, FileSystem files, boolean isDebug) throws Throwable {
		if (!isDebug) {
			t.execute(context, files, this);
		} else {
			boolean success = false;
			// Loops until execute returns. On a failure the user is asked: a yes rolls the task
			// back with systemRollback false before the next attempt, and a no rethrows the
			// original throwable to handleInstall.
			while (!success) {
				try {
					t.execute(context, files, this);
					success = true;
				} catch(Throwable e) {
					System.out.println("Task " + t.getClass().getName() + " failed: " + t.getClass().getCanonicalName());
					e.printStackTrace();
					boolean tryAgain = yesNoOption("Task " + t.getClass().getSimpleName() + " Failed - Would you like to try again?");
					if (tryAgain) {
						t.rollback(context, this, false);
						continue;
					} else {
						throw e;
					}
				}
			}
				
		}
	}
	
	/**
	 * When System.console() is null there is no one to ask and the answer is no, so a debug
	 * failure then rethrows instead of waiting. Only "y" or "yes", in any letter case, count as
	 * yes.
	 */
	private static boolean yesNoOption(String message) {
		
		Console console = System.console();
		if (console != null) {
			console.writer().write(message + " (y or n) ");
			console.flush();
			// End of input counts as no.
			String input = console.readLine();
			String lowerCaseResult = input == null ? "" : input.toLowerCase();
			if (lowerCaseResult.equals("y") || lowerCaseResult.equals("yes")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public void updateStatus(int progress, String description) {
		printOut("[STATUS-" + progress + "] " + description);
	}

	@Override
	public void enableBack(boolean enable) {
		// Do Nothing
	}

	@Override
	public void enableNext(boolean enable) {
		// Do Nothing
	}

	@Override
	public void setInstallationContext(InstallationContext context) {
		this.context = context;
	}

	@Override
	public void startLoadingNotification() {
		initializeLoadingTickIfNull();
		this.loadingTick.printInitialMessage();
	}

	@Override
	public void tickLoadingNotification() {
		initializeLoadingTickIfNull();
		this.loadingTick.tick();
	}

	@Override
	public void endLoadingNotification() {
		initializeLoadingTickIfNull();
		this.loadingTick.clear();
		this.loadingTick = null;
	}

	private void initializeLoadingTickIfNull() {
		if (this.loadingTick == null) {
			this.loadingTick = LoadingTick.create(sysOut, "Loading");
		}

	}
	
	
}
