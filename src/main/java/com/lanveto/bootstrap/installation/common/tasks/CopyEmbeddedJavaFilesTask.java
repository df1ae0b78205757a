/*
 * Copies the setup root's embedded java directory tree into a java directory under the Chronicall
 * path, turning failures into an abort/retry/fail prompt that names the product's services.
 * shouldSkip keeps an existing Java install, and rollback deletes the java directory unless Java
 * is counted as already installed. Progress goes from 0 to 3, matching getMaxProgressValue.
 */
package com.lanveto.bootstrap.installation.common.tasks;

import com.lanveto.bootstrap.installation.common.context.BootstrapInstallationContext;
import com.lanveto.chronicall.brand.BootstrapBrandingManager;
import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.JInstaller;
import com.lanveto.jinstallation.graphicalinstall.AbortRetryFailResult;
import com.lanveto.jinstallation.graphicalinstall.AbortRetryFailTask;
import com.lanveto.jinstallation.graphicalinstall.StatusUpdateListener;
import com.lanveto.jinstallation.tools.filesystem.Directory;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CopyEmbeddedJavaFilesTask extends JInstallationTask
{

	public CopyEmbeddedJavaFilesTask(JInstaller jInstaller)
	{
		super(jInstaller);
	}

	@Override
	public void execute(final InstallationContext context, FileSystem files, final StatusUpdateListener listener) throws InstallationTaskFailedException
	{
		listener.updateStatus(0, "Copying embedded Java files...");

		AbortRetryFailTask task = new AbortRetryFailTask()
		{

			@Override
			protected AbortRetryFailResult execute()
			{
				AbortRetryFailResult result = null;
				try
				{
					BootstrapInstallationContext bicontext = (BootstrapInstallationContext) context;
					// "/java" is joined as a child of the Chronicall path; rollback builds the
					// same path, so it targets what execute wrote.
					Path javaDestPath = Paths.get(bicontext.getChronicallPath(), "/java");

					Path javaSrcPath = InstallationContext.getSetupRoot().resolve("java");
					System.out.println("Copying java files from: " + javaSrcPath + " to: " + javaDestPath);
					// The whole tree under setupRoot/java is copied in one call.
					Directory.copyWithFiles(javaSrcPath, javaDestPath);
				}
				catch (Exception e)
				{
					// A null result means success; any exception becomes a prompt asking the user
					// to stop the product's services first.
					String msg = "Failed to copy java directory. \r\n" + "Please make sure that " + BootstrapBrandingManager.strings().productName() + " services are not running.\r\n" + e.getMessage();
					String title = "Failed to copy java files";
					result = new AbortRetryFailResult(msg, title);
				}
				return result;
			}

		};
		task.tryTaskOnProperPlatform(this, context);
		listener.updateStatus(3, "Finished copying embedded Java files");
	}

	@Override
	public int getMaxProgressValue(InstallationContext context)
	{
		return 3;
	}

	@Override
	public void rollback(InstallationContext context, StatusUpdateListener listener, boolean rollingBackBecauseOfSystemFailure) throws InstallationTaskFailedException
	{
		BootstrapInstallationContext bicontext = (BootstrapInstallationContext) context;
		// If Java already counted as installed, the java directory is kept even on rollback.
		if (bicontext.isChronicallJavaInstalled())
		{
			return;
		}
		Path javaPath = Paths.get(bicontext.getChronicallPath(), "/java");
		if (Files.exists(javaPath))
		{
			try
			{
				System.out.println("trying to delete java: " + javaPath.toAbsolutePath());
				Directory.delete(javaPath);

			}
			catch (Exception e)
			{
				// If the delete throws, the path is registered for removal at JVM exit, so
				// rollback still completes.
				javaPath.toFile().deleteOnExit();
			}
		}
		else
		{
			System.out.println(javaPath.toAbsolutePath() + " cannot be deleted because it does not exist");
		}
	}


	@Override
	public boolean shouldSkip(InstallationContext context)
	{
		// if Chronicall is already installed and java is already installed, then don't override
		if(context.isChronicallInstalled() && context.isChronicallJavaInstalled()){
			return true;
		}
		
		// When Chronicall and its Java are not both installed, the task still skips whenever
		// isJavaVersionSame is true. For example, Chronicall installed without its Java and the
		// same version still skips.
		return context.isJavaVersionSame();
	}

}
