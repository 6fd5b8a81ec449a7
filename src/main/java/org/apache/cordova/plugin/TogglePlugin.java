/*
 * Lets the web page leave the web view: toggle passes an integer index to the main activity's
 * handler as a SLIDE_WEBPAGE message, and backToSetting opens NewFunctionActivity and finishes the
 * current activity. Both answer success at once. toggle matches case-insensitively, backToSetting
 * must match exactly, and other actions return true with no callback.
 */
package org.apache.cordova.plugin;

import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.solrodor.pmp.common.ConstMessage;
import com.solrodor.pmp.ui.activity.MainActivity;
import com.solrodor.pmp.ui.activity.NewFunctionActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class TogglePlugin extends CordovaPlugin{
	
	CallbackContext call;

	@Override
	public boolean execute(String action, CordovaArgs args,
			final CallbackContext callbackContext) throws JSONException {
		
		if("toggle".equalsIgnoreCase(action)) {
			Log.e("收到的参数值"," " + args.getInt(0));
			exitToHome(args.getInt(0));
			callbackContext.success();
		}
		else if("backToSetting".equals(action)){
			exitToSetting();
			callbackContext.success();
		}
		
		return true;
	}
	
	private void exitToSetting() {
		Intent intent = new Intent();  
        intent.setClass(cordova.getActivity(), NewFunctionActivity.class);  
        cordova.getActivity().startActivity(intent);  
        // Finishing after startActivity removes the current screen, so back navigation from the
        // new activity does not return to it.
        cordova.getActivity().finish();  
	}

	//返回到首页
	private int exitToHome(int index) {
	 	System.out.println("退出webview");
        Message msg = new Message();
        msg.what = ConstMessage.SLIDE_WEBPAGE;      
        msg.arg1 = index;
        MainActivity.getInstance().mainHandler.sendMessage(msg);
        return 1;
	}
	
}
