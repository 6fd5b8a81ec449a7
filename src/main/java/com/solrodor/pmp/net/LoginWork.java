/*
 * Posts the account, password and device ID as a UTF-8 form to the login endpoint on an AsyncTask,
 * then reports the outcome to a pmpcallback on the UI thread. The background step returns the raw
 * reply text, a built error reply or an empty string. On status 200 it first copies the HTTP
 * client's cookies into PMPApplication and the WebView cookie store. onPostExecute turns the text
 * into the reply's result object or an error message.
 */
package com.solrodor.pmp.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.solrodor.pmp.PMPApplication;
import com.solrodor.pmp.R;
import com.solrodor.pmp.common.Const;
import com.solrodor.pmp.common.SystemConstants;
import com.solrodor.pmp.https.HttpsUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginWork extends NetworkImpl {
	private static final String TAG = "Login";
	private String _account;
	private String _password;
	private String _deviceID;
	/**
	 * Holds the task started by the latest login call; doInBackground reads it only to log its
	 * status.
	 */
	private loginAsyncTask task;
	private Context context;
	
	public static interface pmpcallback{
		public void onSuccess(JSONObject result);
		public void onFail(String errorMsg);
	}
	
	public LoginWork(final String account, final String password, final String deviceID, Context _context){
		this._account = account;
		this._password = password;
		this._deviceID = deviceID;
		this.context = _context;
	}
	
	/**
	 * Builds a fresh task per call, since an AsyncTask instance can be executed only once; each
	 * call sends its own request.
	 */
	public void login(pmpcallback callback){
		task = new loginAsyncTask(callback);
		task.execute();
	}

	@Override
	public int option() {
		return 0;
	}
	
	/**
	 * The list goes into PMPApplication for other code, and the WebView store is emptied and
	 * refilled so it holds only this login's cookies; createInstance must come before getInstance,
	 * which fails if no instance exists.
	 */
	private void refreshCookies(Context context, final List<Cookie> cookies) {
		
		PMPApplication.cookies=cookies;
		
		CookieSyncManager.createInstance(context).startSync();
		CookieManager.getInstance().removeAllCookie();
		CookieManager.getInstance().setAcceptCookie(true);
		for(Cookie cookie: cookies) {
			CookieManager.getInstance().setCookie(
					cookie.getDomain(), cookieContent(cookie));
		}
		CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * Formats one cookie for CookieManager, e.g. name sid, value 42, domain a.b gives "sid=42;
	 * Domain=a.b".
	 */
	private String cookieContent(Cookie cookie) {
		return String.format("%s=%s; Domain=%s", 
				cookie.getName(), cookie.getValue(), cookie.getDomain());
	}
	

	class loginAsyncTask extends AsyncTask<Void, Void, String>{
		pmpcallback callback;
		public loginAsyncTask(pmpcallback callback){
			this.callback = callback;
		}
		
		@Override
		protected String doInBackground(Void... param) {

			String result = "";
			try{
				System.out.println("doInBackground state: " + task.getStatus());
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, SystemConstants.CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParameters, SystemConstants.SO_TIMEOUT);
				httpParameters.setBooleanParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
				ClientConnectionManager cm = HttpsUtil.getSfHttpsClientConnectionManager(httpParameters);
		        DefaultHttpClient client = new DefaultHttpClient(cm, httpParameters);
			    HttpPost httpPost = new HttpPost(SystemConstants.PMP_LOGIN);
			    System.out.println("url:" + SystemConstants.PMP_LOGIN);
			    List<NameValuePair> params = new ArrayList<NameValuePair>();
		        params.add(new BasicNameValuePair(Const.KEY_LOGIN_USERNAME,_account));
		        params.add(new BasicNameValuePair(Const.KEY_LOGIN_PASSWORD,_password));
		        params.add(new BasicNameValuePair(Const.KEY_LOGIN_DEVICEKEY,_deviceID));
		        HttpEntity requestHttpEntity = new UrlEncodedFormEntity(params, "UTF-8");
		        httpPost.setEntity(requestHttpEntity);
		        httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
		        HttpResponse httpResponse = client.execute(httpPost);
		        int code = httpResponse.getStatusLine().getStatusCode();
		        System.out.println("http code: " + code);
		        // The body is read whatever the status, so a non-200 reply's text still reaches
		        // onPostExecute; only the cookie copy depends on 200.
		        result=showResponseResult(httpResponse); 
		        if (code == HttpStatus.SC_OK) {
		        	refreshCookies(context, client.getCookieStore().getCookies());
		        }
		        System.out.println("result==" + result);
		        
			} catch (SSLHandshakeException e) {
				 // A failed certificate check yields a reply built in the server's JSON shape, so
				 // onPostExecute reads its message through the same parsing path; any other
				 // exception leaves result empty, which onPostExecute reports as a network error.
				 result = "{\"Flag\":\"0\",\"Result\":{\"errmsg\":\"" + context.getString(R.string.exception_certificate_check) + "\"}}"; 
			}  catch(Exception e){
				Log.e(TAG, Log.getStackTraceString(e));
		    }
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			String errorMsg = "";
			JSONObject res = null;
			// Runs on the UI thread. Empty text gives the network message; text that is not JSON
			// or lacks the result object or flag makes getJSONObject or getString throw, giving
			// the server message; a flag equal to the failed constant gives the reply's own
			// errmsg; any other flag counts as success.
			if (result != null && ! result.isEmpty()){
				JSONObject json;
				try {
					json = new JSONObject(result);
					res = json.getJSONObject(Const.KEY_RESULT);
					if (json.getString(Const.KEY_FLAG).equals(Const.KEY_RESPONSE_FAILED)) {
						errorMsg = res.getString(Const.KEY_ERRMSG);
					} else if (res == null) {
						errorMsg = context.getString(R.string.exception_login_serv);
					}
				} catch (JSONException e) {
					errorMsg = context.getString(R.string.exception_login_serv);
					Log.e(TAG, Log.getStackTraceString(e));
				}
			} else {
				errorMsg = context.getString(R.string.exception_login_net);
			}

			// An empty message is the sole success test, so a failed reply whose errmsg is empty
			// is passed to onSuccess with its result object.
			if (! errorMsg.isEmpty()) {
				callback.onFail(errorMsg);
			} else {
				callback.onSuccess(res);
			}
		}
	}
	
	public String get_account() {
		return _account;
	}
	public void set_account(String _account) {
		this._account = _account;
	}
	public String get_password() {
		return _password;
	}
	public void set_password(String _password) {
		this._password = _password;
	}
	
	/**
	 * Joins the body's lines with their breaks dropped, e.g. "a\nb" becomes "ab", decoding with
	 * the platform default charset; a null response gives "", and a missing entity or read error
	 * is logged and returns whatever was read so far.
	 */
	public static String showResponseResult(HttpResponse resp){
	     String result = "";
	     if(resp == null){
	       return result;
	     }
	     HttpEntity httpEntity = resp.getEntity();
	     try {
	      InputStream inputSteam = httpEntity.getContent();
	      BufferedReader in = new BufferedReader(new InputStreamReader(inputSteam)); 
	         String line = null; 
	      while((line=in.readLine())!=null){
	       result +=line;
	      } 
	    } catch (Exception e) {
	     Log.e(TAG, Log.getStackTraceString(e));
	    }
	     return result;
	}

	
}
