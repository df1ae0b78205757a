package com.lanveto.jinstallation.tools.service;

import java.io.File;

/**
 * This class communicates with native Linux services to send low level tasks
 * (e.g. start, stop, restart).
 * 
 * It also reports basic states of various services.
 * 
 */
public class LinuxServiceController extends ServiceController {

	private final String serviceFileName;

	/**
	 * serviceFileName is the name of a script under /etc/init.d and may be null, in which case
	 * every instruction returns false.
	 */
	public LinuxServiceController(String path, String serviceFileName) {
		super(path);
		this.serviceFileName = serviceFileName;
	}

	@Override
	public boolean start() {
		return instructService(Instruction.START);
	}

	@Override
	public boolean stop() {
		return instructService(Instruction.STOP);
	}

	@Override
	public boolean restart() {
		return instructService(Instruction.RESTART);
	}

	@Override
	public ServiceState queryCurrentServiceState() {
		// Linux always reports UNKNOWN, whatever the script is doing.
		return ServiceState.UNKNOWN;
	}

	/**
	 * Returns true only when the script exits with status 0. A null name, a missing script or any
	 * exception gives false.
	 */
	private boolean instructService(Instruction instruction) {
		if (serviceFileName == null) {
			System.out.println("Can't do anything with a null serviceFileName.");
			return false;
		}

		String serviceFile = "/etc/init.d/" + serviceFileName;
		if (new File(serviceFile).exists() == false) {
			System.out.println("Can't start/stop service because script doesn't exist: " + serviceFile);
			return false;
		}

		Process proc;
		try {
			String[] cmd = new String[] { "nohup", serviceFile, instruction.getCommand() };
			ProcessBuilder pb = new ProcessBuilder(cmd);
			// Stderr is merged into stdout, and both go to /dev/null: a daemon that the script
			// starts inherits them, so they must not be a pipe that this installer waits on.
			pb.redirectErrorStream(true);
			pb.redirectOutput(new File("/dev/null"));
			proc = pb.start();
			return proc.waitFor() == 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
