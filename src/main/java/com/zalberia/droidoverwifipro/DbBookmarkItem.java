/*
 * Plain record for one bookmark row, stamped with its creation time.
 */
package com.zalberia.droidoverwifipro;

import java.util.Date;

public class DbBookmarkItem {
	public long id;
	public String type;
	public String name;
	public String url;
	public Date created = new Date();
}
