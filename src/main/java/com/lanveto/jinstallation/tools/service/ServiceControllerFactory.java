package com.lanveto.jinstallation.tools.service;

/**
 * Hands out the service controller that fits the operating system this installer runs on.
 */
public class ServiceControllerFactory {

	/**
	 * A WindowsServiceController on Windows, a LinuxServiceController, driving the init.d script
	 * named serviceName, everywhere else.
	 */
	public static ServiceController getServiceController(String path, String serviceName) {
		if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
			return new WindowsServiceController(path, serviceName);
		}
		return new LinuxServiceController(path, serviceName);
	}
}
