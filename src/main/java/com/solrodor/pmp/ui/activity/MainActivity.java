/*
 * Runs the main screen, with a drawer menu on the left and a content area that shows one of four
 * fragments: home, communication, settings, or a single shared web view. Menu clicks and most
 * mainHandler messages end in switchFrag. switchFrag hides the current fragment, adds or shows the
 * target, and moves the menu's selection arrow to match. Web pages first queue the loading
 * spinner. The stored user record fills the supplier label and the login JSON. On creation the
 * activity also starts background uploads of device data and of any saved error log.
 */
package com.solrodor.pmp.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;
import com.solrodor.pmp.PMPApplication;
import com.solrodor.pmp.R;
import com.solrodor.pmp.common.Const;
import com.solrodor.pmp.common.ConstMessage;
import com.solrodor.pmp.common.SystemConstants;
import com.solrodor.pmp.https.PmpCallback;
import com.solrodor.pmp.https.RetrieveCookieTask;
import com.solrodor.pmp.model.bean.UserBean;
import com.solrodor.pmp.model.dao.UserBeanDao;
import com.solrodor.pmp.ui.frag.CommunicationFrag;
import com.solrodor.pmp.ui.frag.PmpHomePageFrag;
import com.solrodor.pmp.ui.frag.SettingFrag;
import com.solrodor.pmp.ui.frag.WebViewFrag;
import com.solrodor.pmp.util.DeviceUtils;
import com.solrodor.pmp.util.FileUtils;
import com.solrodor.pmp.util.SharePreferenceUtil;
import com.solrodor.pmp.widget.SpinnerProgressDialog;

import java.io.File;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("HandlerLeak") 
public class MainActivity extends Activity {

	/**
	 * The fragment now visible in content_frame. switchFrag compares the target against it to skip
	 * a needless transaction, and hides it before showing the next one.
	 */
	private Fragment curFrag;

	// other fragments
	private PmpHomePageFrag homePageFrag;
	private CommunicationFrag commuFrag;
	private SettingFrag settingFrag;
	/**
	 * One WebViewFrag serves every web page. webViewFragShow sets its URL before the first add and
	 * calls pageChange after that.
	 */
	private WebViewFrag webFrag;

	// Loading View
	private SpinnerProgressDialog spinnerDialog;

	/**
	 * Loaded by initData in onCreate. It must be set before the supplier label is filled and
	 * before getLoginInfo reads it.
	 */
	private UserBean userBean = null;
	private UserBeanDao userBeanDao = null;

	private TextView supplier;
	/**
	 * Assigned at the end of onCreate, so getInstance returns null until then. After that it holds
	 * the most recently created activity.
	 */
	private static MainActivity instance;

	// Ui
	private DrawerLayout mDrawerLayout;
	private View viewMenu;
	/**
	 * The order fixes the arg1 index of handler message SLIDE_WEBPAGE: 0 home, 1 bulletin, 2
	 * finance, 3 employee, 4 goods. Index 0 is also the default arrow.
	 */
	private int[] slideArrows = new int[] { R.id.slide_home_isselected,
			R.id.slide_bulletin_isselected, R.id.slide_finance_isselected,
			R.id.slide_employee_isselected, R.id.slide_goods_isselected, };

	public static MainActivity getInstance() {
		return instance;
	}

