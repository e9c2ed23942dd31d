/*
 * Holds one user's record: wpUid and uid as strings, the tencent and sina bind flags and ids,
 * isexamine, alipaynum, an int id and umoney as text. String fields start empty and ints start at
 * 0.
 */
package com.example.wondershare.model;

public class UserInfoModel {
	private String wpUid = "";
	private String uid = "";
	/**
	 * Only a setter is declared for wbtype.
	 */
	private int wbtype;
	private String head = "";
	private String nick = "";
	/**
	 * The bind flags are ints, not booleans, so callers test their numeric value.
	 */
	private int istencentbind;
	private int issinabind;
	private String tencentid = "";
	private String sinaid = "";
	/**
	 * isexamine is an int flag like the bind flags; the values it takes are set by the parser that
	 * fills it.
	 */
	private int isexamine;
	private String alipaynum = "";
	/**
	 * id is an int, while uid and wpUid are strings; they are separate fields.
	 */
	private int id;
	private String umoney = "";

	public String getWpUid() {
		return wpUid;
	}

	public void setWpUid(String wpUid) {
		this.wpUid = wpUid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setWbtype(int wbtype) {
		this.wbtype = wbtype;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public int getIstencentbind() {
		return istencentbind;
	}

	public void setIstencentbind(int istencentbind) {
		this.istencentbind = istencentbind;
	}

	public int getIssinabind() {
		return issinabind;
	}

	public void setIssinabind(int issinabind) {
		this.issinabind = issinabind;
	}

	public String getTencentid() {
		return tencentid;
	}

	public void setTencentid(String tencentid) {
		this.tencentid = tencentid;
	}

	public String getSinaid() {
		return sinaid;
	}

	public void setSinaid(String sinaid) {
		this.sinaid = sinaid;
	}

	public int getIsexamine() {
		return isexamine;
	}

	public void setIsexamine(int isexamine) {
		this.isexamine = isexamine;
	}

	public String getAlipaynum() {
		return alipaynum;
	}

	public void setAlipaynum(String alipaynum) {
		this.alipaynum = alipaynum;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUmoney() {
		return umoney;
	}

	public void setUmoney(String umoney) {
		this.umoney = umoney;
	}
}
