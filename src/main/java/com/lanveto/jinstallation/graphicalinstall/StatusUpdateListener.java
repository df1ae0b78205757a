package com.lanveto.jinstallation.graphicalinstall;

/**
 * Receives the progress of a running task: the progress is counted from the start of that task,
 * and a null description leaves the shown one as it is.
 */
public interface StatusUpdateListener {
	void updateStatus(int progress, String description);
}
