/*
 * Hosts a Cordova web view inside a fragment and acts as its CordovaInterface, so plugins can
 * start activities and use a shared thread pool through the fragment. onCreateView inflates the
 * layout with a context wrapper that forwards Cordova calls back to this fragment, initialises the
 * web view, installs a client that tells MainActivity when a page finishes, and loads the current
 * url. pageChange sets a new url and reloads, and each load clears the history shortly after. A
 * plugin that starts an activity is remembered and receives the result in onActivityResult.
 */
package com.solrodor.pmp.ui.frag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.solrodor.pmp.R;
import com.solrodor.pmp.common.ConstMessage;
import com.solrodor.pmp.ui.activity.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewFrag extends Fragment implements CordovaInterface
{// 显示webview网页Fragment类

	/**
	 * Loaded by loadUrl; onCreateView loads whatever value it holds then, which is null unless
	 * setUrl was called before.
	 */
	private String _url;

	CordovaWebView cordovaWebview;
	protected CordovaPlugin activityResultCallBack = null;// 接收activity结果的插件
	/**
	 * keepRunning starts true; starting an activity copies it here and sets it to false when a
	 * plugin made the request.
	 */
	protected boolean activityResultKeepRunning;
	protected boolean keepRunning = true;
	/**
	 * Cached pool handed to plugins by getThreadPool; threads are created on demand and reused.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	public static WebViewFrag newInstance()
	{
		return new WebViewFrag();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{// 先进onCreate(),再onCreateView()方法
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Cloning the inflater with this wrapper gives the inflated CordovaWebView a context that
		// implements CordovaInterface and forwards every call to this fragment.
		CordovaContext ctx = new CordovaContext(getActivity(), this);
		inflater = inflater.cloneInContext(ctx);
		View view = inflater.inflate(R.layout.web_frag, null);
		cordovaWebview = (CordovaWebView) view.findViewById(R.id.cordovaWeb);
		cordovaWebview.bindButton(true);
		// Config must be read before init, which takes its plugin entries, whitelists and
		// preferences.
		Config.init(getActivity());
		// Cordova 3.7 initialises the view on its first load and then replaces its client, so it is
		// initialised here, before the client below is set.
		cordovaWebview.init(this, new CordovaWebViewClient(this, cordovaWebview),
				new CordovaChromeClient(this, cordovaWebview), Config.getPluginEntries(),
				Config.getWhitelist(), Config.getExternalWhitelist(), Config.getPreferences());
		// Replaces the client passed to init with one that also reports finished pages.
		cordovaWebview.setWebViewClient(new CordovaWebViewClient(this,
				cordovaWebview)
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{// 页面加载完成后通知主线程
				super.onPageFinished(view, url);
				MainActivity act = (MainActivity) getActivity();
				// Sends DISMISS_LOADING_DIALOG on MainActivity's mainHandler when a page finishes. That
				// handler must recognise the code. A page that finishes after the fragment left its
				// activity has no one to tell.
				if (act != null)
					act.mainHandler.sendEmptyMessage(ConstMessage.DISMISS_LOADING_DIALOG);
				
				
			}
		});

		// Casts the host to MainActivity, so this fragment relies on that host.
		System.out.println("webfrag===" + ((MainActivity) getActivity()).getLoginInfo());
		cordovaWebview.getSettings().setJavaScriptEnabled(true);
		cordovaWebview.getSettings().setRenderPriority(
				WebSettings.RenderPriority.HIGH);
		// Loading comes after the settings so JavaScript is enabled for the first page.
		loadUrl();
		System.out.println("=======WebViewFrag onCreateView()=======");
		return view;
	}

	@Override
	public void onDestroy()
	{
		if (cordovaWebview.pluginManager != null)
		{
			// The posted runnable runs later on the UI thread, after pluginManager.onDestroy below
			// has already run. It goes to the main thread's queue: the view is already detached
			// here, and a detached view would keep it until it is attached again.
			new Handler().post(new Runnable()
			{
				public void run()
				{
					// Calls a removeLocalStorage function defined by the page, then clears the
					// cache including files on disk.
					cordovaWebview.loadUrl("javascript:removeLocalStorage()");
					cordovaWebview.clearCache(true);// 清除缓存
				}
			});
			cordovaWebview.pluginManager.onDestroy();
		}

		super.onDestroy();
	}
	

	/**
	 * Stores the url and loads it, so the fragment's view must already exist.
	 */
	public void pageChange(String url)
	{
		setUrl(url);
		loadUrl();
	}

	public void setUrl(String url)
	{
		this._url = url;
	}

	private void loadUrl()
	{
		cordovaWebview.loadUrl(_url);
		// History is cleared 100 ms later instead of at once, after the new load has had time to
		// start, so the page being left is less likely to stay in the back history.
		cordovaWebview.postDelayed(new Runnable()
		{
			public void run()
			{// 清空网页历史记录
				cordovaWebview.clearHistory();
			}
		}, 100);
	}

	// 实现CordovaInterface
	private class CordovaContext extends ContextWrapper implements
			CordovaInterface
	{
		/**
		 * Target of every forwarded call; onCreateView passes the enclosing fragment.
		 */
		CordovaInterface cordova;

		public CordovaContext(Context base, CordovaInterface cctx)
		{
			super(base);
			this.cordova = cctx;
		}

		public void startActivityForResult(CordovaPlugin command, Intent intent,
				int requestCode)
		{
			cordova.startActivityForResult(command, intent, requestCode);
		}

		public void setActivityResultCallback(CordovaPlugin command)
		{
			cordova.setActivityResultCallback(command);
		}

		public Activity getActivity()
		{
			return cordova.getActivity();
		}

		public Object onMessage(String id, Object data)
		{
			return cordova.onMessage(id, data);
		}

		public ExecutorService getThreadPool()
		{
			return cordova.getThreadPool();
		}
	}

	/**
	 * 记录发起请求的插件后启动activity，结果在onActivityResult()中回调给该插件
	 */
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent,
			int requestCode)
	{
		// Remembers the plugin for onActivityResult; the fragment's own startActivityForResult
		// routes the result back to this fragment.
		activityResultCallBack = command;
		this.activityResultKeepRunning = this.keepRunning;

		if (command != null)
		{
			this.keepRunning = false;
		}
		super.startActivityForResult(intent, requestCode);

	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin)
	{
		activityResultCallBack = plugin;

	}

	@Override
	public Object onMessage(String id, Object data)
	{
		// Returns null for every message, so messages from plugins get no reply here.
		return null;
	}

	@Override
	public ExecutorService getThreadPool()
	{
		return threadPool;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{// 覆盖fragment.onActivityResult(),为了回调activity数据
		super.onActivityResult(requestCode, resultCode, intent);
		// Copied to a local so the null check and the call use the same plugin; it is not cleared
		// afterwards, so that plugin also receives later results.
		CordovaPlugin callback = this.activityResultCallBack;
		if (callback != null)
		{
			callback.onActivityResult(requestCode, resultCode, intent);
		}
	}

}
