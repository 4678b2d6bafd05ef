/*
 * Defines the two-table schema and creates it the first time the database file is opened, seeding
 * the settings table with its single row. onUpgrade drops both tables and rebuilds them through
 * onCreate. As a result, any version change discards saved books and resets the settings row,
 * including the first-launch flag.
 */
package com.syranex.iczytam;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String TABLE_BOOKS 			= "books";
	public static final String TABLE_SETTINGS 		= "settings";
	
	public static final String COLUMN_ID 			= "_id";
	public static final String COLUMN_BOOK 			= "name";
	public static final String COLUMN_PLIST_POS		= "plistPosition";
	public static final String COLUMN_ROOT 			= "root";
	public static final String COLUMN_AUTO_D		= "autoDownload";
	public static final String COLUMN_FIRST			= "firstLaunch";
	public static final String COLUMN_SUB			= "subscription";
	public static final String COLUMN_EXP			= "expiration";

	private static final String	DATABASE_NAME 		= "iczytam.db";
	/**
	 * Raising this number makes the platform call onUpgrade on the next open.
	 */
	private static final int	DATABASE_VERSION 	= 1;
	private static final String TAG="DATABASE_HELPER";

	
	
	private static final String CREATE_BOOK_TABLE = "create table "
			+ TABLE_BOOKS + "("
			+ COLUMN_ID 			+ " integer primary key autoincrement, " 
			+ COLUMN_BOOK 			+ " text not null, " 
			+ COLUMN_PLIST_POS		+ " integer not null"
			+ ");";

	private static final String CREATE_SETTINGS_TABLE = "create table "
			+ TABLE_SETTINGS + "("
			+ COLUMN_ID 			+ " integer primary key autoincrement, " 
			+ COLUMN_ROOT			+ " text, "
			+ COLUMN_AUTO_D			+ " integer, "
			+ COLUMN_FIRST			+ " integer, "
			+ COLUMN_SUB			+ " integer, "
			+ COLUMN_EXP			+ " integer"
			+ ");";
	
	/**
	 * Kept so that onCreate can read the app's internal files directory for the default root.
	 */
	private final Context context;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_BOOK_TABLE);
		database.execSQL(CREATE_SETTINGS_TABLE);
		
		// Domyslnie ustawiamy autoDownload=true
		ContentValues values=new ContentValues();
		// Seeds root with the internal files path, autoDownload with 1, firstLaunch with 1 and
		// subscription with 0. Expiration stays unset until setSubscriptionEnabled writes it.
		values.put(DatabaseHelper.COLUMN_ROOT, context.getFilesDir().getPath());
		values.put(DatabaseHelper.COLUMN_AUTO_D, 1);
		values.put(DatabaseHelper.COLUMN_FIRST, 1);
		values.put(DatabaseHelper.COLUMN_SUB, 0);
		database.insert(DatabaseHelper.TABLE_SETTINGS, 
						   		null, 
						   		values);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_BOOKS);
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_SETTINGS);
		onCreate(db);
	}

}
