/*
 * Manages the app's local SQLite database as one shared helper with one cached writable
 * connection. getInstance builds the helper from the application context, and
 * getMyWriteableDatabase opens the connection through that instance. The query, insert, update and
 * delete helpers all go through that connection. They take a table name and a raw where clause
 * with no bind arguments. On first open, onCreate builds twelve tables. On a version change,
 * onUpgrade rebuilds only the department table and carries its rows over.
 */
package com.lanvizo.smartboss.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes existing installs run onUpgrade on their next open.
	 */
	private static final int DATABASE_VERSION = 5;	
	private static final String TAG = "DatabaseHelper";
	private static final String DATABASE_NAME = "smartboss.db";

	private static DatabaseHelper mInstance;
	/**
	 * Static, so every caller shares one connection once it is opened.
	 */
	private static SQLiteDatabase mWritableDatabase;
	
	
	
	/**
	 * Not synchronized: the first call creates the helper, and later calls return it whatever
	 * context they pass.
	 */
	public static DatabaseHelper getInstance(Context ctx) {
		/**
		 * use the application context so that an Activity's
		 * context is not accidentally leaked.
		 */
		if (mInstance == null) {
			mInstance = new DatabaseHelper(ctx.getApplicationContext());
		}
		return mInstance;
	}
	
	/**
	 * Requires getInstance to have run first, since the connection is opened through mInstance and
	 * not through this object.
	 */
	public SQLiteDatabase getMyWriteableDatabase() {
		if (mWritableDatabase == null) {
			mWritableDatabase = mInstance.getWritableDatabase();
		}
		return mWritableDatabase;		
	}
	
	public Cursor getAll(String tablename, String where) {
		// Passing null columns returns every column. A null where returns every row.
		return getMyWriteableDatabase().query(tablename, null, where, null, null,null,null);
	}
	
	public Cursor getAllAndOrder(String tablename,String where, String orderby) {
		return getMyWriteableDatabase().query(tablename, null, where, null, null,null,orderby);
	}
	
	public void update(String tablename, ContentValues values, String where) {
		// A null where updates every row in the table.
		getMyWriteableDatabase().update(tablename, values, where, null);
	}
	
	public void delete(String tablename, String where){
		getMyWriteableDatabase().delete(tablename, where, null);
	}
	public void deleteAll(String tablename){
		// Passing a null where clause deletes all rows, but the table itself stays.
		getMyWriteableDatabase().delete(tablename, null, null);
	}
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not yet exist.
		bootstrapDB(db);
	}
	/**
	 * Create the tables of a new DATABASE
	 */
	private void bootstrapDB(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE track_events (_id INTEGER PRIMARY KEY,event_id TEXT,title TEXT,placename TEXT,type TEXT,employee_pky TEXT,description TEXT,longitude TEXT,latitude TEXT,urgent TEXT,keyword_id TEXT,start_time TIME,end_time TIME,attachment TEXT,tracking TEXT,status TEXT);");

		db.execSQL("CREATE TABLE company (_id INTEGER PRIMARY KEY,name TEXT,employee_pky TEXT,fqdn TEXT);");
		
		db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY,message TEXT,event TEXT,is_checked INTEGER,time TIME);");
		
		db.execSQL("CREATE TABLE department (_id INTEGER PRIMARY KEY ,department_id TEXT,manager_id TEXT,name TEXT,manager_pky TEXT,share_option TEXT,fqdn TEXT);");
		
		db.execSQL("CREATE TABLE keyword (_id INTEGER PRIMARY KEY,keyword_id TEXT,name TEXT,displayOrder TEXT,address TEXT,longitude TEXT,latitude TEXT,phone TEXT,contactName TEXT,note TEXT);");
	
		db.execSQL("CREATE TABLE employee (_id INTEGER PRIMARY KEY,name TEXT,department_id TEXT,email TEXT,phone TEXT,gowork TEXT,offwork TEXT,card_id TEXT,image TEXT,checkin INTEGER,picture_url TEXT,employee_pky TEXT,fqdn TEXT);");
		
		db.execSQL("CREATE TABLE leave_ticket (_id INTEGER PRIMARY KEY,time TEXT,leave_id TEXT,type TEXT,email TEXT,supervisor TEXT,deputy TEXT,description TEXT,longitude TEXT,latitude TEXT,deputy_pky TEXT,supervisor_pky TEXT,start_time TIME,end_time TIME,fqdn TEXT,status TEXT);");
		
		db.execSQL("CREATE TABLE event_ticket (_id INTEGER PRIMARY KEY,time TEXT,event_id TEXT,title TEXT,placename TEXT,type TEXT,employee_pky TEXT,email TEXT,description TEXT,longitude TEXT,latitude TEXT,urgent TEXT,keyword_id TEXT,start_time TIME,end_time TIME,fqdn TEXT,unread INTEGER,attachment TEXT,status TEXT);");
		
		db.execSQL("CREATE TABLE event_status (_id INTEGER PRIMARY KEY,type_id TEXT,name TEXT);");
		
		db.execSQL("CREATE TABLE event_notes (_id INTEGER PRIMARY KEY,event_id TEXT,note_id TEXT,employee_pky TEXT,keyword_id TEXT,is_checked INTEGER,content TEXT,time TEXT);");
		
		db.execSQL("CREATE TABLE event_type (_id INTEGER PRIMARY KEY,type_id TEXT,icon TEXT,type TEXT);");
		
		db.execSQL("CREATE TABLE leave_type (_id INTEGER PRIMARY KEY,type_id TEXT,type TEXT);");
	}
	

	/**
	 * Ignores oldVersion and newVersion, so every upgrade step repeats the same rebuild. Tables
	 * other than department keep their schema and data.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "DATABASE UPGRADE");
		// Recreate the department table, keeping its existing rows
		Cursor c = db.query("department", null, "", null, null, null, null);
		List<ContentValues> departments = new ArrayList<ContentValues>();
		while(c.moveToNext()){
			ContentValues v = new ContentValues();
			// Copies every column, including _id, so reinserted rows keep their original ids.
			DatabaseUtils.cursorRowToContentValues(c, v);
			departments.add(v);
			
		}
		// Closed before the drop, because the cursor reads from the table about to be removed.
		c.close();
		db.execSQL("DROP TABLE IF EXISTS department");
		db.execSQL("CREATE TABLE department (_id INTEGER PRIMARY KEY ,department_id TEXT,manager_id TEXT,name TEXT,manager_pky TEXT,share_option TEXT,fqdn TEXT);");
		
		// The reinserts run in one transaction, so they commit together.
		db.beginTransaction();
		for (int i = 0; i < departments.size(); i++) {
			db.insert("department", null, departments.get(i));
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		Log.d(TAG, "DATABASE UPGRADE DONE");
	}
	
	public long insert(String tablename, ContentValues values) {
		// Returns the new row id, or -1 if the insert fails.
		return getMyWriteableDatabase().insert(tablename, null, values);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return getMyWriteableDatabase().rawQuery(sql, selectionArgs);
	}

}
