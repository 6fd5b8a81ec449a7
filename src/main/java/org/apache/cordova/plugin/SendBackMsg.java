/*
 * Saves error text sent from the web page as a small JSON file under the app's external files
 * directory, holding the text and the time it was saved. execute handles only errorLog and returns
 * true for every action without answering the callback.
 */
package org.apache.cordova.plugin;

import android.annotation.SuppressLint;

import com.solrodor.pmp.PMPApplication;
import com.solrodor.pmp.util.DeviceUtils;
import com.solrodor.pmp.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class SendBackMsg extends CordovaPlugin {

	List<Cookie> cookies;
    DeviceUtils du;
	
	@Override
	public boolean execute(String action, CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		du = new DeviceUtils(PMPApplication.context);
		
		if(action.equals("errorLog")){
	        errorLog(args.getString(0));
		}
			
		return true;
	}

	@SuppressLint("SimpleDateFormat")
	public void errorLog(String log)
	{
		// The file name comes from the text's hashCode, so repeating the same message finds the
		// existing file and writes nothing; for example, the same text sent twice yields one file.
		File logFile = new File(FileUtils.getAppExternalFilesDir(), log.hashCode()+".txt");
        if(!logFile.exists())
        {
        	try {
        		BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, true));
				bw.append("{");
				bw.append("\"errorContent\":" + JSONObject.quote(log) + ",");
				bw.append("\"errorDate\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\"");
				bw.append("}");
				bw.flush();
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

        }
	}
}
