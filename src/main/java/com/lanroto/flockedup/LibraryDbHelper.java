/*
 * SQLite helper that creates the single inventory table, which holds both locally scanned tracks
 * and tracks received from other devices, keyed by uri. The sync thread reads and writes it
 * through this helper.
 */
package com.lanroto.flockedup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class LibraryDbHelper extends SQLiteOpenHelper {
	static final int DB_VERSION = 1;
	static final String DB_NAME = "library_db";
	LibraryDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because of ON CONFLICT REPLACE, inserting a row whose uri already exists replaces the
		// old row, so rescans and resent inventories update tracks instead of duplicating them;
		// _id is the integer row key that queryLibrary groups on.
		db.execSQL("CREATE TABLE inventory ("
				+ "  uri TEXT UNIQUE ON CONFLICT REPLACE,"
				+ "  title TEXT,"
				+ "  artist TEXT,"
				+ "  album TEXT,"
				+ "  track_no INTEGER,"
				+ "  duration INTEGER,"
				+ "  device INTEGER,"
				+ "  added_by INTEGER,"
				+ "  _id INTEGER PRIMARY KEY"
				+ ")");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
