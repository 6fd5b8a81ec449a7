/*
 * A Dialog with a transparent style whose content, a spinner layout, is set once at construction;
 * showing and dismissing it are left to the caller.
 */
package com.solrodor.pmp.widget;

import android.app.Dialog;
import android.content.Context;

import com.solrodor.pmp.R;

/**
 * 透明背景的加载等待框（旋转进度条加“加载中”文字）
 */
public class SpinnerProgressDialog extends Dialog {

	public SpinnerProgressDialog(Context context) {
		super(context, R.style.TransparentProgressDialog);
		setContentView(R.layout.progressdialog_spinner);
	}
}
