/*
 * Writes the app type's icon, read as a classpath resource under the same name, into the app's
 * installation directory. A failed copy becomes an abort/retry/fail prompt. Rollback leaves the
 * icon, and the task is skipped when the app is not included.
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
import com.lanveto.jinstallation.tools.FileExtraction;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;

import java.nio.file.Path;
import java.nio.file.Paths;

public class CopyIconTask extends JInstallationTask
{
	/**
	 * Selects the icon file name and the installation directory.
	 */
	private AppType appType;

	public CopyIconTask(JInstaller jInstaller, AppType appType)
	{
		super(jInstaller);
		this.appType = appType;
	}

	@Override
	public void execute(final InstallationContext context, FileSystem files, final StatusUpdateListener listener) throws InstallationTaskFailedException
	{

		AbortRetryFailTask task = new AbortRetryFailTask()
		{

			@Override
			protected AbortRetryFailResult execute()
			{
				AbortRetryFailResult result = null;
				try
				{
					BootstrapInstallationContext bicontext = (BootstrapInstallationContext) context;

					Path installationDirPath = Paths.get(bicontext.getAppModel(appType).getInstallationDirectory());

					String iconFileName = appType.getIconFileName();
					// The first status update happens inside the retried body, so every attempt
					// reports it again.
					listener.updateStatus(0, "Copying "+iconFileName+"...");
					// The leading "/" resolves the resource from the classpath root rather than
					// from this class's package. The icon keeps its resource name in the
					// installation directory.
					FileExtraction.copyFileFromStream(getClass().getResourceAsStream("/" + iconFileName), installationDirPath.resolve(iconFileName).toString());
				}
				catch (Exception e)
				{
					String title = "Failed to copy file.";
					// The title doubles as the first line of the message shown to the user.
					String msg = title +" \r\n" + "Please make sure that " + appType.getFullName() + " is not running.\r\n" + e.getMessage();
					result = new AbortRetryFailResult(msg, title);
				}
				return result;
			}

		};
		task.tryTaskOnProperPlatform(this, context);
		
		// Step 1 equals getMaxProgressValue.
		listener.updateStatus(1, "Finished copying file");

	}

	@Override
	public int getMaxProgressValue(InstallationContext context)
	{
		return 1;
	}

	/**
	 * Does nothing, so a copied icon stays after a failed install.
	 */
	@Override
	public void rollback(InstallationContext context, StatusUpdateListener listener, boolean rollingBackBecauseOfSystemFailure) throws InstallationTaskFailedException
	{

	}

	@Override
	public boolean shouldSkip(InstallationContext context)
	{
		BootstrapInstallationContext bicontext = (BootstrapInstallationContext) context;
		return !bicontext.getAppModel(appType).isIncluded();
	}

}
