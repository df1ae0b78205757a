package com.lanveto.jinstallation;

import com.lanveto.jinstallation.graphicalinstall.StateChangeListener;
import com.lanveto.jinstallation.graphicalinstall.StatusUpdateListener;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;

import java.util.ArrayList;

/**
 * This interface describes the api used by an installation task to interact with
 * the installer/updater.
 */
public interface AbstractInstaller extends StateChangeListener, StatusUpdateListener
{	
	/**
	 * Each message method takes text to show the user and separate text for the log.
	 */
	void showErrorMessage(String friendlyMessage, String logMessage);
	
	void showWarningMessage(String friendlyMessage, String logMessage);
	
	void showInformationMessage(String friendlyMessage, String logMessage);
	
	/**
	 * The flags select silent mode, update versus fresh install, and the opex variant.
	 */
	boolean install(ArrayList<JInstallationTask> tasks, JInstaller jInstaller,
			FileSystem fs, boolean isSilentInstall, boolean isUpdate, boolean isOpex);
	
	void setInstallationContext(InstallationContext installCtx);
	
	/**
	 * Start, tick and end bracket a single loading indicator. Each start should be paired with an
	 * end.
	 */
	void startLoadingNotification();
	
	void tickLoadingNotification();
	
	void endLoadingNotification();
}
