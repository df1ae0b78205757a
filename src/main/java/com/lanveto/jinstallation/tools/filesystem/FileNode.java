/*
 * Holds one file-system entry as a path, a directory flag and a modification time, plus a list of
 * child nodes that addNode fills. The file name is derived from the path text, not read from disk.
 */
package com.lanveto.jinstallation.tools.filesystem;

import java.util.ArrayList;

public class FileNode {
	
	private String path;
	private boolean isDirectory;
	private long lastModified;
	private ArrayList<FileNode> children;
	
	public FileNode(final String path, final boolean isDirectory, final long lastModified) {
		this.path = path;
		this.isDirectory = isDirectory;
		this.lastModified = lastModified;
		
		this.children = new ArrayList<FileNode>();
	}
	
	public void addNode(final String name, final boolean isDirectory, final long lastModified) {
		this.children.add(new FileNode(name, isDirectory, lastModified));
	}
	
	/**
	 * The live list is returned, so a caller that adds or removes entries changes this node's
	 * children.
	 */
	public ArrayList<FileNode> getChildren() {
		return this.children;
	}
	
	public boolean isDirectory() {
		return this.isDirectory;
	}
	
	public String getPath() {
		return this.path;
	}
	
	public long getLastModified() {
		return this.lastModified;
	}
	
	public String getFileName() {
		return getFileName(this.path);
	}
	
	private static String getFileName(final String path) {
		// With no '/', lastIndexOf gives -1 and the whole path is returned; "a/b.txt" gives
		// "b.txt", and a path ending in '/' gives an empty name.
		int i = path.lastIndexOf('/');
		return path.substring(i + 1);
	}
}
