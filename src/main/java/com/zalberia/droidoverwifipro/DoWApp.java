/*
 * Plain holder of one app's display fields: icon, names, version, size, date and URI.
 */
package com.zalberia.droidoverwifipro;

import android.graphics.Bitmap;

public class DoWApp {
	public int type;
	public Bitmap icon;
	public String appname;
	public String pname;
	public String date;
	public String size;
	public String versionStr;
	public int versionInt;
	public String uri;
}
