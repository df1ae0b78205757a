/*
 * Callback that decides from the installation context whether a task is skipped.
 */
package com.lanveto.jinstallation.tasks;

import com.lanveto.jinstallation.InstallationContext;

public interface ShouldSkipDelegate {
	public boolean shouldSkip(InstallationContext context);
}
