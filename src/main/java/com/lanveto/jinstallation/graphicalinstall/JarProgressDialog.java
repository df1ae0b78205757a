package com.lanveto.jinstallation.graphicalinstall;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Small window with a progress bar, shown while the setup jar loads. Each call hands its work to
 * the Swing event thread, so isShowing turns true a moment after showDialog.
 */
public class JarProgressDialog {

	private final JDialog dialog = new JDialog();
	private final JProgressBar bar = new JProgressBar(0, 100);

	public JarProgressDialog() {
		JPanel pane = new JPanel(new BorderLayout(0, 5));
		pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		pane.add(new JLabel("Loading installation files..."), BorderLayout.NORTH);
		pane.add(bar, BorderLayout.CENTER);
		dialog.setTitle("Loading");
		dialog.setContentPane(pane);
		dialog.setSize(300, 90);
		dialog.setLocationRelativeTo(null);
	}

	public void showDialog() {
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
	}

	/**
	 * The number of entries is not known in advance, so a tick only keeps the bar moving.
	 */
	public void onProgress() {
		SwingUtilities.invokeLater(() -> bar.setIndeterminate(true));
	}

	/**
	 * @param percentage from 0 to 1
	 */
	public void setProgressPercentage(double percentage) {
		SwingUtilities.invokeLater(() -> {
			bar.setIndeterminate(false);
			bar.setValue((int) (percentage * 100));
		});
	}

	public void hideDialog() {
		SwingUtilities.invokeLater(dialog::dispose);
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}
}