	/**
	 * Created with no Looper argument while the activity is built, so messages run on the main
	 * thread. SHOW_LOADING_DIALOG shows the spinner, DISMISS_LOADING_DIALOG hides it, EXIT_WEBPAGE
	 * goes home, SLIDE_WEBPAGE reads arg1.
	 */
	public Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what values not listed here are ignored.
			switch (msg.what) {
			// arg1 picks the action. A value of 0 or more indexes slideArrows and toggles the
			// drawer; for example, 2 marks the finance arrow. -1 toggles and hides every arrow. -2
			// closes the drawer and shows communication. -3 shows home. -4 shows communication
			// without touching the drawer.
			case ConstMessage.SLIDE_WEBPAGE:
				if (msg.arg1 >= 0) {
					toggle(slideArrows[msg.arg1]);
				} else if (msg.arg1 == -1) {
					toggle();
				} else if (msg.arg1 == -2) {
					mDrawerLayout.closeDrawer(viewMenu);
					switchFrag(commuFrag, 0);
				} else if (msg.arg1 == -3) {
					switchFrag(homePageFrag, R.id.slide_home_isselected);
				} else if (msg.arg1 == -4) {
					switchFrag(commuFrag, 0);
				}
				break;
			case ConstMessage.SHOW_LOADING_DIALOG:
				showDialog();
				break;
			case ConstMessage.DISMISS_LOADING_DIALOG:
				dismissDialog();
				break;
			case ConstMessage.EXIT_WEBPAGE:
				switchFrag(homePageFrag, R.id.slide_home_isselected);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because every findViewById below and the arrow updates
		// depend on it.
		this.setContentView(R.layout.slide_main);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
		viewMenu = findViewById(R.id.left_menuPage);

		showHomePosition();

		initFragView();
		// Must run before the supplier label is filled, since that line reads userBean.
		initData();
		initDialog();
		initMenuEvents();

		supplier = (TextView) findViewById(R.id.supplier);
		supplier.setText(userBean.getSupplierName());

		instance = this;
		
		//send back equips
		try {
			// The try keeps an exception thrown while preparing either upload from aborting
			// onCreate.
			sendBackEquip();
			sendErrorLog();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * All four fragments are created up front, but only home is added here. The others are added
	 * by switchFrag on first use, which is why it checks isAdded.
	 */
	private void initFragView() {
		FragmentTransaction transaction = this.getFragmentManager()
				.beginTransaction();
		homePageFrag = PmpHomePageFrag.newInstance();
		settingFrag = SettingFrag.newInstance();
		commuFrag = CommunicationFrag.newInstance();
		webFrag = WebViewFrag.newInstance();
		curFrag = homePageFrag;
		transaction.add(R.id.content_frame, curFrag).commit();
	}

	private void initData() {
		userBeanDao = new UserBeanDao(getApplicationContext());
		userBean = userBeanDao.get();
	}

	/**
	 * SHOW_LOADING_DIALOG is queued, so on the main thread the spinner shows after this call
	 * returns.
	 */
	public void toWebPage(String url, int resID) {
		mainHandler.sendEmptyMessage(ConstMessage.SHOW_LOADING_DIALOG);
		webViewFragShow(url, resID);
	}

	private void webViewFragShow(String url, int resID) {
		// 如果webview fragment并没有添加到fragment manager
		// 设定webview frag 的URL
		if (!webFrag.isAdded()) {
			webFrag.setUrl(url);
		}
		// 如果webview fragment 已经添加到fragment manager
		else {
			webFrag.pageChange(url);
		}
		// resID chooses the menu arrow to mark. Callers that pass 0 leave every arrow hidden.
		switchFrag(webFrag, resID);
	}

	private void switchFrag(Fragment frag, int resID) {

		// Fragments are hidden, never removed, so each keeps its state in the manager. Calling
		// this with the current fragment only updates the arrow.
		if (this.curFrag != frag) {

			FragmentTransaction transaction = this.getFragmentManager()
					.beginTransaction();
			if (!frag.isAdded()) {
				transaction.hide(this.curFrag).add(R.id.content_frame, frag)
						.commit();
				System.out.println("fragment["
						+ frag.getClass().getSimpleName()
						+ "] add to manager");
			} else {
				transaction.hide(this.curFrag).show(frag).commit();
				System.out.println("fragment["
						+ frag.getClass().getSimpleName()
						+ "] is in manager");
			}
			// Updated after the commit so that the next switch hides this fragment.
			this.curFrag = frag;

		}

		setLeftArrowPosition(resID);
	}

	/**
	 * 设置左侧箭头的显示和隐藏
	 * 
	 * @param resID
	 *            显示的View，其余设为不可见
	 */

	private void setLeftArrowPosition(int resID) {
		// Any resID not found in slideArrows, such as 0, leaves all five arrows invisible.
		for (int i = 0; i < slideArrows.length; i++) {
			if (resID == slideArrows[i]) {
				findViewById(slideArrows[i])
						.setVisibility(View.VISIBLE);
			} else {
				findViewById(slideArrows[i])
						.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 菜单默认位置在首页
	 */
	public void showHomePosition() {
		for (int i = 0; i < slideArrows.length; i++) {
			findViewById(slideArrows[i])
					.setVisibility(View.INVISIBLE);
		}
		findViewById(slideArrows[0])
				.setVisibility(View.VISIBLE);
	}

	/**
	 * 自定义动画事件，缩放内容view，渐变消失菜单view
	 */
	private void initMenuEvents() {
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {

			}

			@SuppressWarnings("deprecation")
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// Child 0 of the drawer layout is treated as the content view.
				View mContent = mDrawerLayout.getChildAt(0);
				// slideOffset runs from 0 (closed) to 1 (open), so scale runs from 1 to 0. At an
				// offset of 0.5: rightScale is 0.9, leftScale is 0.85, the drawer alpha is 0.8,
				// and the content shifts right by half the drawer's width. Fully open, the content
				// is at 0.8 and the drawer at full size and opacity.
				float scale = 1 - slideOffset;
				float rightScale = 0.8f + 0.2f * scale;

				// Only a drawer view whose tag equals "LEFT" gets the effect.
				if (drawerView.getTag().equals("LEFT")) {

					float leftScale = 1 - 0.3f * scale;

					ViewHelper.setScaleX(drawerView, leftScale);
					ViewHelper.setScaleY(drawerView, leftScale);
					ViewHelper.setAlpha(drawerView, 0.6f + 0.4f * (1 - scale));
					ViewHelper.setTranslationX(mContent,
							drawerView.getMeasuredWidth() * (1 - scale));
					// The pivot sits at the left edge and the vertical middle, so the content
					// shrinks toward its left side as it slides right.
					ViewHelper.setPivotX(mContent, 0);
					ViewHelper.setPivotY(mContent,
							mContent.getMeasuredHeight() / 2);
					mContent.invalidate();
					ViewHelper.setScaleX(mContent, rightScale);
					ViewHelper.setScaleY(mContent, rightScale);
				}

			}

			@Override
			public void onDrawerOpened(View drawerView) {

			}

			@Override
			public void onDrawerClosed(View drawerView) {

			}
		});
	}

	@SuppressLint("InflateParams")
	private void initDialog() {

		// Created once and reused; showDialog and dismissDialog only show and hide this instance.
		spinnerDialog = new SpinnerProgressDialog(this);
	}

	/**
	 * 获得登录信息
	 * 
	 * @return
	 */

	public JSONObject getLoginInfo() {
		// Builds a new object from userBean each call. On a JSONException the error is printed and
		// the partly filled object is still returned.
		JSONObject jo = new JSONObject();
		try {
			jo.put(Const.KEY_LOGIN_LIFNR, userBean.getLifnr());
			jo.put(Const.KEY_LOGIN_SUPPLIERNAME, userBean.getSupplierName());
			jo.put(Const.KEY_LOGIN_ALLOWANCE, userBean.getAllowance());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	/**
	 * Called directly or through SHOW_LOADING_DIALOG on mainHandler.
	 */
	public void showDialog() {
		spinnerDialog.show();
	}

	public void dismissDialog() {
		spinnerDialog.dismiss();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * 连接到首页
	 * 
	 * @param v
	 */
	public void slide2home(View v) {
		mDrawerLayout.closeDrawer(viewMenu);
		switchFrag(homePageFrag, R.id.slide_home_isselected);
	}

	/**
	 * 链接到供应商信息
	 * 
	 * @param v
	 */
	public void slide2supplier(View v) {

		mDrawerLayout.closeDrawer(viewMenu);
		// Supplier info passes 0 as resID, so no arrow stays marked on that page.
		mainHandler.sendEmptyMessage(ConstMessage.SHOW_LOADING_DIALOG);
		webViewFragShow("file:///android_asset/www/supplier-info.html", 0);

	}

	/**
	 * 链接到公告管理包括竞价公告管理，采购公告管理，物流公告管理
	 * 
	 * @param v
	 */
	public void slide2bulletin(View v) {
		mDrawerLayout.closeDrawer(viewMenu);
		mainHandler.sendEmptyMessage(ConstMessage.SHOW_LOADING_DIALOG);
		webViewFragShow("file:///android_asset/www/bulletin-index.html",
				R.id.slide_bulletin_isselected);
	}

	/**
	 * 链接到账单对账
	 * 
	 * @param v
	 */
	public void slide2finance(View v) {
		mDrawerLayout.closeDrawer(viewMenu);
		mainHandler.sendEmptyMessage(ConstMessage.SHOW_LOADING_DIALOG);
		webViewFragShow("file:///android_asset/www/bill-index.html",
				R.id.slide_finance_isselected);
	}

	/**
	 * 链接到人员停招
	 * 
	 * @param v
	 */
	public void slide2employee(View v) {
		mDrawerLayout.closeDrawer(viewMenu);
		mainHandler.sendEmptyMessage(ConstMessage.SHOW_LOADING_DIALOG);
		webViewFragShow("file:///android_asset/www/evaluation-index.html",
				R.id.slide_employee_isselected);
	}

	/**
	 * Opens the goods page and marks arrow index 4.
	 */
	public void slide2goods(View v) {
		mDrawerLayout.closeDrawer(viewMenu);
		mainHandler.sendEmptyMessage(ConstMessage.SHOW_LOADING_DIALOG);
		webViewFragShow("file:///android_asset/www/property-index.html",
				R.id.slide_goods_isselected);
	}

	/**
	 * 连接至系统设置界面
	 * 
	 * @param v
	 */

	public void slide2setting(View v) {
		mDrawerLayout.closeDrawer(viewMenu);
		// Passing 0 hides every arrow while settings is shown.
		switchFrag(settingFrag, 0);
	}

	/**
	 * 连接至沟通界面
	 * 
	 * @param v
	 */

	public void slide2communicate(View v) {
		mDrawerLayout.closeDrawer(viewMenu);
		switchFrag(commuFrag, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open drawer. With the drawer closed, it finishes the activity on
		// home or returns to home from anywhere else.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mDrawerLayout.isDrawerOpen(viewMenu)) {
				mDrawerLayout.closeDrawer(viewMenu);
			} else {
				// Compares classes rather than instances.
				if (curFrag.getClass().equals(homePageFrag.getClass())) {
					this.finish();
				} else {
					// Goes through EXIT_WEBPAGE, so the switch happens on a later pass of the main
					// loop.
					toHomeFrag();
				}
			}
		}
		// Returns false for every key without calling super.onKeyDown.
		return false;
	}

	public void showTip(String msg) {
		// The toast context comes from the static instance, so it depends on onCreate having
		// already set it.
		Toast.makeText(getInstance(), msg, Toast.LENGTH_SHORT).show();
	}

	public void toggle() {
		toggle(0);
	}

	/**
	 * The arrow is moved whether the drawer opens or closes.
	 */
	public void toggle(int resID) {
		if (mDrawerLayout.isDrawerOpen(viewMenu)) {
			mDrawerLayout.closeDrawer(viewMenu);
		} else {
			mDrawerLayout.openDrawer(viewMenu);
		}
		setLeftArrowPosition(resID);
	}

	public void toHomeFrag() {
		// The Handler is tied to the main thread, so this can be called from any thread and the
		// switch runs later in handleMessage.
		mainHandler.sendEmptyMessage(ConstMessage.EXIT_WEBPAGE);
	}

	/**
	 * 重新登录
	 */
	public void reLogin() {
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		// Passes false under Const.KEY_RELOGIN_ISVERCHECK; finish then removes this activity from
		// the back stack.
		intent.putExtra(Const.KEY_RELOGIN_ISVERCHECK, false);
		startActivity(intent);
		finish();
	}

	public void callPhone() {
		// ACTION_CALL places the call directly with no dialer confirmation, which requires the
		// CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL,
				Uri.parse("tel:" + "0000-00000000"));
		startActivity(intent);
	}

	public void sendEmail() {
		Intent intent = new Intent();
		// ACTION_SENDTO with a mailto URI limits the chooser to email apps.
		intent.setAction(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:" + "support@mail.example"));
		startActivity(intent);
	}

	public void goCommunication() {
		// Unlike the menu entries, this does not queue the spinner or close the drawer, and 0
		// hides all arrows.
		webViewFragShow("file:///android_asset/www/communication-index.html#/communication", 0);
	}

	private void sendBackEquip() {

		// Reads its own copy of the user record. The two empty strings fill the slots that
		// sendErrorLog uses for error content and date. The result is only printed.
		UserBeanDao userBeanDao = new UserBeanDao(PMPApplication.context);
		UserBean userBean = userBeanDao.get();
		DeviceUtils du = new DeviceUtils(PMPApplication.context);

		new RetrieveCookieTask(SystemConstants.PMP_SENDBACK_EQUIP,
				du.getDeviceWithlifnr(userBean.getLifnr(), "", ""),
				PMPApplication.cookies, new PmpCallback<String>() {

					@Override
					public void onSuccess(String param) {
						System.out.println(param);
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						System.out.println(errorNo);
					}
				}).execute();
	}

	/*
	 * 若含有错误日志则发送 若发送成功，则删除文件
	 */
	private void sendErrorLog() {
		// On success the file whose path is stored under "fileUtil"/"errorLog" is deleted, and the
		// method calls itself. Sending therefore repeats until getErrorLog returns nothing, while
		// a failure stops it silently.
		String errorLog = FileUtils.getErrorLog(PMPApplication.context);
		if (!errorLog.equals("")) {

			try {
				UserBeanDao userBeanDao = new UserBeanDao(PMPApplication.context);
				UserBean userBean = userBeanDao.get();
				DeviceUtils du = new DeviceUtils(PMPApplication.context);
				JSONTokener jsonToken = new JSONTokener(errorLog);
				// The log text must parse as a JSON object with errorContent and errorDate.
				// Anything else throws and is caught below.
				JSONObject jsonObject = (JSONObject) jsonToken.nextValue();
				List<NameValuePair> content = du.getDeviceWithlifnr(userBean.getLifnr(),
						jsonObject.getString("errorContent"), jsonObject.getString("errorDate"));
								
				new RetrieveCookieTask(SystemConstants.PMP_SENDBACK_ERROR, content,
						PMPApplication.cookies, new PmpCallback<String>() {

							@Override
							public void onSuccess(String param) {
								System.out.println(param);
								File file = new File(SharePreferenceUtil.getFromSharePreference(PMPApplication.context, "fileUtil", "errorLog"));
								file.delete();
								sendErrorLog();
							}

							@Override
							public void onFailure(int errorNo, String strMsg) {
							}
						}).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
