/*
 * Shows a bundled HTML page in a Cordova web view, with a loading spinner that stays up until the
 * page finishes loading.
 */
package com.solrodor.pmp.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.solrodor.pmp.widget.SpinnerProgressDialog;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewClient;

public class NewFunctionActivity extends CordovaActivity {
	private SpinnerProgressDialog spinnerDialog;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init creates appView, which the lines below rely on.
		super.init();
		spinnerDialog = new SpinnerProgressDialog(this);
		spinnerDialog.show();
		appView.setVisibility(View.VISIBLE);
		// Keeps Cordova's page handling and then dismisses the spinner each time a page finishes
		// loading.
		appView.setWebViewClient(new CordovaWebViewClient(this, appView) {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				spinnerDialog.dismiss();
			}
			
		});
        loadUrl("file:///android_asset/www/newFunctions.html");
    }
}
