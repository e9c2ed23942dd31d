/*
 * Reads and writes post-collection flags in the PostCollect table through the shared IMDataBase.
 * The first getInstance call builds the helper and binds the static db, and later calls return the
 * same manager whatever context they pass. Saving always inserts new rows, and reading looks up
 * the flag stored for one user and post.
 */
package com.example.wondershare.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.example.wondershare.model.CollectFlagModel;

import java.util.List;

/**
 * 作用： 该页面主要用于帖子收藏查询以及 保存收藏的数据的操作
 */
public class PostCollectFlagManager {

	// 创建实例
	private static PostCollectFlagManager self;

	// 创建一个工具对象
	IMDBHelper dbHelper;
	/**
	 * Static, and assigned in the constructor. IMDataBase.getInstance returns its first instance,
	 * so this points at the same wrapper the other managers use.
	 */
	static IMDataBase db;

	// 上下文
	private Context mContext = null;

	// 构造函数
	public PostCollectFlagManager(Context context) {
		this.mContext = context;
		dbHelper = new IMDBHelper(mContext, DBString.DB_NAME, null,
				DBString.DB_VERSION);
		db = IMDataBase.getInstance(dbHelper);
	}

	// 创建一个单例
	public static PostCollectFlagManager getInstance(Context context) {
		if (self == null) {
			self = new PostCollectFlagManager(context);
		}
		return self;
	}

	/**
	 * 查看帖子是否已经收藏
	 * @param uid  用户ID
	 * @param pcid 帖子ID
	 * @return 收藏标识
	 */
	public int getPostCollectFlag(String uid, String pcid) {
		// 要返回的
		int flag = 0;
		Cursor c = null;
		// 查询数据
		String sql = "select * from PostCollect where 1=1";
		// The 1=1 in the base query lets each condition be appended starting with "and".
		sql += " and uid = ? and pcid = ?";
		try {
			c = db.rawQuery(sql, new String[] { uid, pcid });
			if (c.getCount() == 0)
				return flag;
			// Returns 0 when no row matches or the query throws. With several rows for one uid and
			// pcid, the last row visited wins: saving flag 1 and then flag 0 for the same pair
			// stores two rows, and either flag may come back.
			while (c.moveToNext()) {
				flag = c.getInt(c.getColumnIndex("flag"));  
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return flag;
	}

	/**
	 * 获取 帖子收藏集合的长度
	 * @return 收藏记录数
	 */
	public int getPostCollectFlagCount() {
		// 要返回的
		int count = 0;
		Cursor c = null;
		// 查询数据
		String sql = "select * from PostCollect where 1=1";
		try {
			// 调用查询的方法
			c = db.rawQuery(sql, null);
			// Counts the rows of every user, including repeated rows for the same post.
			count = c.getCount();

		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return count;
	}

	/**
	 * 保存帖子收藏的信息
	 * 
	 * @param model
	 */
	public void savePostCollectFlag( CollectFlagModel model) {

			ContentValues values = new ContentValues();
			values.put("uid", model.getUid());
			values.put("pcid", model.getPcid());
			values.put("flag", model.getFlag());
			db.insert("PostCollect", null, values);

	}
	
	/**
	 * 保存帖子收藏的信息
	 * 
	 * @param postinfo
	 */
	public void savePostCollectFlag( List<CollectFlagModel> postinfo) {
		for (int i = 0; i < postinfo.size(); i++) {
			CollectFlagModel model = postinfo.get(i);

			ContentValues values = new ContentValues();
			values.put("uid", model.getUid());
			values.put("pcid", model.getPcid());
			values.put("flag", model.getFlag());
			db.insert("PostCollect", null, values);

		}
	}
}
