/*
 * Posts URL-encoded form fields to a URL on a background thread, carrying the given cookies, and
 * reports the outcome through a PmpCallback. The client uses HttpsUtil's connection manager with
 * circular redirects allowed and a 10-second connection timeout. On HTTP 200 the body is read with
 * LoginWork.showResponseResult and parsed as JSON; Flag 1 gives onSuccess with the raw body, and
 * any other value gives onFailure with Result.errmsg. Both callbacks run on the background thread,
 * since onPostExecute does nothing.
 */
package com.solrodor.pmp.https;

import android.os.AsyncTask;

import com.solrodor.pmp.common.Const;
import com.solrodor.pmp.net.LoginWork;

import java.util.List;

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
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * <p>Description:httpClient Cookie模拟网络请求</p>
 */
public class RetrieveCookieTask extends AsyncTask<Void, Void, Void> {

	private final String url;
	private List<NameValuePair> content;
	private List<Cookie> cookies;
	private PmpCallback<String> callback;
	
	/**
	 * cookies must be non-null: they are added before the try block, so a null list escapes
	 * doInBackground.
	 */
	public RetrieveCookieTask(String url, List<NameValuePair> content, List<Cookie> cookies, PmpCallback<String> callback) {
		this.url = url;
		this.content = content;
		this.cookies = cookies;
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		HttpParams params = new BasicHttpParams();
		params.setBooleanParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
		ClientConnectionManager manager = HttpsUtil.getSfHttpsClientConnectionManager(params);
		DefaultHttpClient client = new DefaultHttpClient(manager, params);

		// Set after the client is built, onto the same params object the client holds.
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);

		// Adding cookies to client
		for (int i = 0; i < cookies.size(); i++) {
			client.getCookieStore().addCookie(cookies.get(i));
		}

		HttpPost post = new HttpPost(url);
		try {
			HttpEntity requestHttpEntity = new UrlEncodedFormEntity(content, org.apache.http.protocol.HTTP.UTF_8);

			post.setEntity(requestHttpEntity);
			post.addHeader("Content-Type", "application/x-www-form-urlencoded");
			HttpResponse res = client.execute(post);
			int code = res.getStatusLine().getStatusCode();
			if(code == HttpStatus.SC_OK) {
				String result = LoginWork.showResponseResult(res);
				JSONTokener jsonToken = new JSONTokener(result);
				JSONObject jsonObject = (JSONObject)jsonToken.nextValue();
				// A missing or non-numeric Flag, or a body that is not a JSON object, throws and
				// ends in the catch below.
				if(jsonObject.getInt(Const.KEY_FLAG) == 1) {
					callback.onSuccess(result);
				} else {
					System.out.println(jsonObject.getJSONObject(Const.KEY_RESULT).getString(Const.KEY_ERRMSG));
					// The code passed here is the HTTP status, 200, not the Flag value.
					callback.onFailure(code, jsonObject.getJSONObject(Const.KEY_RESULT).getString(Const.KEY_ERRMSG));
				}
			} else {
				callback.onFailure(code, "网络错误");
			}

		} catch (Exception e) {
			// Any exception lands here, including one thrown inside onSuccess, in which case
			// onFailure is called after onSuccess.
			callback.onFailure(999, "网络错误");
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {

	}
}
