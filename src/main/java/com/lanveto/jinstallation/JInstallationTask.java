package com.lanveto.jinstallation;

import com.lanveto.jinstallation.graphicalinstall.StatusUpdateListener;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;

/**
 * A unit of work run by the front end. Each task supplies both execute and a matching rollback.
 */
abstract public class JInstallationTask
{
    /**
     * Null until setError is called.
     */
    private String error;
    private final JInstaller installer;
    
    public JInstallationTask(JInstaller installer)
    {
        this.installer = installer;
    }
    
    /**
     * Delegates to the owning installer, so it must not be null.
     */
    public boolean isChildInstaller()
    {
        return installer.isChildInstaller();
    }
    
    /**
     * Execute the task or throw a {@link InstallationTaskFailedException}
     * 
     * @param context the root installation context
     * @throws InstallationTaskFailedException if the installation fails for any
     *             reason
     */
    public abstract void execute(final InstallationContext context, final FileSystem fs,
            final StatusUpdateListener statusUpdateListener) throws InstallationTaskFailedException;
    
    /**
     * Undoes the work of this task.
     * 
     * @param context the root installation context
     * @throws InstallationTaskFailedException if the rollback fails for
     *             whatever reason
     */
    public abstract void rollback(final InstallationContext context,
            final StatusUpdateListener statusUpdateListener, boolean isUninstall)
                    throws InstallationTaskFailedException;

    /**
     * @return the maximum progress value of this task
     */
    public abstract int getMaxProgressValue(final InstallationContext context);

    /**
     * @return true if this task should be skipped
     */
    public abstract boolean shouldSkip(InstallationContext context);

	/**
	 * @return the error
	 */
	public String getError() {
		return error;
	}

	/**
	 * @param error the error to set
	 */
	public void setError(String error) {
		this.error = error;
	}
}
