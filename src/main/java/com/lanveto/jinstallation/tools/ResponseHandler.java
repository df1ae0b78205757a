package com.lanveto.jinstallation.tools;

import javax.swing.JOptionPane;

/**
 * Abstract implementation of a response handler that can be used to recover from faults with executables that were
 * run. This handler has the responsibility of recovering from the possible errors that can occur with running
 * commands.
 *
 *
 */
public abstract class ResponseHandler {

	/**
	 * Outcome of a failed command as decided by a handler.
	 */
	public enum UserResponse {

		/**
		 * The command completed successfully.
		 */
		SUCCESS, 

		/**
		 * The user has elected to cancel the entire step.
		 */
		ABORT, 

		/**
		 * The user wants to retry the last action.
		 */
		RETRY, 

		/**
		 * The user must provide manual assistance or indicate the next step to proceed.
		 */
		ADVANCED,

		/**
		 * The user wants the installer to just continue on despite the failure.
		 */
		CONTINUE_ANYWAY;
	}

	/**
	 * Subclasses map a command's response code to the next step.
	 */
	public abstract UserResponse handleShellResponse(int responseCode, String exeName, String command, String details);

	/**
	 * Returns the index of the chosen option, or JOptionPane.CLOSED_OPTION if the dialog is
	 * closed. options must be non-empty because options[0] is the default. The custom message is
	 * used only when a title is given.
	 */
	public int showErrorDialog(String exeName, int responseCode, String[] options, final String customErrorTitle, final String customErrorMessage) {
		if (customErrorTitle != null) {
			return JOptionPane.showOptionDialog(null, customErrorMessage, customErrorTitle, JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
		} else {
			return JOptionPane.showOptionDialog(null, "\"" + exeName + "\" failed with response code " + responseCode, "Error running \"" + exeName + "\"",
			        JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
		}
	}

	/**
	 * Shows an advanced troubleshooting failure option panel. By default, just return RETRY, but subclasses can
	 * override this behavior.
	 */
	public UserResponse showAdvancedTroubleshootingDialog(String command) {
		// Default handling retries the command.
		return UserResponse.RETRY;
	}
}
