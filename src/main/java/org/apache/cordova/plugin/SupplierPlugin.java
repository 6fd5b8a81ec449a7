/*
 * Answers the supplier action with the logged-in user's supplier data, read from the locally
 * stored user record and sent to the page as a JSON string. Other actions return true without any
 * callback.
 */
package org.apache.cordova.plugin;

import com.solrodor.pmp.common.Const;
import com.solrodor.pmp.model.bean.UserBean;
import com.solrodor.pmp.model.dao.UserBeanDao;
import com.solrodor.pmp.ui.activity.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class SupplierPlugin extends CordovaPlugin{
	
	CallbackContext call;

	@Override
	public boolean execute(String action, CordovaArgs args,
			final CallbackContext callbackContext) throws JSONException {		
		
		if("supplier".equalsIgnoreCase(action)) {
			String supplierJson = getSuppliers();
			callbackContext.success(supplierJson);
			System.out.println("plugin call supplier:"+supplierJson);
		}
		
		return true;
	}
	
	private String getSuppliers() {
		UserBeanDao dao = new UserBeanDao(MainActivity.getInstance().getApplicationContext());
		UserBean bean= dao.get();

		JSONObject json = new JSONObject();
		// If a put fails, the exception is only printed and the JSON built so far is still
		// returned.
		try {
			json.put(Const.KEY_LOGIN_LIFNR, bean.getLifnr());
			json.put(Const.KEY_LOGIN_SUPPLIERNAME, bean.getSupplierName());
			json.put(Const.KEY_LOGIN_ALLOWANCE, bean.getAllowance());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
