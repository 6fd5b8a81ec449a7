/*
 * Saves and loads the supplier fields lifnr, supplierName and allowance in the shared private
 * SharedPreferences file from Const. The constructor opens the preferences and one editor that
 * every editor() call reuses. get() returns a new UserBean filled from the stored values, with
 * empty strings for any key not yet saved.
 */
package com.solrodor.pmp.model.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrodor.pmp.common.Const;
import com.solrodor.pmp.model.bean.UserBean;

/**
 * 用于保存用户bean数据
 * 使用SharedPreferences方式保存
 * 
 *
 */
public class UserBeanDao {
	private static final String file = Const.FILE_SHAREDPREFERENCES_CONFIG;
	private SharedPreferences sp = null;
	private SharedPreferences.Editor editor = null;

	/**
	 * 初始化数据
	 * @param context 保存数据必须有上下文
	 */
	public UserBeanDao(Context context) {
		sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	/**
	 * 对外提供直接对文件编辑的接口
	 * @param userBean 保存必须得到userBean格式
	 */
	public void editor(UserBean userBean) {
		if(editor == null) {

		} else {
			editor.putString(Const.KEY_LOGIN_LIFNR, userBean.getLifnr());
			editor.putString(Const.KEY_LOGIN_SUPPLIERNAME, userBean.getSupplierName());
			editor.putString(Const.KEY_LOGIN_ALLOWANCE, userBean.getAllowance());
			// Synchronous write; the three values are saved together in this one commit.
			editor.commit();
		}
	}

	/**
	 * 获取保存的UserBean
	 * @return 返回的是一个UserBean类型
	 */
	public UserBean get() {
		UserBean userBean = new UserBean();
		if(sp == null) {

		} else {
			// Empty string is the default for each field that was never stored.
			userBean.setLifnr(sp.getString(Const.KEY_LOGIN_LIFNR, ""));
			userBean.setSupplierName(sp.getString(Const.KEY_LOGIN_SUPPLIERNAME, ""));
			userBean.setAllowance(sp.getString(Const.KEY_LOGIN_ALLOWANCE, ""));
		}
		return userBean;
	}
}
