package com.lanveto.jinstallation.tools.service;

/**
 * Instruction pairs a low level service action with the command word that is
 * passed to the native service scripts.
 * 
 */
public enum Instruction {
	/**
	 * Each command word is passed as the argument that follows the init.d script path.
	 */
	START("start"), STOP("stop"), RESTART("restart");

	private final String command;

	Instruction(String command) {
		this.command = command;
	}

	public String getCommand() {
		return command;
	}
}
