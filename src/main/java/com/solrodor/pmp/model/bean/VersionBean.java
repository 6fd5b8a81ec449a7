/*
 * Holds the latest release's version string, download url, update mark and list of feature lines,
 * with plain accessors.
 */
package com.solrodor.pmp.model.bean;

import java.util.ArrayList;

/**
 * 最新版本信息bean类
 */
public class VersionBean {
	private String version;
	private String url;
	// 1：强制更新
	private int updateMarks;
	/**
	 * The getter and setter pass the same list object along without copying it.
	 */
	private ArrayList<String> features;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getUpdateMarks() {
		return updateMarks;
	}

	public void setUpdateMarks(int updateMarks) {
		this.updateMarks = updateMarks;
	}

	public ArrayList<String> getFeatures() {
		return features;
	}

	public void setFeatures(ArrayList<String> features) {
		this.features = features;
	}
}
