/*
 * Mutable holder pairing a title string with an int resource ID, with no checks.
 */
package com.solrodor.pmp.model.bean;

/**
 * 信息bean类
 *
 */
public class InfoBean {
	private String infoTitle;
	private int resID;

	public String getInfoTitle() {
		return infoTitle;
	}

	public void setInfoTitle(String infoTitle) {
		this.infoTitle = infoTitle;
	}

	public int getResID() {
		return resID;
	}

	public void setResID(int resID) {
		this.resID = resID;
	}
}
