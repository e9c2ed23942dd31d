package com.example.wondershare.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.example.wondershare.model.PostInfoModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 作用：      用于帖子相关数据的保存和查询
 */ 
public class PostInfoManager {

	// 创建实例
	private static PostInfoManager self;

	// 创建一个工具对象
	IMDBHelper dbHelper;
	static IMDataBase db;

	// 上下文
	private Context mContext = null;

	// 构造函数
	public PostInfoManager(Context context) {
		this.mContext = context;
		dbHelper = new IMDBHelper(mContext, DBString.DB_NAME, null,
				DBString.DB_VERSION);
		db = IMDataBase.getInstance(dbHelper);
	}

	// 创建一个单例
	public static PostInfoManager getInstance(Context context) {
		if (self == null) {
			self = new PostInfoManager(context);
		}
		return self;
	}

	/**
	 * 清空帖子的数据库数据
	 */
	public void clearPostInfo() {

		// Removes every cached post, whatever its type.
		db.delete("PostInfo", null, null);
	}

	/**
	 * Every key in d is required, or JSONException is thrown. ptype 2 matches types 0 and 1, and
	 * ptype 1 matches types 1, 2, 3 and 5. Any other value is matched exactly and is joined into
	 * the SQL as an int.
	 */
	public List<PostInfoModel> getPostInfo(JSONObject d) throws JSONException {
		// 要返回的
		List<PostInfoModel> postinfo = new ArrayList<PostInfoModel>();
		Cursor c = null;
		
		
		
		//根据帖子的类型查询 帖子
		int ptype = d.getInt("ptype");  //ptype帖子类型   代表帖子的类型
		String ptid = d.getString("ptid");     //ptid 帖子类型分类ID
		
		//  下面这两个都是为了分页     
		int action = d.getInt("action");  //分页方向  1 为更早的帖子
		String pid = d.getString("pid");   //帖子的id
		
		
		int getcount = d.getInt("getcount");      //获取帖子的数量

		// 查询数据
		String sql = "select * from PostInfo where 1=1 ";
		// 查询参数
		List<String> args = new ArrayList<String>();

		
		//根据条件查询帖子
		//根据下面 的一级分类 查询 帖子信息
		if( ptype == 2){   //查询热点类型分类
			
			//查询 0  1  两种帖子
			sql += "and ptype in(0,1) ";			
			 
			
		}else if(ptype == 1){           //查询经验分享
			
			
			//查询 1 2 3 5 四种帖子
			sql += "and ptype in(1,2,3,5) ";
			
		}else{
						
			//查询相应的 帖子类型的帖子信息
			sql += "and ptype = " + ptype + " ";
		}
		
		
		
		//在加上 二级分类  的帖子 进行查询。 
		if(!ptid.equals("")){
			// An empty ptid means no second-level filter.
			sql += "and ptid = ? ";
			args.add(ptid);
		}
		
		
		//分页查询   要判断 条件是否小于等于
		if(!pid.equals("")){

			// action 1 returns posts older than pid; any other value returns newer ones. If pid is
			// not cached, the subquery gives NULL, the comparison matches nothing, and the list is
			// empty.
			sql += " and ptime "+(action == 1 ? "<":">")+" (select ptime from PostInfo where pid = ?) ";
			args.add(pid);
		}
		
			
		// Results are sorted newest first. Newer posts than pid are taken from the oldest up, so
		// with ptimes 1 to 10, pid at 5, getcount 2 and action 0, the result is the posts at 7
		// and 6, right after the anchor, and none is skipped.
		boolean newer = !pid.equals("") && action != 1;
		sql += " order by ptime "+(newer ? "asc" : "desc")+" limit 0 , "+getcount;

		// 循环 便利要存储数据
		try {
			// 调用查询的方法
			c = db.rawQuery(sql, args.toArray(new String[args.size()]));
			// An empty list is returned both for no rows and for any exception.
			if (c.getCount() == 0)
				return postinfo;
			while (c.moveToNext()) {
				PostInfoModel model = new PostInfoModel();
				model.setPid(c.getString(c.getColumnIndex("pid")));
				model.setId(c.getString(c.getColumnIndex("ptitle")));
				model.setPdetails(c.getString(c.getColumnIndex("pdetails")));
				model.setPtype(c.getInt(c.getColumnIndex("ptype")));
				model.setUid(c.getString(c.getColumnIndex("uid")));
				model.setUnickname(c.getString(c.getColumnIndex("unickname")));
				model.setPtime(c.getLong(c.getColumnIndex("ptime")));
				model.setPraisecount(c.getInt(c.getColumnIndex("praisecount")));
				model.setStepcount(c.getInt(c.getColumnIndex("stepcount")));
				model.setUpic(c.getString(c.getColumnIndex("upic")));
				model.setPurl(c.getString(c.getColumnIndex("upicmd5")));
				model.setPic(c.getString(c.getColumnIndex("pic")));
				model.setPicmd5(c.getString(c.getColumnIndex("picmd5")));
				model.setPictype(c.getString(c.getColumnIndex("pictype")));
				model.setPicwidth(c.getInt(c.getColumnIndex("picwidth")));
				model.setPicheight(c.getInt(c.getColumnIndex("picheight")));
				model.setPtid(c.getString(c.getColumnIndex("ptid")));
				postinfo.add(model);

			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (newer) {
			Collections.reverse(postinfo);
		}
		return postinfo;

	}

	/**
	 * 保存帖子信息
	 * 
	 * @param postinfo
	 */
	public void savePostInfo(List<PostInfoModel> postinfo) {
		for (int i = 0; i < postinfo.size(); i++) {
			PostInfoModel model = postinfo.get(i);

			ContentValues values = new ContentValues();
			values.put("pid", model.getPid());
			values.put("ptitle", model.getId());
			values.put("pdetails", model.getPdetails());

			values.put("ptype", model.getPtype());
			values.put("uid", model.getUid());
			values.put("unickname", model.getUnickname());
			values.put("ptime", model.getPtime());
			values.put("praisecount", model.getPraisecount());
			values.put("stepcount", model.getStepcount());
			values.put("upic", model.getUpic());
			values.put("upicmd5", model.getPurl());
			values.put("pic", model.getPic());
			values.put("picmd5", model.getPicmd5());
			values.put("pictype", model.getPictype());
			values.put("picwidth", model.getPicwidth());
			values.put("picheight", model.getPicheight());
			values.put("ptid", model.getPtid());

			// Because pid is the primary key, re-saving a cached post fails that insert and the
			// old row stays. Counts change only through updatePostInfo_PraiseStep.
			db.insert("PostInfo", null, values);

		}
	}

	/**
	 * 更新 赞和 踩 的数量
	 * @param pid
	 * @param flag
	 * @param count
	 */
	public void updatePostInfo_PraiseStep(String pid, int flag,  int count) {
		ContentValues values = new ContentValues();
		// flag 2 writes praisecount and any other value writes stepcount. count is stored as the
		// new total, not added to the old one.
		if(flag == 2){     //赞的时候
			values.put("praisecount", count);
		}else{           //  踩的时候
			values.put("stepcount", count);
		}
		db.update("PostInfo", values, "pid=?", new String[] { pid });
	}

}
