/*
 * Runs one start, stop or restart instruction against a named service as an installation step.
 * When the task runs, the PathExtractor turns the installation context into a path. A controller
 * is then obtained from ServiceControllerFactory for that path and the service name, and the
 * instruction is dispatched through ServiceController.execute. Rollback builds a controller the
 * same way but always calls stop, whatever instruction the task was given.
 */
package com.lanveto.jinstallation.tools.service;

import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.JInstaller;
import com.lanveto.jinstallation.graphicalinstall.StatusUpdateListener;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;

/**
 * This installation task executes an instruction on a given service. This task
 * can start, stop, or restart a service.
 * 
 * @see ServiceController
 */
public class ServiceTask extends JInstallationTask {
	private final Instruction instruction;
	private final String serviceName;
	private final PathExtractor pathExtractor;

	/**
	 * The path is resolved lazily: this is called with the current context on each execute and
	 * rollback, not in the constructor.
	 */
	public interface PathExtractor {
		public String getPath(InstallationContext context);
	}

	public ServiceTask(JInstaller installer, String serviceName, Instruction instruction, PathExtractor extractor) {
		super(installer);
		this.serviceName = serviceName;
		this.instruction = instruction;
		this.pathExtractor = extractor;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute(InstallationContext context, FileSystem files, StatusUpdateListener listener)
			throws InstallationTaskFailedException {

		// Any exception, including one from the path extractor or the controller, is printed and
		// swallowed, so a failed service action does not become an
		// InstallationTaskFailedException.
		try {
			ServiceController serviceController = ServiceControllerFactory
					.getServiceController(pathExtractor.getPath(context), serviceName);
			serviceController.execute(instruction);

			// Give the service a moment to change state.
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMaxProgressValue(InstallationContext context) {
		return 10;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void rollback(InstallationContext context, StatusUpdateListener listener, boolean systemRollback)
			throws InstallationTaskFailedException {
		listener.updateStatus(1, "Stopping Services...");
		try {
			ServiceController serviceController = ServiceControllerFactory
					.getServiceController(pathExtractor.getPath(context), serviceName);
			serviceController.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean shouldSkip(InstallationContext context) {
		return false;
	}

}
