/*
 * Holds process-wide statics: the application context, set in onCreate before any activity starts,
 * and a session cookie list that stays empty until it is replaced.
 */
package com.solrodor.pmp;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * 应用入口，保存全局上下文及登录后的会话cookie
 */
public class PMPApplication extends Application {
	public static Context context;
	// 登录成功后由LoginWork替换
	public static List<Cookie> cookies = new ArrayList<Cookie>();

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}
}
