/*
 * Login screen that is prefilled from the stored LoginBean and can bind VerUpdateService to check
 * for a newer version, offering a forced or optional update with a download progress bar. The
 * login button sends the typed credentials and device ID through LoginWork. On success it saves
 * the credentials and the reply's user fields and opens MainActivity; on failure it shows the
 * message in login_err. An intent extra can turn the version check off.
 */
package com.solrodor.pmp.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solrodor.pmp.R;
import com.solrodor.pmp.common.Const;
import com.solrodor.pmp.model.bean.LoginBean;
import com.solrodor.pmp.model.bean.UserBean;
import com.solrodor.pmp.model.bean.VersionBean;
import com.solrodor.pmp.model.dao.LoginBeanDao;
import com.solrodor.pmp.model.dao.UserBeanDao;
import com.solrodor.pmp.model.dao.VersionBeanDao;
import com.solrodor.pmp.net.LoginWork;
import com.solrodor.pmp.util.DeviceUtils;
import com.solrodor.pmp.version.VerUpdateService;
import com.solrodor.pmp.widget.SpinnerProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录界面
 */
@SuppressLint("HandlerLeak")
public class LoginActivity extends Activity {
	private EditText _account;
	private EditText _password;
	private Button login_err;
	private SpinnerProgressDialog spinnerDialog = null;
	private ProgressDialog progressDialog;
	private String deviceID;
	private DeviceUtils deviceUtils;
	private VerUpdateService.UpdateServiceBinder mUpdateServiceBinder = null;
	/**
	 * True only when bindService succeeded, so onDestroy unbinds only a connection it made.
	 */
	private boolean bound = false;
	private VerUpdateService mVerUpdateService = null;
	/**
	 * Set by the version listener and read later by the update dialog and its download button.
	 */
	private VersionBean verInfo = null;
	private VersionBeanDao versionBeanDao = null;
	private UserBean userBean = null;
	private UserBeanDao userBeanDao = null;
	private LoginBean loginBean = null;
	private LoginBeanDao loginBeanDao = null;

