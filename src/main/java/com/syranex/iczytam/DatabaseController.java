/*
 * Reads and writes the app's SQLite data through a DatabaseHelper: book names with their plistPos
 * in the books table, and the root path, first-launch flag and subscription state in the settings
 * table. open() must run before any other method, because database stays null until then. The
 * settings getters read only the first row, which is the single row DatabaseHelper.onCreate
 * inserts. checkFirstTime both reads and clears its flag, so it returns true at most once per
 * database.
 */
package com.syranex.iczytam;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DatabaseController {
	private final String		TAG="DATABASE_CONTROLLER";
	/**
	 * Null until open() assigns the writable database, and every query and update goes through it.
	 */
	private SQLiteDatabase 		database=null;
	private DatabaseHelper		dbHelper=null;
	
	public DatabaseController(Context context){
		dbHelper=new DatabaseHelper(context);
	}
	
	public void open() throws SQLException{
		database=dbHelper.getWritableDatabase();
	}
	
	public void close(){
		dbHelper.close();
	}
	
	public File getAppRootDir(){
		// Returns the root path from the first settings row, which onCreate seeds with the app's
		// internal files directory.
		Cursor cursor=database.query(DatabaseHelper.TABLE_SETTINGS,new String[]{DatabaseHelper.COLUMN_ROOT},null,null,null,null,null);
		
		cursor.moveToFirst();
		int columnIndex=cursor.getColumnIndex(DatabaseHelper.COLUMN_ROOT);
		String root=cursor.getString(columnIndex);
		cursor.close();
		
		return new File(root);
	}
	
	/**
	 * Expects a row named recName to exist, because with no match moveToFirst fails and reading
	 * the cursor throws.
	 */
	public BookPair getUserBook(String recName){
		Cursor cursor=database.query(DatabaseHelper.TABLE_BOOKS,
				   new String[] {DatabaseHelper.COLUMN_BOOK,DatabaseHelper.COLUMN_PLIST_POS},
				   DatabaseHelper.COLUMN_BOOK+" = ?",
				   new String[]{recName},
				   null,
				   null,
				   null);
		cursor.moveToFirst();
		int columnIndex=cursor.getColumnIndex(DatabaseHelper.COLUMN_BOOK);
		String book=cursor.getString(columnIndex);
		
		columnIndex=cursor.getColumnIndex(DatabaseHelper.COLUMN_PLIST_POS);
		int plist=cursor.getInt(columnIndex);
		
		cursor.close();
		return new BookPair(book,plist);
	}
	
	public List<String> getAllUserBooks(){
		 Cursor cursor = database.query(DatabaseHelper.TABLE_BOOKS,
				 new String[] {DatabaseHelper.COLUMN_BOOK},
				 null,
				 null,
				 null,
				 null,
				 null);
		 // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
		 // skipped and an empty list is returned.
		 cursor.moveToFirst();
		 int columnIndex=cursor.getColumnIndex(DatabaseHelper.COLUMN_BOOK);
		 List<String> userBooks=new ArrayList<String>();
		 while(!cursor.isAfterLast()){
			 String book=cursor.getString(columnIndex);
			 userBooks.add(book);
			 cursor.moveToNext();
		 }
		 
		 cursor.close();
		 return userBooks;
	}
	
	public void removeUserBook(String name){
		database.delete(DatabaseHelper.TABLE_BOOKS,DatabaseHelper.COLUMN_BOOK+" = ?",new String[]{name});
	}
	
	/**
	 * Inserts without checking for an existing name, so calling it twice for one book leaves two
	 * rows, and removeUserBook deletes both.
	 */
	public void addUserBook(String name, int plistPos){
		ContentValues value=new ContentValues();
		value.put(DatabaseHelper.COLUMN_BOOK, name);
		value.put(DatabaseHelper.COLUMN_PLIST_POS, plistPos);
		database.insert(DatabaseHelper.TABLE_BOOKS, 
				   		null, 
				   		value);

	}

	public boolean checkIfBought(String name){
		boolean ret = false;
		
		Cursor cursor=database.query(DatabaseHelper.TABLE_BOOKS,
				   new String[] {DatabaseHelper.COLUMN_BOOK},
				   DatabaseHelper.COLUMN_BOOK+" = ?",
				   new String[]{name},
				   null,
				   null,
				   null);
		// Any count of one or more means bought, so duplicate rows still give true.
		int rows = cursor.getCount();
		if (rows >=1 ) {
			ret = true;
		}
		cursor.close();
		return ret;
	}
	
	public boolean checkFirstTime(){
		
		Cursor cursor=database.query(DatabaseHelper.TABLE_SETTINGS,new String[]{DatabaseHelper.COLUMN_FIRST},null,null,null,null,null);
		cursor.moveToFirst();
		
		int index=cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_FIRST);
		int first=cursor.getInt(index);
		cursor.close();
		
		// The flag is cleared in the same call that reads it. The first call after onCreate sees 1
		// and returns true, and later calls see 0 and return false. The update has no where
		// clause, so it writes every settings row.
		if (first==1){
			// Zapisz, ze juz NIE FIRST
			ContentValues values=new ContentValues();
			values.put(DatabaseHelper.COLUMN_FIRST, 0);
			database.update(DatabaseHelper.TABLE_SETTINGS, 
							values, 
							null,
							null);
		}
		
		return (first==1)?true:false;
	}
	
	public boolean isSubscriptionEnabled(){
		Cursor cursor=database.query(DatabaseHelper.TABLE_SETTINGS,new String[]{DatabaseHelper.COLUMN_SUB},null,null,null,null,null);
		cursor.moveToFirst();
		
		int index=cursor.getColumnIndex(DatabaseHelper.COLUMN_SUB);
		// Only the stored flag is read here, and the expiration time is not compared.
		int subscription=cursor.getInt(index);
		cursor.close();
		
		return (subscription==1)?true:false;
	}
	
	
	/**
	 * 
	 * @return data ważnosci subskrypcji
	 */
	public long getSubscriptionExpiration(){
		Cursor cursor=database.query(DatabaseHelper.TABLE_SETTINGS, new String[]{DatabaseHelper.COLUMN_EXP}, null, null, null, null, null);
		cursor.moveToFirst();
		
		int index=cursor.getColumnIndex(DatabaseHelper.COLUMN_EXP);
		long time=cursor.getLong(index);
		cursor.close();
		return time;
	}
	
	/**
	 * Adds 30 calendar days to the current time, so a call on 15 January stores an expiration on
	 * 14 February. The flag and this millisecond timestamp are written in one update.
	 */
	public void setSubscriptionEnabled(){
		Calendar cal=Calendar.getInstance();
		//+30 dni do przodu kiedy subscr sobie skonczy
		cal.add(Calendar.DAY_OF_MONTH, 30);
		
		ContentValues values=new ContentValues();
		values.put(DatabaseHelper.COLUMN_SUB, 1);
		values.put(DatabaseHelper.COLUMN_EXP, cal.getTimeInMillis());
		// Tabela ustawien ma jeden wiersz, ktory czytaja pozostale metody
		database.update(DatabaseHelper.TABLE_SETTINGS, 
						values, 
						null,
						null);
	}
	
	public void dumpUserBooks(){
		List<String> lista=getAllUserBooks();
		for(String key:lista){
			Log.wtf("DATABASE_CONTROLLER dump",key);
		}
	}
}
