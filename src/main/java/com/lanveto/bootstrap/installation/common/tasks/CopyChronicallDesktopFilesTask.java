/*
 * Copies the desktop app's bin files straight into the Chronicall path by calling
 * CopyBinFilesTask.copyBinFiles with that path as both the config path and the destination root.
 * Failures become an abort/retry/fail result. The task is never skipped, and its rollback does
 * nothing.
 */
package com.lanveto.bootstrap.installation.common.tasks;

import com.lanveto.bootstrap.installation.common.AppType;
import com.lanveto.bootstrap.installation.common.context.BootstrapInstallationContext;
import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.JInstaller;
import com.lanveto.jinstallation.graphicalinstall.AbortRetryFailResult;
import com.lanveto.jinstallation.graphicalinstall.AbortRetryFailTask;
import com.lanveto.jinstallation.graphicalinstall.StatusUpdateListener;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;

import java.nio.file.Path;
import java.nio.file.Paths;

public class CopyChronicallDesktopFilesTask extends JInstallationTask
{

	public CopyChronicallDesktopFilesTask(JInstaller jInstaller)
	{
		super(jInstaller);
	}

	@Override
	public void execute(final InstallationContext context, FileSystem files, final StatusUpdateListener listener) throws InstallationTaskFailedException
	{
		listener.updateStatus(0, "Copying " + AppType.DESKTOP.getAppName() + " bin files...");

		AbortRetryFailTask task = new AbortRetryFailTask()
		{

			@Override
			protected AbortRetryFailResult execute()
			{
				AbortRetryFailResult result = null;
				try
				{
					BootstrapInstallationContext bicontext = (BootstrapInstallationContext) context;
					Path sourceRoot = InstallationContext.getSetupRoot();
					Path chronicallPath = Paths.get(context.getChronicallPath());
					// chronicallPath is passed as the destination too, so files land in
					// chronicallPath/bin and chronicallPath/bin/app, and the generated .cfg uses
					// that same root.
					CopyBinFilesTask.copyBinFiles(chronicallPath, sourceRoot, chronicallPath, AppType.DESKTOP, bicontext.getDocumentBase(), bicontext.isWindows(), bicontext.is32Bit());
				}
				catch (Exception e)
				{
					// The stack trace is printed here as well as put into the user message;
					// CopyBinFilesTask's execute only does the latter.
					e.printStackTrace();
					String msg = "Failed to copy bin directory. \r\n" + "Please make sure that " + AppType.DESKTOP.getFullName() + " is not running.\r\n" + e.getMessage();
					String title = "Failed to copy java files";
					result = new AbortRetryFailResult(msg, title);
				}
				return result;
			}

		};
		task.tryTaskOnProperPlatform(this, context);

		
		// Step 3 matches getMaxProgressValue.
		listener.updateStatus(3, "Finished copying " + AppType.DESKTOP.getAppName() + " bin files");
	}

	@Override
	public int getMaxProgressValue(InstallationContext context)
	{
		return 3;
	}

	/**
	 * Rollback leaves the copied desktop files in place.
	 */
	@Override
	public void rollback(InstallationContext context, StatusUpdateListener listener, boolean rollingBackBecauseOfSystemFailure) throws InstallationTaskFailedException
	{
	}

	@Override
	public boolean shouldSkip(InstallationContext context)
	{
		// Runs on every install, whatever the app models' included flags say.
		return false;
	}

}
