/*
 * Acts as a media store that keeps image rows in an in-memory SQLite table created in onCreate.
 * query passes its arguments to that table and ignores the Uri. insert returns the external images
 * Uri with the new row id appended. openFile looks up that id's _data path and opens the file
 * read-only. onCreate must run before any other call because each of them uses mDb.
 */
package com.lanvizo.smartboss.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The device's media store, which Robolectric doesn't have: images with their id, name, date
 * taken and file path, kept in memory; opening an image reads its file.
 */
public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so rows last only as long as this provider
		// instance.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, datetaken INTEGER,"
				+ " _data TEXT, title TEXT, mime_type TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDb.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The appended id is the rowid from insert; the first row in the empty table gets 1, so
		// its Uri ends in /1.
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mDb.insert("images", null, values));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The Uri's last path segment is taken as the _id; a Uri ending in 7 reads row 7's _data.
		Cursor cursor = mDb.query("images", new String[] { "_data" }, "_id = ?",
				new String[] { uri.getLastPathSegment() }, null, null, null);
		// An id with no row gives FileNotFoundException carrying the Uri.
		if (!cursor.moveToFirst()) {
			throw new FileNotFoundException(uri.toString());
		}
		File file = new File(cursor.getString(0));
		cursor.close();
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Every Uri reports image/png, whatever the row's mime_type column holds.
		return "image/png";
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
