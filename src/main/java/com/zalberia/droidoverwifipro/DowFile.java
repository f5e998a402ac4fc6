package com.zalberia.droidoverwifipro;

/**
 * One entry of a storage listing; RunnableDir fills in a folder's size.
 */
public class DowFile {
	public String name;
	public String path;
	public boolean dir;
	/**
	 * The count in bytes; size holds the same value formatted for display.
	 */
	public long isize;
	public String size;
}
