/*
 * Keeps the game market's download records in gamemarket.db through SQLiteOpenHelper, which opens
 * the file lazily on the first readable or writable request.
 */
package com.example.wondershare.gamemarket.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game market's download records, in a database of their own: appinfo holds an app's
 * download (its notification id, apk_url, state and packagename), downloadinfo the progress of
 * each url.
 */
public class DbServiceImp extends SQLiteOpenHelper implements DbService {

	public DbServiceImp(Context context) {
		super(context, "gamemarket.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE appinfo (id integer, apk_url text, state text, packagename text)");
		db.execSQL("CREATE TABLE downloadinfo (url text, complete_size integer, total_size integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only version there is.
	}

	@Override
	public List<Map<String, String>> queryMuitlAppInfosNotCompelete() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Rows whose state is exactly compelete are skipped. Rows with a null state are skipped
		// too, since a comparison with NULL is never true in SQL.
		Cursor c = getReadableDatabase().rawQuery(
				"select id, apk_url, state, packagename from appinfo where state <> ?",
				new String[] { "compelete" });
		while (c.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				// Each row becomes a map from column name to text value, so id arrives as a
				// string.
				map.put(c.getColumnName(i), c.getString(i));
			}
			list.add(map);
		}
		c.close();
		return list;
	}

	@Override
	public void deleteAppInfosByPackage(Object[] packageNames) {
		// The array supplies the bind value for the one placeholder, so it holds a single package
		// name.
		getWritableDatabase().execSQL("delete from appinfo where packagename = ?", packageNames);
	}

	@Override
	public void deleteDownloadInfo(String url) {
		// Removes every progress row for that url.
		getWritableDatabase().delete("downloadinfo", "url = ?", new String[] { url });
	}
}
