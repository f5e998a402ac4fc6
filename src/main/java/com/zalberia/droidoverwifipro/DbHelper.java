/*
 * Stores bookmarks and an activity log in one SQLite database named dow, through a shared helper
 * reached by get(). Each record is written from a plain object, with its Date kept as epoch
 * milliseconds. Readers rebuild new objects by column position, so they depend on the column order
 * fixed in the CREATE TABLE statements. The log reader returns only the newest rows, in ascending
 * id order.
 */
package com.zalberia.droidoverwifipro;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 18;

    // Database Name
    private static final String DATABASE_NAME = "dow";

    private static DbHelper sInstance;


    /**
     * Creates the helper on the first call and returns that same instance afterwards; the
     * constructor reads DoWService.context at that moment, so it has to be set before the first
     * call.
     */
    public static DbHelper get() {
        if (sInstance == null) {
            sInstance = new DbHelper();
        }
        return sInstance;
    }

    /**
     * Opens the database using the service context.
     */
    public DbHelper() {
        super(DoWService.context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    /**
     * SQLiteOpenHelper calls this only when the database file is first created, so a new database
     * gets both tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
            createActivityTable(db);
            createBookmarkTable(db);
    }

    private void createActivityTable(SQLiteDatabase db)
    {
        // The column order here (id, type, before, after, created) is what getAllLogItems relies
        // on when it reads columns 0 to 4.
        String CREATE_LOG_TABLE = "CREATE TABLE " + DbLogItem.TABLE + " ( "
                + DbLogItem.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
                + DbLogItem.KEY_TYPE + " TEXT, "
                + DbLogItem.KEY_BEFORE + " TEXT, "
                + DbLogItem.KEY_AFTER + " TEXT, "
                + DbLogItem.KEY_CREATED + " INTEGER )";

        db.execSQL(CREATE_LOG_TABLE);
    }

    private void createBookmarkTable(SQLiteDatabase db)
    {
        // IF NOT EXISTS lets onUpgrade rerun this on a database that already holds the table
        // without an error; getAllBookmarkItems reads columns 0 to 4 in this order.
        String CREATE_BOOKMARK_TABLE = "CREATE TABLE IF NOT EXISTS " + "dow_bookmarks" + " ( "
                + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
                + "type" + " TEXT, "
                + "name" + " TEXT, "
                + "url" + " TEXT, "
                + "created" + " INTEGER )";

        db.execSQL(CREATE_BOOKMARK_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every version change only creates the bookmark table where it is missing; the log table is
        // never touched here.
        createBookmarkTable(db);
    }


    // ========== BOOKMARK ==========
    
    public void insertBookmarkItem(DbBookmarkItem item) 
    {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("type", item.type);
        values.put("name", item.name);
        values.put("url", item.url);
        // The Date is stored as milliseconds since the epoch and turned back into a Date with new
        // Date(long) on read.
        values.put("created", item.created.getTime());
        db.insert("dow_bookmarks",
                null,
                values);
    }

    public void deleteBookmarkItem(String id)
    {
		SQLiteDatabase db = getWritableDatabase();
		// The id is bound as a query argument, so a value matching no row deletes nothing.
		db.delete("dow_bookmarks", "id" + " = ?", new String[]{id});
	}

    public List<DbBookmarkItem> getAllBookmarkItems() {
        List<DbBookmarkItem> items = new ArrayList<DbBookmarkItem>();
        // Select DbBookmarkItem  Query

        String query = "SELECT  * FROM " + "dow_bookmarks" + " ORDER BY " + "id" + " DESC";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            // moveToFirst is false on an empty table, so the loop is skipped and an empty list is
            // returned; rows arrive highest id first.
            do {
            	DbBookmarkItem book = new DbBookmarkItem();
            	book.id = cursor.getLong(0);
            	book.type = cursor.getString(1);
            	book.name = cursor.getString(2);
            	book.url = cursor.getString(3);
                book.created = new Date(cursor.getLong(4));

                items.add(book);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return items;
    }

    
    
    // ========== LOG ==========
    public void insertLogItem(DbLogItem item) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DbLogItem.KEY_TYPE, item.type);
        values.put(DbLogItem.KEY_BEFORE, item.before);
        values.put(DbLogItem.KEY_AFTER, item.after);
        values.put(DbLogItem.KEY_CREATED, item.created.getTime());
        db.insert(DbLogItem.TABLE,
                null,
                values);
        db.close(); 
    }
    
    public void deleteLogItem(DbLogItem item)
    {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(DbLogItem.TABLE, DbLogItem.KEY_ID + " = ?", new String[]{String.valueOf(item.id)});
		db.close();
	}

	public List<DbLogItem> getAllLogItems(long historyCount) {
    	// A negative count is clamped to 0, which makes LIMIT 0 return an empty list.
    	if( historyCount < 0 )
    		historyCount = 0;
        List<DbLogItem> items = new ArrayList<DbLogItem>();
        // Select DbLogItem  Query
        String query = "SELECT  * FROM (SELECT  * FROM " + DbLogItem.TABLE + " ORDER BY " + DbLogItem.KEY_ID + " DESC LIMIT " + String.valueOf(historyCount) + ") ORDER BY " + DbLogItem.KEY_ID + " ASC";
        // The inner select takes the newest historyCount rows by id and the outer one reverses
        // them: with ids 1 to 10 and historyCount 3, the inner select yields 10, 9, 8 and the list
        // holds 8, 9, 10.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	DbLogItem item = new DbLogItem();
            	item.id = cursor.getLong(0);
            	item.type = cursor.getString(1);
            	item.before = cursor.getString(2);
            	item.after = cursor.getString(3);
                item.created = new Date(cursor.getLong(4));

                items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return items;
    }
	
	public List<DbLogItem> getLastLogItems(long historyCount) { 
		// Only delegates to getAllLogItems, so the same clamping and ordering apply.
		return getAllLogItems(historyCount);
    }
    
	public void deleteAllLog() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause removes every row of the log table; the bookmark table is left
        // unchanged.
        db.delete(DbLogItem.TABLE, null, null);
        db.close();
    }
}
