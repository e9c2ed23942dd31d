/*
 * Holds one post as parsed from a task reply. Text fields start as empty strings and numbers at
 * zero, so callers such as CheckActivity can compare with "" without a null check. It defines no
 * equals, so list lookups match by instance.
 */
package com.example.wondershare.model;

public class PostInfoModel {
	private String pid = "";
	/** The post's number (the reply's "id"), kept in the ptitle column. */
	private String id = "";
	/**
	 * The post's text; when it is empty, tv_details is hidden in the review list.
	 */
	private String pdetails = "";
	private int ptype;
	private String uid = "";
	/**
	 * Shown in tv_nick of each review row.
	 */
	private String unickname = "";
	private long ptime;
	private int praisecount;
	private int stepcount;
	private String upic = "";
	/** The post's link (the reply's "purl"), kept in the upicmd5 column. */
	private String purl = "";
	/**
	 * The picture url; an empty value means the post has no picture, and CheckActivity then hides
	 * the image view.
	 */
	private String pic = "";
	private String picmd5 = "";
	private String pictype = "";
	/**
	 * CheckActivity passes the picture's width and height to Utils.setWidgetHeight to size the
	 * view before the download ends.
	 */
	private int picwidth;
	private int picheight;
	private String ptid = "";
	/**
	 * Only setters are declared for these two flags.
	 */
	private boolean ispraise;
	private boolean isstep;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPdetails() {
		return pdetails;
	}

	public void setPdetails(String pdetails) {
		this.pdetails = pdetails;
	}

	public int getPtype() {
		return ptype;
	}

	public void setPtype(int ptype) {
		this.ptype = ptype;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUnickname() {
		return unickname;
	}

	public void setUnickname(String unickname) {
		this.unickname = unickname;
	}

	public long getPtime() {
		return ptime;
	}

	public void setPtime(long ptime) {
		this.ptime = ptime;
	}

	public int getPraisecount() {
		return praisecount;
	}

	public void setPraisecount(int praisecount) {
		this.praisecount = praisecount;
	}

	public int getStepcount() {
		return stepcount;
	}

	public void setStepcount(int stepcount) {
		this.stepcount = stepcount;
	}

	public String getUpic() {
		return upic;
	}

	public void setUpic(String upic) {
		this.upic = upic;
	}

	public String getPurl() {
		return purl;
	}

	public void setPurl(String purl) {
		this.purl = purl;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getPicmd5() {
		return picmd5;
	}

	public void setPicmd5(String picmd5) {
		this.picmd5 = picmd5;
	}

	public String getPictype() {
		return pictype;
	}

	public void setPictype(String pictype) {
		this.pictype = pictype;
	}

	public int getPicwidth() {
		return picwidth;
	}

	public void setPicwidth(int picwidth) {
		this.picwidth = picwidth;
	}

	public int getPicheight() {
		return picheight;
	}

	public void setPicheight(int picheight) {
		this.picheight = picheight;
	}

	public String getPtid() {
		return ptid;
	}

	public void setPtid(String ptid) {
		this.ptid = ptid;
	}

	public void setIspraise(boolean ispraise) {
		this.ispraise = ispraise;
	}

	public void setIsstep(boolean isstep) {
		this.isstep = isstep;
	}
}
