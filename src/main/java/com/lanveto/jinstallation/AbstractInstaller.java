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
	 * Each message method takes the text to show the user and the title it is shown under.
	 */
	void showErrorMessage(String message, String title);
	
	void showWarningMessage(String message, String title);
	
	void showInformationMessage(String message, String title);
	
	/**
	 * The flags select uninstall versus install, debug mode, and a run that needs no user action.
	 */
	boolean install(ArrayList<JInstallationTask> tasks, JInstaller installer,
			FileSystem files, boolean isUninstall, boolean isDebug, boolean noUserActions);
	
	void setInstallationContext(InstallationContext context);
	
	/**
	 * Start, tick and end bracket a single loading indicator. Each start should be paired with an
	 * end.
	 */
	void startLoadingNotification();
	
	void tickLoadingNotification();
	
	void endLoadingNotification();
}