	private ServiceConnection verServConn = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Listeners are registered on the service before checkLatestVersion so the version
			// result and download progress come back to this activity.
			mUpdateServiceBinder = (VerUpdateService.UpdateServiceBinder)service;
			if (mUpdateServiceBinder != null){
				mVerUpdateService = mUpdateServiceBinder.getService();
				mVerUpdateService.setVerUpdateInterf(mVerUpdateInterf);
				mVerUpdateService.setOnProgressListener(mProgressListener);
				mUpdateServiceBinder.checkLatestVersion();
			} 
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so the version listener and the dialog's update button skip their binder
			// calls once the service is gone.
			mUpdateServiceBinder = null;		
		}	

	};
	
	private VerUpdateService.VerUpdateInterf mVerUpdateInterf = new VerUpdateService.VerUpdateInterf(){

		@Override
		public void onLatestVersionListener(VersionBean info) {
			if (info != null){
				// The reported version is stored and then compared through the binder;
				// updateVersion acts only on the forced and optional codes.
				verInfo = info;
				versionBeanDao.editor(verInfo);
				if (mUpdateServiceBinder != null){
					int ret = mUpdateServiceBinder.compareVersion(verInfo);
					updateVersion(ret);
				} 
			} 		
		}

		@Override
		public void onErrorMsg(String msg) {

		}

	};
	// 下载进度显示在进度条对话框中
	private VerUpdateService.OnProgressListener mProgressListener = new VerUpdateService.OnProgressListener(){

		@Override
		public void onProgress(int progress) {
			// progressDialog is created in findElement, which onCreate runs before binding, so it
			// exists when progress arrives.
			progressDialog.setProgress(progress);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// The check runs unless the launching intent carries this extra set to false.
		boolean isVerCheck = true;
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null && bundle.containsKey(Const.KEY_RELOGIN_ISVERCHECK)){
			isVerCheck = bundle.getBoolean(Const.KEY_RELOGIN_ISVERCHECK, true);
		}
		findElement();
		init();
		if (isVerCheck){
		     Context ctx = getApplicationContext();
		     Intent intent = new Intent(ctx, VerUpdateService.class);
		     bound = bindService(intent, verServConn, Context.BIND_AUTO_CREATE);
		} 
	}
	
	@Override
	  public void onDestroy() {
		try{
			// Unbinding failures are caught and printed so they cannot stop super.onDestroy.
			if (bound)
		        unbindService(verServConn);
		} catch (Exception e){
			e.printStackTrace();
		}
		super.onDestroy();		
	  }	
	
	private void findElement(){
		_account = (EditText) this.findViewById(R.id.account);
		_password = (EditText) this.findViewById(R.id.password);
		login_err = (Button) this.findViewById(R.id.login_err);
		progressDialog = new ProgressDialog(this);
		// Horizontal, determinate style so onProgress values are drawn as a filling bar.
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);   
		progressDialog.setIndeterminate(false); 
		spinnerDialog = new SpinnerProgressDialog(this);

	}
	
	private void init(){
		userBeanDao = new UserBeanDao(getApplicationContext());
		loginBeanDao = new LoginBeanDao(getApplicationContext());
		versionBeanDao = new VersionBeanDao(getApplicationContext());
		loginBean = loginBeanDao.get();
		if (loginBean != null){
			_account.setText(loginBean.getUserName());
			_password.setText(loginBean.getPassWord());
		}
		deviceUtils = new DeviceUtils(getApplicationContext());
		// The device ID is read once here and reused for every login attempt from this screen.
		deviceID = deviceUtils.getDeviceId();
	}
	
	// 按钮[登录action<event onClick>]
	public void login(View view) {
		// The same bean is reused across attempts and overwritten with the typed text; it goes to
		// the DAO only in onSuccess.
		if (loginBean == null) {
			loginBean = new LoginBean();
		}
		loginBean.setUserName(_account.getText().toString());
		loginBean.setPassWord(_password.getText().toString());
		System.out.println("name: " + loginBean.getUserName());
		login_err.setVisibility(View.GONE);

		// Cancelling the spinner only hides it; the request keeps running and its callback still
		// updates the screen.
		spinnerDialog.setCancelable(true);
		spinnerDialog.show();
		
		LoginWork loginWork = new LoginWork(loginBean.getUserName(), loginBean.getPassWord(), deviceID, LoginActivity.this);
		loginWork.login(new LoginWork.pmpcallback(){

			@Override
			public void onSuccess(JSONObject result) {
				spinnerDialog.dismiss();
				// Credentials go to loginBeanDao before the reply fields are read, so that happens
				// even when a field is missing and the error is shown instead.
				loginBeanDao.editor(loginBean);
				try {
					userBean = new UserBean();
					userBean.setLifnr(result.getString(Const.KEY_LOGIN_LIFNR));
					userBean.setAllowance(result.getString(Const.KEY_LOGIN_ALLOWANCE));
					userBean.setSupplierName(result.getString(Const.KEY_LOGIN_SUPPLIERNAME));
					userBeanDao.editor(userBean);
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), MainActivity.class);
					startActivity(intent);
					// finish removes the login screen so going back from MainActivity does not
					// return here.
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
					login_err.setVisibility(View.VISIBLE);
					login_err.setText(R.string.exception_login_serv);
				}
				
			}

			@Override
			public void onFail(String errorMsg) {
				spinnerDialog.dismiss();
				login_err.setVisibility(View.VISIBLE);
				login_err.setText(errorMsg);
				
			}
		});
		
	}
	
	
	private void updateVersion(int ret) {
		switch (ret) {   
		// Forced updates get no decline button; any other code shows nothing.
		case Const.VERUPDATE_UPDATE_FORCED:   
			showUpdateDialog(false);
			break;   
		case Const.VERUPDATE_UPDATE_CHOOSE:   
			showUpdateDialog(true);
			break;	
		default:    
			break;
		} 	
	}
	
	private void showUpdateDialog(boolean negativeFlag) {
		AlertDialog.Builder diaBuilder = new AlertDialog.Builder(this);
		// Not cancelable, so back cannot dismiss it; with no decline button, a forced update
		// leaves only the update choice.
		diaBuilder.setCancelable(false);
		diaBuilder.setTitle(R.string.version_update_title);
		diaBuilder.setIcon(getResources().getDrawable(R.drawable.icon));  
		StringBuilder strBuilder = new StringBuilder();
		// The message is the prefix and version, then one feature per line, e.g. version 2.1 with
		// features A and B gives prefix2.1, then A and B on their own lines.
		strBuilder.append(getString(R.string.newversion_find) + verInfo.getVersion());
		for(int i=0;i<verInfo.getFeatures().size();i++){
			strBuilder.append('\n');  
			strBuilder.append(verInfo.getFeatures().get(i));
		}
		diaBuilder.setMessage(strBuilder.toString());
		diaBuilder.setPositiveButton(R.string.update,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// The progress dialog is shown first; the download starts only if the
						// service is still bound.
						progressDialog.show();
						if (mUpdateServiceBinder != null)
						    mUpdateServiceBinder.downloadAndInstallApk(verInfo.getUrl(), verInfo.getVersion());
					}
				});
		if (negativeFlag){
		    diaBuilder.setNegativeButton(R.string.notupdate,
				    new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
						    dialog.dismiss();
				    }
		    });
		}
		diaBuilder.show();
	}		
}
