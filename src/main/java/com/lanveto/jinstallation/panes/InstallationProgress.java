/*
 * The page shown while installation runs: a titled panel with a description, a progress bar and a
 * right-aligned label naming the current task. Callers set the bar's maximum, then push progress
 * values and task texts through the public setters. Back and Next are always disabled on this
 * page, so the user cannot leave it through them, and it holds no values to load, save or check.
 */
package com.lanveto.jinstallation.panes;

import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.components.Tools;
import com.lanveto.jinstallation.components.VerticalLayout;
import com.lanveto.jinstallation.components.WrappingLabel;
import com.lanveto.jinstallation.graphicalinstall.AbstractInstallationPane;
import com.lanveto.jinstallation.graphicalinstall.StateChangeListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class InstallationProgress extends AbstractInstallationPane {
	
	private static final long serialVersionUID = 4930875330794347457L;
	private JLabel taskDesc;
	private JProgressBar bar;
	
	public InstallationProgress(StateChangeListener listener) {
		super(listener);
		setLayout(new BorderLayout());
		setBorder(null);
		JPanel border = new JPanel(new BorderLayout(0, 15));
		border.setBorder(Tools.createPaddedTitleBorder("Installation Progress"));
		WrappingLabel desc = new WrappingLabel("Please wait for the installation to complete.");
		border.add(desc, BorderLayout.NORTH);
		// Two rows with a 5-pixel horizontal gap: the bar on top and the task label below it.
		JPanel grid = new JPanel(new GridLayout(2, 1, 5, 0));
		
		bar = new JProgressBar();
		grid.add(bar);
		taskDesc = new JLabel("Preparing to Install...");
		grid.add(Tools.flow(FlowLayout.RIGHT, new Component[]{taskDesc}));
		JPanel flow = new JPanel(new VerticalLayout(0, 3, 0));
		flow.add(grid);
		border.add(flow, BorderLayout.CENTER);
		
		add(border, BorderLayout.NORTH);
	}

	@Override
	public boolean isBackEnabled(InstallationContext context) {
		return false;
	}

	@Override
	public boolean isNextEnabled(InstallationContext context) {
		return false;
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
	
	/**
	 * Sets the value that counts as complete; setProgress values are measured against it.
	 */
	public void setMaxValue(int max) {
		bar.setMaximum(max);
	}
	
	public void setProgress(int value) {
		bar.setValue(value);
		// Validating and repainting right after the change redraws the bar with the new value.
		bar.validate();
		bar.repaint();
	}
	
	public int getProgress() {
		return bar.getValue();
	}
	
	public void setTaskDescription(String desc) {
		taskDesc.setText(desc);
		// Revalidated so that a longer or shorter description is laid out again before it is
		// repainted.
		taskDesc.validate();
		taskDesc.repaint();
	}

}
