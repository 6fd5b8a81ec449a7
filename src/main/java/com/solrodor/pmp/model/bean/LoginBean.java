/*
 * Holds the account name and password entered for a login, with plain getters and setters and no
 * checks.
 */
package com.solrodor.pmp.model.bean;

/**
 * 登录信息bean类
 */
public class LoginBean {
	private String userName;
	private String passWord;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}
}
