/*
 * Writes node.properties for the realtime node from the installer model's IP address, node port
 * and cluster registration port, then deletes an older node-helper.properties if one exists. Any
 * failure becomes an InstallationTaskFailedException. Rollback removes both files only for a fresh
 * install, and the task is skipped when the realtime node is not included.
 */
package com.lanveto.bootstrap.installation.common.tasks;

import com.lanveto.bootstrap.installation.common.AppType;
import com.lanveto.bootstrap.installation.common.context.BootstrapInstallationContext;
import com.lanveto.bootstrap.installation.common.context.model.RealtimeInstallerModel;
import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.JInstaller;
import com.lanveto.jinstallation.graphicalinstall.StatusUpdateListener;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class CreateRealtimeNodePropertiesTask extends JInstallationTask
{

	public CreateRealtimeNodePropertiesTask(JInstaller jInstaller)
	{
		super(jInstaller);
	}

	
	@Override
	public void execute(InstallationContext context, FileSystem files, StatusUpdateListener listener) throws InstallationTaskFailedException
	{
		// Declared outside the try so finally can close it even when store throws; close errors
		// are only printed.
		FileOutputStream fos = null;
		try{
			BootstrapInstallationContext bcontext = (BootstrapInstallationContext) context;
			
			RealtimeInstallerModel appModel = 
					(RealtimeInstallerModel) bcontext.getAppModel(AppType.REALTIME_NODE);
			
			Properties properties = new Properties();
			// Properties rejects null values with a NullPointerException, so an unset model value
			// fails the task.
			properties.setProperty("localHostName", appModel.getNodeIpAddress());
			properties.setProperty("localRealtimePort", appModel.getNodePort());
			properties.setProperty("localRegistrationPort", appModel.getClusterRegistrationPort());
			
			// mkdirs creates any missing parents, and its result is ignored; a directory that
			// cannot be made shows up as a FileNotFoundException on the next line.
			new File(appModel.getInstallationDirectory()).mkdirs();
			fos = new FileOutputStream(new File(appModel.getInstallationDirectory(),"node.properties"));
			// Even with an empty comment, store writes a comment line and a date line before the
			// three entries, encoded in ISO 8859-1 with escapes.
			properties.store(fos, "");
			// The old file is deleted only after the new one is stored, so an earlier failure
			// leaves it in place.
			File oldPropertiesFile = new File(appModel.getInstallationDirectory(),"node-helper.properties");
			if(oldPropertiesFile.exists()){
				oldPropertiesFile.delete();
			}
		}catch(Exception e){
			throw new InstallationTaskFailedException(this, e);
		} finally{
			if(fos!=null){
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	
		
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
		RealtimeInstallerModel appModel = 
				(RealtimeInstallerModel) bcontext.getAppModel(AppType.REALTIME_NODE);
		// On an update, both files are left as they are.
		if(!appModel.isUpdate()){
			new File(appModel.getInstallationDirectory(),"node.properties").delete();
			new File(appModel.getInstallationDirectory(),"node-helper.properties").delete();
		}
	}

	@Override
	public boolean shouldSkip(InstallationContext context)
	{
		BootstrapInstallationContext bcontext = (BootstrapInstallationContext) context;
		RealtimeInstallerModel appModel = 
				(RealtimeInstallerModel) bcontext.getAppModel(AppType.REALTIME_NODE);
		return !appModel.isIncluded();
	}

}
