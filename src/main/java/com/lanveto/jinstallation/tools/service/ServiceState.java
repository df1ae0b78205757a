package com.lanveto.jinstallation.tools.service;

/**
 * ServiceState is a way of expressing a state of a service.
 */
public enum ServiceState {
	/**
	 * UNKNOWN covers any state that couldn't be read or parsed.
	 */
	UNKNOWN, NOT_INSTALLED, RUNNING, STOP_PENDING, START_PENDING, STOPPED
}
