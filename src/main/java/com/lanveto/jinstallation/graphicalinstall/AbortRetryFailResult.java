package com.lanveto.jinstallation.graphicalinstall;

/**
 * What a failed attempt of an AbortRetryFailTask tells the user.
 */
public class AbortRetryFailResult {

	private final String message;
	private final String title;

	public AbortRetryFailResult(String message, String title) {
		this.message = message;
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}
}
