package com.lanveto.jinstallation.tools.service;

/**
 * This class communicates with native services to send low level tasks (e.g.
 * start, stop, restart).
 * 
 * It also reports basic states of various services.
 * 
 */
public abstract class ServiceController {

	/**
	 * Implementations report success as a boolean instead of throwing.
	 */
	public abstract boolean start();

	public abstract boolean stop();

	public abstract boolean restart();

	public abstract ServiceState queryCurrentServiceState();

	private final String path;

	public ServiceController(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The boolean results are not returned. Callers that need to know about success should call
	 * start, stop or restart directly.
	 */
	public void execute(Instruction instruction) {
		switch (instruction) {
		case START:
			start();
			break;
		case STOP:
			stop();
			break;
		case RESTART:
			restart();
			break;
		default:
			throw new Error("unhandled instruction: " + instruction);
		}
	}
}
