/*
 * Fetches a URL with an HTTP GET, using a connection manager from HttpsUtil and the connect and
 * read timeouts from SystemConstants, and parses the response body as a JSON object; transport,
 * TLS and parsing failures all reach the caller as the declared exceptions.
 */
package com.solrodor.pmp.net;

import com.solrodor.pmp.common.SystemConstants;
import com.solrodor.pmp.https.HttpsUtil;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpEngin {
	
		
	public JSONObject getInfo(final String url) throws SSLHandshakeException, IOException, ParseException, ClientProtocolException, JSONException{
		String strResult = "";
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, SystemConstants.CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SystemConstants.SO_TIMEOUT);
		ClientConnectionManager cm = HttpsUtil.getSfHttpsClientConnectionManager(httpParameters);
        DefaultHttpClient client = new DefaultHttpClient(cm, httpParameters);
		HttpGet request = new HttpGet(url);
		HttpResponse response = client.execute(request);
		// Only a 200 reply's body is read; for any other status the text stays empty, and org.json
		// rejects an empty string with a JSONException, so callers see a non-200 reply as that
		// exception.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			strResult = EntityUtils.toString(response.getEntity());
		}
		return new JSONObject(strResult);
	}
}
