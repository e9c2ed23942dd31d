/*
 * Holds one post type's fields: ptid, ptname, ptdescribe, ishot, pic and picmd5 as strings that
 * start empty, and ptorder, bgPicId and logoId as ints that start at 0.
 */
package com.example.wondershare.model;

public class PostTypeModel {
	private String ptid = "";
	private String ptname = "";
	private String ptdescribe = "";
	/**
	 * Kept as a string, not a boolean, so callers compare it as text.
	 */
	private String ishot = "";
	private String pic = "";
	private String picmd5 = "";
	private int ptorder;
	private int bgPicId;
	private int logoId;

	public String getPtid() {
		return ptid;
	}

	public void setPtid(String ptid) {
		this.ptid = ptid;
	}

	public String getPtname() {
		return ptname;
	}

	public void setPtname(String ptname) {
		this.ptname = ptname;
	}

	public String getPtdescribe() {
		return ptdescribe;
	}

	public void setPtdescribe(String ptdescribe) {
		this.ptdescribe = ptdescribe;
	}

	public String getIshot() {
		return ishot;
	}

	public void setIshot(String ishot) {
		this.ishot = ishot;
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

	public int getPtorder() {
		return ptorder;
	}

	public void setPtorder(int ptorder) {
		this.ptorder = ptorder;
	}

	public int getBgPicId() {
		return bgPicId;
	}

	public void setBgPicId(int bgPicId) {
		this.bgPicId = bgPicId;
	}

	public int getLogoId() {
		return logoId;
	}

	public void setLogoId(int logoId) {
		this.logoId = logoId;
	}
}
