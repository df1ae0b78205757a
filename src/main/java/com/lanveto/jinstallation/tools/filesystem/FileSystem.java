/*
 * Keeps a flat list of FileNode entries added by add, and getFileNodeList selects those at or
 * below a path.
 */
package com.lanveto.jinstallation.tools.filesystem;

import java.util.ArrayList;

public class FileSystem {
	
	private ArrayList<FileNode> list;
	
	public FileSystem() {
		this.list = new ArrayList<FileNode>();
	}
	
	public void add(final String path, final boolean isDirectory, final long lastModified) {
		this.list.add(new FileNode(path, isDirectory, lastModified));
	}
	
	public ArrayList<FileNode> getFileNodeList(final String source) {
		ArrayList<FileNode> nodes = new ArrayList<FileNode>();
		for (FileNode n : this.list) {
			// Appending "/" keeps siblings out: for source "/opt/app", "/opt/app/x" matches but
			// "/opt/app2" does not. Matches keep insertion order.
			if (n.getPath().startsWith(source + "/") || n.getPath().equals(source)) {
				nodes.add(n);
			} // end if
		} // end for
		
		return nodes;
	}
}
