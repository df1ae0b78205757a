/*
 * Turns a shell command's exit code into a user response. A code equal to the expected one is
 * SUCCESS; otherwise an error dialog offering Retry and Abort decides.
 */
package com.lanveto.jinstallation.tools;

import javax.swing.JOptionPane;

public class DefaultResponseHandler extends ResponseHandler {

    private final int expectedResponse;
	private final String customErrorTitle, customErrorMessage;

	public DefaultResponseHandler(int expectedResponse, String customErrorTitle, String customErrorMessage) {
		this.expectedResponse = expectedResponse;
		this.customErrorTitle = customErrorTitle;
		this.customErrorMessage = customErrorMessage;
	}



	@Override
	public UserResponse handleShellResponse(int responseCode, String exeName, String command, String details) {

    	if (this.expectedResponse == Integer.MIN_VALUE && responseCode == Integer.MIN_VALUE) {
    		return UserResponse.SUCCESS;
		} else if (responseCode == this.expectedResponse) {
    		return UserResponse.SUCCESS;
		} else {
    		String[] options = new String[] { "Retry", "Abort" };
			int dialogResult = showErrorDialog(exeName, responseCode, options, this.customErrorTitle, this.customErrorMessage);
			// The dialog result is the index of the chosen option: 0 (Retry) or a closed dialog
			// gives RETRY, 1 gives ABORT, and any other value is thrown as an Error.
			switch(dialogResult) {
				case 0:
				case JOptionPane.CLOSED_OPTION:
					return UserResponse.RETRY;
				case 1:
					return UserResponse.ABORT;
				default:
					throw new Error("Unhandled Result Type: " + dialogResult);
			}
		}
	}

}
