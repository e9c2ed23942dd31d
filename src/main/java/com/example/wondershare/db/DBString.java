/*
 * Holds the database file name and version, the SQL that creates the tables, lists of table and
 * index names, and the SharedPreferences name and key, all as static strings shared across the
 * app. The managers in this package pass DB_NAME and DB_VERSION into IMDBHelper, so each of them
 * opens the same database file. Each entry in CREATE_TABLES is one complete statement ending in a
 * semicolon.
 */
package com.example.wondershare.db;

/**
 * CREATE_TABLES builds four tables. PostInfo.pid and PostType.ptid are text primary keys, so
 * inserting a row whose id is already stored fails for that row and the old row stays. PostCollect
 * has no key, so saving the same uid and pcid twice leaves two rows. GroupChatMessage numbers its
 * own messages through AUTOINCREMENT.
 */
public class DBString {
	//数据库名称
	public static String DB_NAME = "LaoBingKe_DataBase.db";
	//数据库版本
	public static int DB_VERSION = 13;
	
	//创建数据库表的字符串
	public static String[] CREATE_TABLES = new String[] {
		//群聊信息表
		"Create  TABLE [GroupChatMessage]("+
		"[messageId] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+
		"[userId] INTEGER ,"+   //发送者Id
		"[circleId] INTEGER NOT NULL,"+  //群组Id
		"[replyUserId] INTEGER  NULL,"+  //回复的ID
		"[message] text NOT NULL,"+      //消息内容
		"[messageType] INTEGER NOT NULL,"+  //消息类型
		"[messageTime] text NOT NULL,"+  //消息发出时间
		"[sendStatus] INTEGER NOT NULL,"+//发送状态
		"[filesize] INTEGER,"+ //文件大小
		"[fileprogress] INTEGER,"+ //文件发送接收进度
		"[lat] NUMBERIC,"+ //位置纬度
		"[lng] NUMBERIC,"+ //位置经度
		"isread  integer not null default 0,"+ //是否读取 
		"[ext1] NUMBERIC,"+ 
		"[ext2] NUMBERIC,"+
		"[ext3] NUMBERIC,"+
		"[ext4] NUMBERIC," +
		"[ext5] NUMBERIC," +
		"[ext6] NUMBERIC," +
		"[ext7] NUMBERIC," +
		"[ext8] NUMBERIC," +
		"[ext9] NUMBERIC," +
		"[ext10] NUMBERIC," +
		"[ext11] NUMBERIC," +
		"[ext12] NUMBERIC," +
		"[ext13] NUMBERIC," +
		"[ext14] NUMBERIC," +
		"[ext15] NUMBERIC," +
		"[ext16] NUMBERIC," +
		"[ext17] NUMBERIC," +
		"[ext18] NUMBERIC," +
		"[ext19] NUMBERIC," +
		"[ext20] NUMBERIC," +
		"[ext21] NUMBERIC," +
		"[ext22] NUMBERIC," +
		"[ext23] NUMBERIC," +
		"[ext24] NUMBERIC);",
		" CREATE TABLE PostInfo ("  
				+"pid  text primary key, "   
				+" ptitle text not null,"   
				+"pdetails text not null,"   
				+" ptype integer not null , "    //帖子的类型
				+"uid text not null,"    //用户id
				+ "unickname text not null , "  // 用户昵称
				+ " ptime BIGINT not null, "    //发帖时间
				+ "praisecount integer not null,"   //赞的数量
				+ "stepcount integer not null , "      // 踩 的数量
				+ "upic text not null, "     //  用户头像   缩略图    
				+ " upicmd5 text ,"  //用户头像md5
			
				+ "pic text , "   //帖子图片      缩略图    
				+ "picmd5 text, " //帖子图片md5
				+ "pictype text ,"   //帖子图片的类型    如  image/png           
				+ "picwidth integer ,"
				+ "picheight integer ,"
				+ "ptid text not null);",
		
		" CREATE TABLE PostType ("
				+ "ptid  text primary key , " 	   //帖子 类型分类ID    
				+ " ptname text not null, " 	    //帖子类型名称
				+ "ptdescribe text not null, "    //帖子类型的描述
				
				+ "ishot integer not null, "      //是否为热点帖子类型
				+ "pic text not null, "    //图片
				+ "picmd5 text , "          //MD5
				+ "ptorder integer not null);"   //序号
				,   //帖子类型 表格
		
		
		 " CREATE TABLE PostCollect ("
				 +"uid  text not null ,  " //用户ID
				 + "pcid text not null, "
				 + "flag integer not null);" //是否已经收藏
		
	};  

	//数据库中包含的表的名称
	public static String[] TABLES = new String[] {
		"GroupChatMessage"
		,"UserInfo"
		,"UserGroup"
		,"GroupInfo"
	};
	//数据库中的索引
	public static String[] INDEXS = new String[]{
		"[LaoBingKe_DataBase.idxuserid]"
		,"[LaoBingKe_DataBase.idxcircleid]"
		,"[LaoBingKe_DataBase.idxreplyuserid]"
		,"[LaoBingKe_DataBase.idxusergroupid]"
		,"[LaoBingKe_DataBase.idxuserId]"
		,"[LaoBingKe_DataBase.idxgroupId]"
	};
	//存储用户Sharedpreference的字段
	public static String SP_NAME = "LaoBingKe_UserInfo";
	/**
	 * Key name used alongside SP_NAME. Every field here is a plain static, not a constant, so a
	 * reassignment anywhere is seen by every later reader.
	 */
	public static String SP_AUTHKEY = "Authkey";

}
