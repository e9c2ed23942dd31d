/*
 * Wraps one writable and one readable SQLiteDatabase behind a single shared instance that the post
 * managers use for their inserts, deletes, updates and queries. Every method except execSQL and
 * closeDB first takes the lock on IMDBHelper.class, so these calls run one at a time across
 * threads.
 */
package com.example.wondershare.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class IMDataBase {
	/**
	 * Set by the first getInstance call. The helper passed on any later call is ignored.
	 */
	static IMDataBase self;
	SQLiteDatabase db;
	SQLiteDatabase rdb;
	public void  closeDB() {
        db.close();
        rdb.close();  
    }
	 public IMDataBase(IMDBHelper dbh) {
	    	this.db = dbh.getWritableDatabase();
	    	this.rdb = dbh.getReadableDatabase();
	    }
	IMDBHelper helper = null;
	public static IMDataBase getInstance(IMDBHelper dbh){
		if(self == null){
			self = new IMDataBase(dbh);
		}
		return self;
	}
	public int delete(String table, String whereClause, String[] whereArgs) {
		synchronized (IMDBHelper.class) {
			// Returns the number of rows deleted, or 0 when nothing matches.
			return db.delete(table, whereClause, whereArgs);
		}
    }
	public void execSQL(String sql) {
		db.execSQL(sql);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
    	synchronized (IMDBHelper.class) {
			// Returns the new row id, or -1 when the insert fails, for example on a duplicate
			// primary key.
			return db.insert(table, nullColumnHack, values);
		}
    }

    public Cursor query(String table, String[] columns,
            String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy) {
    	// The lock covers only building the Cursor. The caller reads the rows after this returns,
    	// outside the lock.
    	synchronized (IMDBHelper.class) {
			return rdb.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);
		}
    }

    public Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit) {
    	synchronized (IMDBHelper.class) {
			return rdb.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy, limit);
		}
    }

    public Cursor query(boolean distinct, String table, String[] columns,
            String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy, String limit) {
    	synchronized (IMDBHelper.class) {
			return rdb.query(distinct, table, columns, selection, selectionArgs,
					groupBy, having, orderBy, limit);
		}
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
    	synchronized (IMDBHelper.class) {
			return rdb.rawQuery(sql, selectionArgs);
		}
    }
    public int update(String table, ContentValues values,
            String whereClause, String[] whereArgs) {
    	synchronized (IMDBHelper.class) {
			return db.update(table, values, whereClause, whereArgs);
		}
    }
	
}
