/*
 * Bean of five String fields, fjid, xxbid, fjlx, fj and xh, each read and written only through its
 * getter and setter, with no other logic.
 */
package com.ralvevo.wg.entity;

public class RetroactionFJ {
	private String fjid;
	private String xxbid;
	private String fjlx;
	private String fj;
	private String xh;

	public String getFjid() {
		return fjid;
	}

	public void setFjid(String fjid) {
		this.fjid = fjid;
	}

	public String getXxbid() {
		return xxbid;
	}

	public void setXxbid(String xxbid) {
		this.xxbid = xxbid;
	}

	public String getFjlx() {
		return fjlx;
	}

	public void setFjlx(String fjlx) {
		this.fjlx = fjlx;
	}

	public String getFj() {
		return fj;
	}

	public void setFj(String fj) {
		this.fj = fj;
	}

	public String getXh() {
		return xh;
	}

	public void setXh(String xh) {
		this.xh = xh;
	}
}
