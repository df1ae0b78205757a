package com.lanveto.jinstallation.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible children from top to bottom at their preferred heights, vgap pixels apart.
 * The alignment places each child across the width: 0 centred, 1 right, 2 left, 3 stretched to
 * the full width. The anchor places the stack when the container is taller: 0 at the top, 1 in
 * the middle, 2 at the bottom.
 */
public class VerticalLayout implements LayoutManager {

	private static final int RIGHT = 1, LEFT = 2, FILL = 3;

	private final int vgap;
	private final int alignment;
	private final int anchor;

	public VerticalLayout(int vgap, int alignment, int anchor) {
		this.vgap = vgap;
		this.alignment = alignment;
		this.anchor = anchor;
	}

	@Override
	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		int width = parent.getWidth() - insets.left - insets.right;
		int y = insets.top + (parent.getHeight() - preferredLayoutSize(parent).height) * anchor / 2;
		for (Component c : parent.getComponents()) {
			if (!c.isVisible()) {
				continue;
			}
			Dimension size = c.getPreferredSize();
			int w = alignment == FILL ? width : Math.min(size.width, width);
			int x = insets.left + (alignment == LEFT || alignment == FILL ? 0 : alignment == RIGHT ? width - w : (width - w) / 2);
			c.setBounds(x, y, w, size.height);
			y += size.height + vgap;
		}
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		int width = 0;
		int height = 0;
		for (Component c : parent.getComponents()) {
			if (c.isVisible()) {
				Dimension size = c.getPreferredSize();
				width = Math.max(width, size.width);
				height += (height > 0 ? vgap : 0) + size.height;
			}
		}
		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}
}
