/*
 * Writes one small file into the app's installation directory. The recording library server gets
 * settings.txt with key=value lines; every other app type gets documentbase.txt holding just the
 * document base. getFileName keeps rollback and shouldSkip on the same name that execute writes,
 * and an existing file makes the task skip instead of overwriting it.
 */
package com.lanveto.bootstrap.installation.common.tasks;

import com.lanveto.bootstrap.installation.common.AppType;
import com.lanveto.bootstrap.installation.common.context.BootstrapInstallationContext;
import com.lanveto.bootstrap.installation.common.context.model.AppInstallerModel;
import com.lanveto.bootstrap.installation.common.context.model.RecordingInstallerModel;
import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.JInstaller;
import com.lanveto.jinstallation.graphicalinstall.StatusUpdateListener;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CreateDocumentBaseFileTask extends JInstallationTask
{

	/**
	 * Chooses both the file written and the model whose installation directory is used.
	 */
	private AppType appType;
	public CreateDocumentBaseFileTask(JInstaller jInstaller, AppType appType)
	{
		super(jInstaller);
		this.appType = appType;
	}

	@Override
	public void execute(InstallationContext context, FileSystem files, StatusUpdateListener listener) throws InstallationTaskFailedException
	{
		// Step 1 is also the maximum, so progress is full once this message shows.
		listener.updateStatus(1, "Creating Document Base File...");
		
		try{
			BootstrapInstallationContext bcontext = (BootstrapInstallationContext) context;
			switch (appType)
			{
				case RECORDING_LIBRARY_SERVER:
					createRecordingLibrarySettingsFile(bcontext);
					break;
				default:
					createCommonDocumentBaseFile(bcontext);
					break;
			}
		}catch(Exception e){
			// Every failure, including a failed cast of the context, is wrapped as an
			// InstallationTaskFailedException for this task.
			throw new InstallationTaskFailedException(this, e);
		}
		
	}
	
	private void createCommonDocumentBaseFile(BootstrapInstallationContext bcontext) throws IOException
	{
		Path documentbasePath = Paths.get(bcontext.getAppModel(appType).getInstallationDirectory(), "documentbase.txt");
		// Missing parent directories are created here; the recording branch creates none, so its
		// installation directory must already exist.
		Files.createDirectories(documentbasePath.getParent());
		String contents = bcontext.getDocumentBase();
		System.out.println("Writing " + documentbasePath);
		// getBytes uses the platform default charset, and any existing file is replaced.
		Files.write(documentbasePath, contents.getBytes());
	}
	private void createRecordingLibrarySettingsFile(BootstrapInstallationContext bcontext) throws IOException{
		RecordingInstallerModel appModel = (RecordingInstallerModel)bcontext.getAppModel(AppType.RECORDING_LIBRARY_SERVER);
		File dir = new File(appModel.getInstallationDirectory());
		
		// FileWriter truncates any existing settings.txt, and try-with-resources closes the writer
		// even if an append throws.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(dir,"settings.txt")))) {
			// The directory is written as an absolute path. Two keys are left empty, and the last
			// two lines end with "\n" rather than "\r\n".
			writer.append("RECORDING_LIBRARY_DIRECTORY="+dir.getAbsolutePath()+"\r\n");
			writer.append("CHRONICALL_SERVER_ADDRESS="+bcontext.getChronicallIp()+"\r\n");
			writer.append("CHRONICALL_SERVER_PORT="+bcontext.getChronicallPort()+"\r\n");
			writer.append("VOICE_MAIL_SYSTEM_ID="+appModel.getRecordingSystemId()+"\r\n");
			writer.append("JAVA_64BIT_HOME_DIRECTORY=\r\n");
			writer.append("LOGGING_LEVEL=INFO\n");
			writer.append("UCAP_DIRECTORY=\n");
			
			writer.flush();
		}
		
	}

	/**
	 * The file this task writes for its app type.
	 */
	private String getFileName()
	{
		return appType == AppType.RECORDING_LIBRARY_SERVER ? "settings.txt" : "documentbase.txt";
	}

	@Override
	public int getMaxProgressValue(InstallationContext context)
	{
		return 1;
	}

	@Override
	public void rollback(InstallationContext context, StatusUpdateListener listener, boolean rollingBackBecauseOfSystemFailure) throws InstallationTaskFailedException
	{
		BootstrapInstallationContext bcontext = (BootstrapInstallationContext) context;
		// The delete result is ignored, so a missing file is not an error.
		new File(bcontext.getAppModel(appType).getInstallationDirectory(),getFileName()).delete();
	}

	@Override
	public boolean shouldSkip(InstallationContext context)
	{
		BootstrapInstallationContext bcontext = (BootstrapInstallationContext) context;
		AppInstallerModel appmodel = bcontext.getAppModel(appType);
		// An existing documentbase.txt or settings.txt is never overwritten, because the task is
		// skipped instead.
		return !appmodel.isIncluded() || new File(appmodel.getInstallationDirectory(),getFileName()).exists();
	}

}
