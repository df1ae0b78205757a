/*
 * Base for one page of the graphical installer. Each page keeps the StateChangeListener it was
 * built with and answers, for a given InstallationContext, whether it is skipped, whether Back and
 * Next are enabled, how it loads and saves its values and whether its input is valid. Pages get a
 * 5-pixel empty border unless they replace it.
 */
package com.lanveto.jinstallation.graphicalinstall;

import com.lanveto.jinstallation.InstallationContext;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public abstract class AbstractInstallationPane extends JPanel {
	
	private static final long serialVersionUID = 2214469227963390967L;
	protected final StateChangeListener listener;
	
	public AbstractInstallationPane(StateChangeListener listener) {
		this.listener = listener;
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}

	public abstract boolean shouldSkip(InstallationContext context);
	public abstract boolean isBackEnabled(InstallationContext context);
	public abstract boolean isNextEnabled(InstallationContext context);
	public abstract void loadValues(InstallationContext context);
	public abstract void saveValues(InstallationContext context);
	public abstract boolean validate(InstallationContext context);

	/**
	 * Builds a right-aligned label, for example as a caption next to an input field.
	 */
	protected JLabel createRightLabel(String text) {
		JLabel label = new JLabel(text);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		return label;
	}
}
