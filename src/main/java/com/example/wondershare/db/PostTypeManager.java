/*
 * Stores post categories in the PostType table and reads them back as PostTypeModel objects, using
 * the same singleton pattern and shared IMDataBase as the other managers. The first getInstance
 * call fixes the context and binds the static db. savePostType writes one row per model, and
 * getPostType returns every stored row.
 */
package com.example.wondershare.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.example.wondershare.model.PostTypeModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 作用：      用于帖子类型数据的保存和查询
 */ 
public class PostTypeManager {

	// 创建实例
	private static PostTypeManager self;

	// 创建一个工具对象
	IMDBHelper dbHelper;
	static IMDataBase db;

	// 上下文
	private Context mContext = null;

	// 构造函数
	public PostTypeManager(Context context) {
		this.mContext = context;
		dbHelper = new IMDBHelper(mContext, DBString.DB_NAME, null,
				DBString.DB_VERSION);
		db = IMDataBase.getInstance(dbHelper);
	}

	// 创建一个单例
	public static PostTypeManager getInstance(Context context) {
		if (self == null) {
			self = new PostTypeManager(context);
		}
		return self;
	}

	public List<PostTypeModel> getPostType(JSONObject d) throws JSONException {
		// 要返回的
		List<PostTypeModel> posttype = new ArrayList<PostTypeModel>();
		Cursor c = null;
		// 查询数据
		String sql = "select * from PostType where 1=1 ";
		// 循环 便利要存储数据
		try {
			// 调用查询的方法
			c = db.rawQuery(sql, null);
			if (c.getCount() == 0)
				return posttype;
			while (c.moveToNext()) {
				PostTypeModel model = new PostTypeModel();
				model.setPtid(c.getString(c.getColumnIndex("ptid")));
				model.setPtname(c.getString(c.getColumnIndex("ptname")));
				model.setPtdescribe(c.getString(c.getColumnIndex("ptdescribe")));
				// ishot is an integer column read as a string, so 1 comes back as "1".
				model.setIshot(c.getString(c.getColumnIndex("ishot")));
				model.setPic(c.getString(c.getColumnIndex("pic")));
				model.setPicmd5(c.getString(c.getColumnIndex("picmd5")));
				model.setPtorder(c.getInt(c.getColumnIndex("ptorder")));
				posttype.add(model);

			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// If reading throws partway through, the models built so far are still returned.
		return posttype;
	}

	/**
	 * 保存帖子类型信息
	 * 
	 * @param posttype
	 */
	public void savePostType(List<PostTypeModel> posttype) {
		for (int i = 0; i < posttype.size(); i++) {
			PostTypeModel model = posttype.get(i);

			ContentValues values = new ContentValues();
			values.put("ptid", model.getPtid());
			values.put("ptname", model.getPtname());
			values.put("ptdescribe", model.getPtdescribe());

			values.put("ishot", model.getIshot());
			values.put("pic", model.getPic());
			values.put("picmd5", model.getPicmd5());
			values.put("ptorder", model.getPtorder());
			// ptid is the primary key, so a type that is already stored is not replaced: this
			// insert fails and the old values remain.
			db.insert("PostType", null, values);

		}
	}

}
