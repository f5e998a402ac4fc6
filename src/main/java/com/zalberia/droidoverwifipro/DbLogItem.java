/*
 * Holds one activity log row for DbHelper, plus the table and column names it builds SQL from;
 * created defaults to the time the object is constructed.
 */
package com.zalberia.droidoverwifipro;

import java.util.Date;

public class DbLogItem {
	public long id;
	public String type;
	public String before;
	public String after;
	public Date created = new Date();

	public static final String TABLE = "dow_activity_log";

	// Table Columns names
	public static final String KEY_ID = "id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_BEFORE = "before";
	public static final String KEY_AFTER = "after";
	public static final String KEY_CREATED = "created";

	public static final String[] COLUMNS = { KEY_ID, KEY_TYPE, KEY_BEFORE, KEY_AFTER, KEY_CREATED };
	
	
}
