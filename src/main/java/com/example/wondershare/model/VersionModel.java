/*
 * Holds a version reply's ver, minVer, url and vcontent, all as strings that start empty;
 * comparing ver with minVer is left to callers.
 */
package com.example.wondershare.model;

public class VersionModel {
	private String ver = "";
	private String minVer = "";
	private String url = "";
	private String vcontent = "";

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getMinVer() {
		return minVer;
	}

	public void setMinVer(String minVer) {
		this.minVer = minVer;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVcontent() {
		return vcontent;
	}

	public void setVcontent(String vcontent) {
		this.vcontent = vcontent;
	}
}
