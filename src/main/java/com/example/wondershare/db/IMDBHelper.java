package com.example.wondershare.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the tables of DBString.CREATE_TABLES. An older version's tables only cache server data,
 * so an upgrade drops and creates them again.
 */
public class IMDBHelper extends SQLiteOpenHelper {
	private static final String[] CREATED_TABLES = { "GroupChatMessage", "PostInfo", "PostType",
			"PostCollect" };

	public IMDBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : DBString.CREATE_TABLES) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : CREATED_TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}
}
