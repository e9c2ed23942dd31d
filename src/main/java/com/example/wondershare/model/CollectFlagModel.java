/*
 * Holds a collect flag for a user id and a pcid; both strings start empty rather than null, and
 * flag starts at 0.
 */
package com.example.wondershare.model;

public class CollectFlagModel {
	private String uid = "";
	private String pcid = "";
	private int flag;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getPcid() {
		return pcid;
	}

	public void setPcid(String pcid) {
		this.pcid = pcid;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}
}
