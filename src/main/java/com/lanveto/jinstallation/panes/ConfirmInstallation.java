/*
 * The page shown just before install or uninstall starts: a titled panel with a short explanation
 * whose title and text depend on the uninstall flag. It holds no input, so it is never skipped,
 * always allows Back and Next, loads and saves nothing and always validates.
 */
package com.lanveto.jinstallation.panes;

import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.components.Tools;
import com.lanveto.jinstallation.components.WrappingLabel;
import com.lanveto.jinstallation.graphicalinstall.AbstractInstallationPane;
import com.lanveto.jinstallation.graphicalinstall.StateChangeListener;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class ConfirmInstallation extends AbstractInstallationPane {

	private static final long serialVersionUID = -645616198586763001L;
	
	public ConfirmInstallation(StateChangeListener listener, boolean isUninstall) {
		super(listener);
		setLayout(new BorderLayout());
		// The base class's empty border is dropped, and the padded title border on the inner panel
		// takes its place.
		setBorder(null);
		JPanel border = new JPanel(new BorderLayout(0, 15));
		border.setBorder(Tools.createPaddedTitleBorder(isUninstall ? "Ready to Uninstall" : "Ready to Install"));
		String label = isUninstall ? "Setup is ready to being uninstallation. \r\n\r\nTo begin click the \"Uninstall\" button." : "Setup has all of the information necessary to begin installation. \r\n\r\nTo begin click the \"Install\" button.";
		WrappingLabel desc = new WrappingLabel(label);
		border.add(desc, BorderLayout.NORTH);
		// Placed at NORTH, the panel keeps its preferred height at the top instead of stretching
		// to fill the page.
		add(border, BorderLayout.NORTH);
	}
	
	@Override
	public boolean isBackEnabled(InstallationContext context) {
		return true;
	}

	@Override
	public boolean isNextEnabled(InstallationContext context) {
		return true;
	}

	@Override
	public void loadValues(InstallationContext context) {
		
	}

	@Override
	public void saveValues(InstallationContext context) {
		
	}

	@Override
	public boolean shouldSkip(InstallationContext context) {
		return false;
	}

	@Override
	public boolean validate(InstallationContext context) {
		return true;
	}

}
