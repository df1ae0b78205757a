/*
 * Copies an app's native libraries, launcher executable, loader jar and launch config from the
 * setup root's bin directory into bin and bin/app under the app's installation directory. execute
 * runs the copy inside an AbortRetryFailTask, so a failure becomes a message and title for the
 * user rather than an exception. The static copyBinFiles does the work and is also called by
 * CopyChronicallDesktopFilesTask with other paths. rollback removes the whole bin directory only
 * for a fresh install, and shouldSkip drops the task when the app is not included.
 */
package com.lanveto.bootstrap.installation.common.tasks;

import com.lanveto.bootstrap.installation.common.AppType;
import com.lanveto.bootstrap.installation.common.context.BootstrapInstallationContext;
import com.lanveto.bootstrap.installation.common.tools.BootstrapAppConfig;
import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.JInstaller;
import com.lanveto.jinstallation.graphicalinstall.AbortRetryFailResult;
import com.lanveto.jinstallation.graphicalinstall.AbortRetryFailTask;
import com.lanveto.jinstallation.graphicalinstall.StatusUpdateListener;
import com.lanveto.jinstallation.tools.filesystem.Directory;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class CopyBinFilesTask extends JInstallationTask
{
	/**
	 * The app whose names, file names and installation directory every method looks up.
	 */
	private AppType appType;

	public CopyBinFilesTask(JInstaller jInstaller, AppType appType)
	{
		super(jInstaller);
		this.appType = appType;
	}

	@Override
	public void execute(final InstallationContext context, FileSystem files, final StatusUpdateListener listener) throws InstallationTaskFailedException
	{
		listener.updateStatus(0, "Copying " + appType.getFullName() + " bin files...");

		AbortRetryFailTask task = new AbortRetryFailTask()
		{

			@Override
			protected AbortRetryFailResult execute()
			{
				// A null result marks success; any exception, including a failed cast of the
				// context, becomes a result whose text asks the user to make sure the app is not
				// running.
				AbortRetryFailResult result = null;
				try
				{
					BootstrapInstallationContext bicontext = (BootstrapInstallationContext) context;

					// Files come from the setup root and go to the app's configured installation
					// directory; chronicallPath only feeds the generated .cfg config.
					Path chronicallPath = Paths.get(context.getChronicallPath());
					Path sourceRoot = InstallationContext.getSetupRoot();
					Path destinationRoot = Paths.get(bicontext.getAppModel(appType).getInstallationDirectory());

					copyBinFiles(chronicallPath, sourceRoot, destinationRoot, appType, bicontext.getDocumentBase(), bicontext.isWindows(), bicontext.is32Bit());

				}
				catch (Exception e)
				{
					String msg = "Failed to copy bin directory. \r\n" + "Please make sure that " + appType.getFullName() + " is not running.\r\n" + e.getMessage();
					String title = "Failed to copy bin files";
					result = new AbortRetryFailResult(msg, title);
				}
				return result;
			}

		};
		task.tryTaskOnProperPlatform(this, context);

		// Step 3 equals getMaxProgressValue, so progress ends full after the copy.
		listener.updateStatus(3, "Finished copying " + appType.getFullName() + " bin files");
		
	}
	/**
	 * 
	 * @param appType - the {@link AppType} used to determine which files need to 
	 * be copied
	 * @param documentBase - the document base written into the launch config
	 * @param isWindows - whether the installer environment is windows or not
	 * @param is32Bit - whether the java environment is 32bit or not
	 */
	public static void copyBinFiles(Path chronicallPath, Path source, Path destination, final AppType appType, String documentBase, final boolean isWindows, boolean is32Bit) throws IOException
	{
		// Both roots are made absolute and normalized before bin is resolved, so a destination of
		// "/opt/a/../b" gives "/opt/b/bin" and "/opt/b/bin/app".
		Path sourceBin = source.toAbsolutePath().normalize().resolve("bin");
		Path sourceApp = sourceBin.resolve("app");
		Path destinationBin = destination.toAbsolutePath().normalize().resolve("bin");
		Path destinationApp = destinationBin.resolve("app");

		System.out.println("Making directories: " + destinationApp);
		// createDirectories builds bin and bin/app in one call and does nothing if they already
		// exist, so every later copy has a target directory.
		Files.createDirectories(destinationApp);

		System.out.println("Copying relavant bin files from: " + sourceBin + " to: " + destinationBin);

		// File.list returns null when sourceBin is not a readable directory; copyFiles treats that
		// the same as an empty list.
		String[] binFilesToCopy = sourceBin.toFile().list(new FilenameFilter()
		{

			@Override
			public boolean accept(File dir, String filename)
			{
				// Native .dll files are copied only for non-service app types, .so files always,
				// and the launcher executable named for the platform; every other file in bin
				// stays behind.
				if (filename.endsWith(".dll")) return !AppType.isService(appType);
				if (filename.endsWith(".so")) return true;
				if (filename.equals(appType.getLaunchExeFilename(isWindows))) return true;
				return false;
			}
		});
		copyFiles(sourceBin, destinationBin, binFilesToCopy);
		// The loader jar is copied from bin/app on every run; if it is missing, the IOException
		// reaches the retry prompt.
		copyFile(sourceApp, destinationApp, "bootstrap-loader.jar");
		String launchConfigFilename = appType.getLaunchConfigFilename(isWindows);
		// A .cfg launch config is generated from chronicallPath, the destination root, the
		// document base and the bitness. Files.write replaces any existing file and writes it as
		// UTF-8. Any other config name is copied unchanged from bin/app.
		if (launchConfigFilename.endsWith(".cfg"))
		{
			String configFile = new BootstrapAppConfig().createConfigFileAsString(appType, chronicallPath, destination, documentBase, is32Bit);
			Files.write(destinationApp.resolve(launchConfigFilename), configFile.getBytes(StandardCharsets.UTF_8));
		}
		else
		{
			copyFile(sourceApp, destinationApp, launchConfigFilename);
		}
		

	}

	private static void copyFiles(Path srcDir, Path destDir, String[] filesToCopy) throws IOException
	{
		// A null or empty list copies nothing and throws nothing.
		if (filesToCopy == null || filesToCopy.length <= 0) return;
		for (String filename : filesToCopy)
			copyFile(srcDir, destDir, filename);
	}

	/**
	 * Errors are printed and rethrown, so a file that cannot be copied, e.g. because the app is
	 * running, reaches the retry prompt. Existing files are overwritten.
	 */
	private static void copyFile(Path srcDir, Path destDir, String filename) throws IOException
	{
		try
		{
			Path srcFile = srcDir.resolve(filename);
			Path destFile = destDir.resolve(filename);
			System.out.println("Copying file " + srcFile + " to " + destFile);
			Files.copy(srcFile, destFile, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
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
		// bin is only removed when this is not an update, so rolling back an update leaves the
		// existing install's bin in place.
		if (!bicontext.getAppModel(appType).isUpdate())
		{
			String installationDirPath = bicontext.getAppModel(appType).getInstallationDirectory();
			Path binPath = Paths.get(installationDirPath, "/bin");
			if (Files.exists(binPath))
			{
				try
				{
					System.out.println("trying to delete bin: " + binPath.toAbsolutePath());
					Directory.delete(binPath);
				}
				catch (Exception e)
				{
					// If the delete throws, the directory is registered for removal when the JVM
					// exits, and the rollback itself does not fail.
					binPath.toFile().deleteOnExit();
				}

			}
			else
			{
				System.out.println(binPath.toAbsolutePath() + " cannot be deleted because it does not exist");
			}
		}
	}

	@Override
	public boolean shouldSkip(InstallationContext context)
	{
		BootstrapInstallationContext bicontext = (BootstrapInstallationContext) context;
		// Not-included apps are skipped, so their installation directory is never touched.
		return !bicontext.getAppModel(appType).isIncluded();
	}



}
