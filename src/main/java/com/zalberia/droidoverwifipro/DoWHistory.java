/*
 * Plain holder of string fields describing one history entry's action, files and times.
 */
package com.zalberia.droidoverwifipro;

public class DoWHistory {
	public String icon;
	public String url;
	public String date;
	public String time;
	public String action;
	public String file1;
	public String file2;
	public String created;
}
