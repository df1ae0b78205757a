/*
 * Wraps a child installer's setup as a task so it can sit in a task list. execute initializes the
 * child for install or uninstall according to the constructor flag, and turns a
 * MissingPrerequisiteException into an InstallationTaskFailedException naming this task. The task
 * is never skipped and counts as one progress step. Its rollback does nothing, so a failed run
 * leaves the child's initialization in place.
 */
package com.lanveto.jinstallation.tasks;

import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.JInstaller;
import com.lanveto.jinstallation.MissingPrerequisiteException;
import com.lanveto.jinstallation.graphicalinstall.StatusUpdateListener;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;

public class InitializeChildInstallerTask extends JInstallationTask {

	private final JInstaller child;
	private final boolean isInstall;

	public InitializeChildInstallerTask(JInstaller child, boolean isInstall) {
		super(child);
		this.child = child;
		this.isInstall = isInstall;
	}
	
	@Override
	public int getMaxProgressValue(InstallationContext context) {
		return 1;
	}

	@Override
	public void execute(InstallationContext context, FileSystem files, StatusUpdateListener l)
			throws InstallationTaskFailedException {
		try {
			if (isInstall) {
				this.child.initializeInstaller(context);
			} else {
				this.child.initializeUninstaller(context);
			}
		} catch(MissingPrerequisiteException e) {
			throw new InstallationTaskFailedException(this, e);
		}
	}

	@Override
	public void rollback(InstallationContext context, StatusUpdateListener l, boolean systemRollback)
			throws InstallationTaskFailedException {
		// Do nothing
	}

	@Override
	public boolean shouldSkip(InstallationContext context) {
		return false;
	}

}
