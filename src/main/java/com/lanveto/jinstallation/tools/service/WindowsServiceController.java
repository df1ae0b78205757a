/*
 * Controls a Windows service by name through the net and sc command-line tools. Start and stop run
 * net, then poll queryCurrentServiceState until one of three things happens: the target state
 * appears, the service is reported not installed, or about 30 seconds pass.
 * queryCurrentServiceState gets its answer by parsing sc query output. Restart instead writes a
 * batch file under the controller's path and runs it on a background thread without waiting for
 * it.
 */
package com.lanveto.jinstallation.tools.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

public class WindowsServiceController extends ServiceController {
	private final String serviceName;

	public WindowsServiceController(String path, String serviceName) {
		super(path);
		this.serviceName = serviceName;
	}

	@Override
	public boolean start() {
		return execute("net start", ServiceState.RUNNING);
	}

	@Override
	public boolean stop() {
		return execute("net stop", ServiceState.STOPPED);
	}

	@Override
	public boolean restart() {
		// True only means the batch file was written and the thread started; the service may not
		// have restarted yet, and the batch file's exit code is never checked.
		String filename = createRestartBatFile();
		if (filename != null) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						ProcessBuilder pb = new ProcessBuilder(filename, serviceName);
						pb.redirectErrorStream(true);
						Process process = pb.start();
						process.waitFor();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			Thread t = new Thread(r);
			t.setName("Restart " + serviceName + " Thread");
			// As a daemon, the thread does not hold the JVM open while the restart runs.
			t.setDaemon(true);
			t.start();
			return true;
		} else {
			System.err.println("The restart bat file was not created for some reason...");
		}
		return false;
	}

	private String createRestartBatFile() {
		Path restartBatchFilePath = Paths.get(getPath(), "bin/restart.bat");
		try {
			// The batch file runs net stop then net start with the service name as %1 and
			// overwrites any existing file. If the bin directory is missing, the write fails and
			// null is returned.
			Files.write(restartBatchFilePath, "net stop %1 & net start %1".getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return restartBatchFilePath.toAbsolutePath().toString();
	}

	private boolean execute(String command, ServiceState targetState) {
		try {
			ServiceState serviceState = queryCurrentServiceState();
			System.out.println("CurrentState: " + serviceState + ": " + serviceName);
			// A service reported as not installed is never sent a net command.
			if (serviceState == ServiceState.NOT_INSTALLED) {
				return false;
			}

			Runtime runtime = Runtime.getRuntime();
			Process proc = runtime.exec(command + " " + serviceName);
			System.out.println(getProcessOutput(proc));
			proc.waitFor();

			// Polls every 500 ms within a 30000 ms budget, so at most 60 queries, plus the time
			// each sc call takes.
			int iterationDuration = 500;
			long timeout = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
			long iterations = timeout / iterationDuration;
			for (int i = 0; i < iterations; i++) {
				serviceState = queryCurrentServiceState();
				if (serviceState == targetState) {
					return true;
				}

				// The service is gone, so waiting is pointless.
				if (serviceState == ServiceState.NOT_INSTALLED) {
					return false;
				}

				Thread.sleep(iterationDuration);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	private static String getProcessOutput(Process proc) {
		StringBuilder output = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				output.append(line);
			}

			proc.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return output.toString();
	}

	@Override
	public ServiceState queryCurrentServiceState() {
		int state = -1;

		try {
			// add the command
			String[] command = new String[] { "sc", "query", serviceName };
			// execute the command
			ProcessBuilder pb = new ProcessBuilder(command);
			pb.redirectErrorStream(true);
			Process process = pb.start();
			process.getOutputStream().close();
			StringBuilder sb = new StringBuilder();
			String line;

			try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				while ((line = br.readLine()) != null) {
					sb.append(line).append("\r\n");
				}
			}

			process.waitFor();
			// Any occurrence of 1060 after the first character of the output is treated as not
			// installed.
			if (sb.indexOf("1060") > 0) {
				return ServiceState.NOT_INSTALLED;
			}

			// Takes the single character 21 positions after the start of STATE and parses it. A
			// non-digit gives 0 and an exception leaves -1; both map to UNKNOWN below.
			int index = sb.indexOf("STATE");
			index += 21;
			String result = sb.substring(index, index + 1);
			state = getSafeInt(result);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		switch (state) {
		case 1:
			return ServiceState.STOPPED;
		case 2:
			return ServiceState.START_PENDING;
		case 3:
			return ServiceState.STOP_PENDING;
		case 4:
			return ServiceState.RUNNING;
		default:
			return ServiceState.UNKNOWN;
		}
	}

	private static int getSafeInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}
}
