/*
 * Shows a fixed screen from the install_share layout; its back button, called from the layout's
 * onClick, only finishes the activity.
 */
package com.solrodor.pmp.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.solrodor.pmp.R;

/**
 * 安装与分享界面：显示下载二维码
 */
public class InstalAndShareActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.install_share);
	}

	// 按钮[返回action<event onClick>]
	public void back(View view) {
		finish();
	}
}
