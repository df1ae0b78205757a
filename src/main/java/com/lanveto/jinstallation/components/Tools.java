package com.lanveto.jinstallation.components;

import com.lanveto.jinstallation.tools.linux.LinuxTools;

import java.awt.Component;
import java.awt.FlowLayout;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Small helpers shared by the installation panes.
 */
public class Tools {

	/**
	 * The first IPv4 address of an interface that is up and not loopback or virtual. Without one,
	 * the address of the local host name.
	 */
	public static InetAddress getLocalHostLANAddress() throws UnknownHostException {
		LinkedList<String> addresses = LinuxTools.getIpV4Addresses();
		return addresses.isEmpty() ? InetAddress.getLocalHost() : InetAddress.getByName(addresses.getFirst());
	}

	/**
	 * A titled border with 5 pixels of padding between the title line and the contents.
	 */
	public static Border createPaddedTitleBorder(String title) {
		return BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title), BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}

	/**
	 * A panel that lays the components out in a row with the given FlowLayout alignment.
	 */
	public static JPanel flow(int align, Component[] components) {
		JPanel panel = new JPanel(new FlowLayout(align));
		for (Component component : components) {
			panel.add(component);
		}
		return panel;
	}
}
