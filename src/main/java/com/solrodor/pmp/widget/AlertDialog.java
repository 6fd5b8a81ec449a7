/*
 * Builds and shows a simple modal message box in code, with no layout resource. A vertical layout
 * holds the centred message text, a one-pixel grey divider and a single button that dismisses the
 * dialog. Any exception while building or showing it is logged, and the dialog is then not shown.
 */
package com.solrodor.pmp.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.solrodor.pmp.R;

import org.apache.cordova.LOG;

public class AlertDialog {

	/**
	 * 显示一个无标题、带确定按钮的消息对话框
	 * @param message
	 * @param context
	 */
	public static void showDialog(String message,Context context){
		try{
			final Dialog dialog = new Dialog(context);
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
	        TextView tv = new TextView(context);

	        tv.setText(message);
	        tv.setGravity(Gravity.CENTER);
	        tv.setTextSize(20);
	        tv.setPadding(0, 80, 0, 80);
	        tv.setTextColor(Color.BLACK);
	        
	        tv.setBackgroundColor(context.getResources().getColor(R.color.white));
	        
	        Button button =new Button(context);
	        button.setText("确定");
	        button.setTextColor(context.getResources().getColor(R.color.cancle_blue));
	        button.setBackgroundColor(Color.WHITE);
	        
	        button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
	        
	        View view = new View(context);
	        view.setBackgroundColor(Color.GRAY);
	        
	        ll.addView(tv);
	        ll.addView(view);
	        ll.addView(button);
	        // The cast works only because addView has already given the divider LinearLayout
	        // layout params; read before the addView calls, they would not be set yet, so keep
	        // this after them.
	        LayoutParams lp = (LayoutParams) view.getLayoutParams();
	        lp.height = 1;
	        view.setLayoutParams(lp);
	        // Window features must be requested before setContentView, so this call has to stay
	        // ahead of the next line.
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.setContentView(ll);
	        dialog.setCancelable(true);
	        dialog.show();
	        
		}catch(Exception e){
			LOG.d("AlertDialog", Log.getStackTraceString(e));
		}
	}
}
