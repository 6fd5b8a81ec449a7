/*
 * Lets the web page ask the native main activity to return to login after a session timeout. Only
 * the relogin action does anything, every action returns true, and the callback is never answered.
 */
package org.apache.cordova.plugin;

import com.solrodor.pmp.ui.activity.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class ReloginPlugin extends CordovaPlugin {

	private static final String ACTION_RELOGIN = "relogin";

	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		if(ACTION_RELOGIN.equals(action)){
			reLogin();
		}
		return true;
	}

	private void reLogin(){
		System.out.println("session 超时，重新登录");
		MainActivity.getInstance().reLogin();
	}
}
