/*
 * A checked exception that records which installation task failed, built from either a message or
 * a wrapped cause and read back through getTask.
 */
package com.lanveto.jinstallation;

public class InstallationTaskFailedException extends Exception
{
	private final JInstallationTask task;

	private static final long serialVersionUID = -4533387797530788353L;

	public InstallationTaskFailedException(JInstallationTask task, String message)
	{
		super(message);
		this.task = task;
	}
	
	/**
	 * With a cause, the message becomes the cause's toString().
	 */
	public InstallationTaskFailedException(JInstallationTask task, Exception e)
	{
		super(e);
		this.task = task;
	}

	public JInstallationTask getTask()
	{
		return task;
	}
}
