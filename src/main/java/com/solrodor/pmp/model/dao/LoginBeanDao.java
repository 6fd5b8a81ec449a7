/*
 * Saves and loads the login user name and password in the private SharedPreferences file named in
 * Const, which UserBeanDao and VersionBeanDao share under other keys. The constructor opens the
 * preferences and one editor that every editor() call reuses. get() builds a new LoginBean from
 * whatever was last committed.
 */
package com.solrodor.pmp.model.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrodor.pmp.common.Const;
import com.solrodor.pmp.model.bean.LoginBean;

/**
 * 用于保存用户登录bean数据
 * 使用SharedPreferences方式保存
 * 
 *
 */
public class LoginBeanDao {
	private static final String file = Const.FILE_SHAREDPREFERENCES_CONFIG;
	private SharedPreferences sp = null;
	private SharedPreferences.Editor editor = null;

	/**
	 * 初始化数据
	 * @param context 保存数据必须有上下文
	 */
	public LoginBeanDao(Context context){
		sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	/**
	 * 对外提供直接对文件编辑的接口
	 * @param loginBean 保存必须得到loginBean格式
	 */
	public void editor(LoginBean loginBean) {
		if(editor == null) {

		} else {
			editor.putString(Const.KEY_LOGIN_USERNAME, loginBean.getUserName());
			editor.putString(Const.KEY_LOGIN_PASSWORD, loginBean.getPassWord());
			// commit writes to disk before returning, so a following get() sees the new values.
			editor.commit();
		}
	}

	/**
	 * 获取保存的LoginBean
	 * @return 返回的是一个LoginBean类型
	 */
	public LoginBean get() {
		LoginBean loginBean = new LoginBean();
		if(sp == null) {

		} else {
			// Keys never saved read back as empty strings, not null.
			loginBean.setUserName(sp.getString(Const.KEY_LOGIN_USERNAME, ""));
			loginBean.setPassWord(sp.getString(Const.KEY_LOGIN_PASSWORD, ""));
		}
		return loginBean;
	}
}
