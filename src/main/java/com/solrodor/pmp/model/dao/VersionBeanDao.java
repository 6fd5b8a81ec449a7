/*
 * Saves and loads version information (version, url, updateMarks and a feature list) in the shared
 * private SharedPreferences file from Const. The constructor opens the preferences and one editor
 * that every editor() call reuses. Because SharedPreferences has no list type, features are saved
 * as a string set, which drops duplicates and order. get() rebuilds a new VersionBean, using empty
 * strings, 0 and an empty list for keys never saved.
 */
package com.solrodor.pmp.model.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrodor.pmp.common.Const;
import com.solrodor.pmp.model.bean.VersionBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 用于新版本bean数据
 * 使用SharedPreferences方式保存
 * 
 *
 */
public class VersionBeanDao {
	private static final String file = Const.FILE_SHAREDPREFERENCES_CONFIG;
	private SharedPreferences sp = null;
	private SharedPreferences.Editor editor = null;

	/**
	 * 初始化数据
	 * @param context 保存数据必须有上下文
	 */
	public VersionBeanDao(Context context){
		sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	/**
	 * 对外提供直接对文件编辑的接口
	 * @param versionBean 保存必须得到versionBean格式
	 */
	public void editor(VersionBean versionBean) {
		if(editor == null) {

		} else {
			editor.putString(Const.KEY_VERSION_VER, versionBean.getVersion());
			editor.putString(Const.KEY_VERSION_URL, versionBean.getUrl());
			editor.putInt(Const.KEY_VERSION_MARK, versionBean.getUpdateMarks());
			// A fresh set each time: ["fix A","fix A","new B"] is stored as {"fix A","new B"}, and
			// a null or empty list stores an empty set.
			Set<String> set = new HashSet<String>();
			ArrayList<String> list = versionBean.getFeatures();
			if(list != null && list.size() > 0) {
				for(int i = 0; i < list.size(); i ++) {
					set.add(list.get(i));
				}
			}
			editor.putStringSet(Const.KEY_VERSION_FEATURES, set);
			editor.commit();
		}
	}

	/**
	 * 获取保存的VersionBean
	 * @return 返回的是一个VersionBean类型
	 */
	public VersionBean get() {
		VersionBean versionBean = new VersionBean();
		if(sp == null) {

		} else {
			versionBean.setVersion(sp.getString(Const.KEY_VERSION_VER, ""));
			versionBean.setUrl(sp.getString(Const.KEY_VERSION_URL, ""));
			// 0 is returned when no update mark was saved.
			versionBean.setUpdateMarks(sp.getInt(Const.KEY_VERSION_MARK, 0));
			ArrayList<String> list = new ArrayList<String>();
			// The null default becomes an empty list below, so the features list is never null
			// here; its order follows the set's iteration order.
			Set<String> set = sp.getStringSet(Const.KEY_VERSION_FEATURES, null);
			if(set != null) {
				list.addAll(set);
			}
			versionBean.setFeatures(list);
		}
		return versionBean;
	}
}
