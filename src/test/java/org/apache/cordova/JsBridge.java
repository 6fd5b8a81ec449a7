package org.apache.cordova;

/**
 * Test helper: the page's side of the Cordova bridge, driven as cordova.js drives it (bridge
 * start, exec, and polling for the answers).
 */
public class JsBridge {
	private final CordovaBridge bridge;
	private final int secret;
	private final StringBuilder answers = new StringBuilder();

	public JsBridge(CordovaWebView view) {
		bridge = view.bridge;
		secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/", "", "gap_init:0"));
	}

	public void exec(String service, String action, String arguments) throws Exception {
		String answer = bridge.jsExec(secret, service, action, service + action, arguments);
		answers.append(answer == null ? "" : answer);
	}

	/** Every answer the plugins have sent so far. */
	public String answers() throws Exception {
		String answer = bridge.jsRetrieveJsMessages(secret, false);
		return answers.append(answer == null ? "" : answer).toString();
	}
}
