package com.solrodor.pmp.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtil {

	/**
	 * 保存到sharePreference
	 * @param con
	 * @param shareName
	 * @param type
	 * @param value
	 */
	public static boolean saveToSharePreference(Context con,String shareName,String type,String value){
		// A null value is stored as "", so a later read returns "" rather than the null default.
		if(value == null){
			value ="";
		}
		boolean result = false;
		SharedPreferences settings = con.getSharedPreferences(shareName, Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = settings.edit();
		try {
			editor.putString(type, value);	// 用putString的方法保存数据 		
			// Writes synchronously. true means only that no exception was thrown; the boolean from
			// commit is not checked.
			editor.commit();				// 提交当前数据 
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * 从sharePreference 中获取 值
	 * @param con
	 * @param shareName
	 * @param type
	 */
	public static String getFromSharePreference(Context con,String shareName,String type){
		SharedPreferences settings = con.getSharedPreferences(shareName, Context.MODE_PRIVATE);
		// Returns null when the key was never saved.
		return settings.getString(type,null);
	}
}
