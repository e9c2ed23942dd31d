/*
 * Opens the app's SQLite database and builds its tables the first time the file is created.
 */
package com.example.wondershare.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/** Creates the tables of DBString.CREATE_TABLES. */
public class IMDBHelper extends SQLiteOpenHelper {
	public IMDBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this only when the database does not exist yet, and the
		// statements run in array order.
		for (String sql : DBString.CREATE_TABLES) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No earlier schema is known, so there is nothing to upgrade.
	}
}
