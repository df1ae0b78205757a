package com.lanveto.jinstallation.graphicalinstall;

/**
 * Lets a pane or an installer turn the wizard's Back and Next buttons on and off.
 */
public interface StateChangeListener {
	void enableBack(boolean enable);

	void enableNext(boolean enable);
}
