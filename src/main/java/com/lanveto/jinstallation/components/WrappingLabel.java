/*
 * A read-only text area that looks like a label: the label font, word-wrapped lines and a
 * transparent background.
 */
package com.lanveto.jinstallation.components;

import javax.swing.JTextArea;
import javax.swing.UIManager;

public class WrappingLabel extends JTextArea {

	private static final long serialVersionUID = -8567832084537061669L;

	public WrappingLabel(String text) {
		super();
		setFont(UIManager.getFont("Label.font"));
		setEditable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(false);
		setText(text);
	}
}
