/*
 * Shows a settings menu that displays the app version and lets the user exit, toggle the side
 * menu, open the feature and share screens, and check for updates. onStart binds to
 * VerUpdateService and onStop unbinds. Once connected, the fragment registers mVerUpdateInterf on
 * the service, so a check started from the update row comes back to onLatestVersionListener. That
 * callback stores and saves the returned VersionBean, compares it through the binder and passes
 * the state to updateVersion, which restyles the badge button and may open an update dialog. The
 * update row does nothing until the connection has delivered a binder.
 */
package com.solrodor.pmp.ui.frag;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solrodor.percentlayout.PercentRelativeLayout;
import com.solrodor.pmp.R;
import com.solrodor.pmp.common.Const;
import com.solrodor.pmp.model.bean.VersionBean;
import com.solrodor.pmp.model.dao.VersionBeanDao;
import com.solrodor.pmp.ui.activity.InstalAndShareActivity;
import com.solrodor.pmp.ui.activity.MainActivity;
import com.solrodor.pmp.ui.activity.NewFunctionActivity;
import com.solrodor.pmp.util.DeviceUtils;
import com.solrodor.pmp.version.VerUpdateService;
import com.solrodor.pmp.version.VerUpdateService.UpdateServiceBinder;
import com.solrodor.pmp.version.VerUpdateService.VerUpdateInterf;
import com.solrodor.pmp.widget.SpinnerProgressDialog;

@SuppressLint("InflateParams")
public class SettingFrag extends Fragment
{// 首页菜单的fragment
	/**
	 * Inflated once and kept across view recreation: onCreateView reuses it, and fragTouch
	 * compares touched view ids against it.
	 */
	private View view;
	/**
	 * Created in findElement, shown when a version check starts and dismissed by
	 * onLatestVersionListener.
	 */
	private SpinnerProgressDialog spinnerDialog = null;// 等待提示框

	private Button settingToggle;// 打开/关闭应用布局菜单按钮
	private PercentRelativeLayout updateVersion;
	private PercentRelativeLayout newFeatureDesc;
	private PercentRelativeLayout instalAndShare;
	private Button exitSetting;

	/**
	 * Set when the service connects and cleared on disconnect; every call to the service in this
	 * class checks it for null first.
	 */
	private UpdateServiceBinder mUpdateServiceBinder = null;
	/**
	 * Result of bindService in onStart; onStop unbinds only when it is true.
	 */
	private boolean bound = false;
	private VerUpdateService mVerUpdateService = null;
	/**
	 * Set by onLatestVersionListener before it calls updateVersion, so showUpdateDialog can read
	 * its version, features and url.
	 */
	private VersionBean verInfo = null;
	private Button btn_hasnewver = null; // 有可用的新版本

	public static SettingFrag newInstance()
	{
		SettingFrag fragment = new SettingFrag();
		fragment.setArguments(null);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Detaching from the old parent is required because a view can have only one parent;
		// adding a view that still has a parent makes the container throw.
		if (view != null)
		{// 防被回收后重改界面时，view非空，但没关联activity上
			ViewGroup mParent = (ViewGroup) view.getParent();
			if (null != mParent)
			{
				mParent.removeView(view);
			}
		} else
		{// 第一次进入执行
			// Inflated with a null root, so layout params from the container are not applied.
			view = inflater.inflate(R.layout.setting, null);

			findElement(view);

			// Listeners are attached only on the first inflation, since the retained view keeps
			// them.
			view.setOnTouchListener(fragTouch);
			settingAction();
		}
		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// 绑定到升级服务
		Context mCon = getActivity().getApplicationContext();
		Intent verUpdateService = new Intent(mCon, VerUpdateService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the result is stored so
		// onStop knows whether to unbind.
		bound = getActivity().bindService(verUpdateService, verServConn,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		System.out.println("=======SettingFrag onStop()=======");
		try
		{// 解除绑定
			// Unbinds whenever onStart's bind succeeded, whether or not the service has connected.
			// Any exception from unbindService is caught and printed so onStop always completes.
			if (bound)
			{
				getActivity().unbindService(verServConn);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the views, sets the version text to the ver_v string followed by the DeviceUtils
	 * app version, and creates the cancelable waiting dialog; it must run before settingAction,
	 * which uses these fields.
	 */
	public void findElement(View v)
	{
		settingToggle = (Button) v.findViewById(R.id.setting_toggle);

		// 显示版本号
		DeviceUtils du = new DeviceUtils(getActivity());
		String version = getActivity().getString(R.string.ver_v)
				+ du.getAppVersion();
		TextView txt_appversion = (TextView) v.findViewById(R.id.txt_appversion);
		txt_appversion.setText(version);

		updateVersion = (PercentRelativeLayout) v.findViewById(R.id.update);
		newFeatureDesc = (PercentRelativeLayout) v
				.findViewById(R.id.newfeature);
		instalAndShare = (PercentRelativeLayout) v.findViewById(R.id.shareapp);
		exitSetting = (Button) v.findViewById(R.id.exit_setting);

		btn_hasnewver = (Button) v.findViewById(R.id.btn_hasnewver);

		spinnerDialog = new SpinnerProgressDialog(getActivity());
		spinnerDialog.setCancelable(true);
	}

	public void settingAction()
	{

		exitSetting.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Finishes only when hosted by MainActivity; with any other host or no host the
				// button does nothing.
				if (null != getActivity())
				{
					if (getActivity() instanceof MainActivity)
					{// 在webview上退出应用
						getActivity().finish();
					}
				}
			}
		});

		// The toggle handler casts the host to MainActivity, so it relies on that host.
		settingToggle.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				((MainActivity) getActivity()).toggle();

			}
		});
		newFeatureDesc.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(getActivity(),
						NewFunctionActivity.class);
				startActivity(intent);
			}
		});
		instalAndShare.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(getActivity(),
						InstalAndShareActivity.class);
				startActivity(intent);
			}
		});
		updateVersion.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 升级服务已连接时检测最新版本
				if (null != mUpdateServiceBinder)
				{
					// The dialog stays up until onLatestVersionListener dismisses it, or until the
					// user cancels it, since findElement made it cancelable.
					spinnerDialog.show();
					mUpdateServiceBinder.checkLatestVersion();
				}
			}
		});
	}

	/**
	 * 更新版本状态显示
	 * 
	 * @param versionState 升级服务compareVersion()的结果
	 */
	private void updateVersion(int versionState)
	{
		// VERUPDATE_UPDATE_FORCED shows the forced dialog and VERUPDATE_UPDATE_CHOOSE the optional
		// one. Any other value, including unknown ones, shows the up-to-date state.
		switch (versionState)
		{
		// Both update cases restyle the badge the same way and differ only in whether the dialog
		// offers a refusal button.
		case Const.VERUPDATE_UPDATE_FORCED:
			btn_hasnewver.setTextColor(getResources()
					.getColor(R.color.white));
			btn_hasnewver.setText(getString(R.string.newversion_find));
			btn_hasnewver
					.setBackgroundResource(R.drawable.circle_button_green);
			btn_hasnewver.setVisibility(View.VISIBLE);

			showUpdateDialog(false);// 强制更新

			break;
		case Const.VERUPDATE_UPDATE_CHOOSE:
			btn_hasnewver.setTextColor(getResources()
					.getColor(R.color.white));
			btn_hasnewver.setText(getString(R.string.newversion_find));
			btn_hasnewver
					.setBackgroundResource(R.drawable.circle_button_green);
			btn_hasnewver.setVisibility(View.VISIBLE);

			showUpdateDialog(true);// 可选更新

			break;
		case Const.VERUPDATE_UPDATE_NO:
		default: // 其他情况都按已经是最新版本处理
			btn_hasnewver.setTextColor(getResources().getColor(
					R.color.text_gray));
			btn_hasnewver.setText(getString(R.string.newedition));
			btn_hasnewver.setBackgroundResource(R.drawable.circle_button_gray);
			btn_hasnewver.setVisibility(View.VISIBLE);
			break;
		}

	}

	/**
	 * 是否显示否定按钮，否则为强制更新。
	 * 
	 * @param showNegative
	 */
	private void showUpdateDialog(boolean showNegative)
	{
		AlertDialog.Builder diaBuilder = new AlertDialog.Builder(getActivity());
		// Back and outside touches cannot close the dialog, so in the forced case the update
		// button is the only way to close it.
		diaBuilder.setCancelable(false);
		diaBuilder.setTitle(R.string.version_update_title);
		diaBuilder.setIcon(getResources().getDrawable(R.drawable.icon)); // 图标
		StringBuilder strBuilder = new StringBuilder();
		// The message is the newversion_find text with the version appended, then one line per
		// feature; for example version 2.1 with features A and B gives three lines: the heading
		// ending in 2.1, then A, then B.
		strBuilder.append(getString(R.string.newversion_find)
				+ verInfo.getVersion());
		// An empty features list leaves only the heading line.
		for (int i = 0; i < verInfo.getFeatures().size(); i++)
		{
			strBuilder.append('\n');
			strBuilder.append(verInfo.getFeatures().get(i));
		}
		diaBuilder.setMessage(strBuilder.toString());

		diaBuilder.setPositiveButton(R.string.update,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// 下载安装包，并提醒用户安装
						if (null != mUpdateServiceBinder)
						{
							// Downloads from the same verInfo shown in the message; if the service
							// has disconnected meanwhile, the click only closes the dialog.
							mUpdateServiceBinder.downloadAndInstallApk(
									verInfo.getUrl(), verInfo.getVersion());
						}
					}
				});
		if (showNegative)
		{// 强制更新时不显示拒绝按钮
			diaBuilder.setNegativeButton(R.string.notupdate,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
		}
		diaBuilder.show();
	}

	/**
	 * Detects a rightward swipe on the root view: ACTION_DOWN records x1, and ACTION_UP toggles
	 * the menu when the finger moved right by more than Const.TOUCH_PIX pixels; for example, down
	 * at 40 and up at 200 gives 160, which toggles when TOUCH_PIX is below 160.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private OnTouchListener fragTouch = new OnTouchListener()
	{
		// Kept in the listener object so the down position survives until the matching up event.
		float x1 = 0;
		float x2 = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			boolean flag = false;
			// Only the root view is handled, and returning true consumes its events; without
			// consuming ACTION_DOWN the view would not receive the later ACTION_UP.
			if (v.getId() == view.getId())
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					x1 = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					x2 = event.getX();
					if (x2 - x1 > Const.TOUCH_PIX)
					{
						((MainActivity) getActivity()).toggle();
					}
					break;
				}

				flag = true;
			}
			return flag;
		}
	};

	/**
	 * 定义连接升级服务
	 */
	private ServiceConnection verServConn = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName cn, IBinder binder)
		{
			// 升级服务已连接
			mUpdateServiceBinder = (UpdateServiceBinder) binder;
			// Assumes the service returns an UpdateServiceBinder; registering the callback here is
			// what routes checkLatestVersion results to mVerUpdateInterf.
			if (null != mUpdateServiceBinder)
			{
				mVerUpdateService = mUpdateServiceBinder.getService();
				mVerUpdateService.setVerUpdateInterf(mVerUpdateInterf);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName cn)
		{
			// Clearing the binder disables the update row and the dialog's download until the
			// service connects again.
			mUpdateServiceBinder = null;
		}
	};

	/**
	 * 检测版本回调方法
	 */
	private VerUpdateInterf mVerUpdateInterf = new VerUpdateInterf()
	{
		@Override
		public void onLatestVersionListener(VersionBean versionBean)
		{
			// Dismissed first, so a null result also ends the wait.
			spinnerDialog.dismiss();// 停止进度条
			if (null != versionBean)
			{
				verInfo = versionBean;
				VersionBeanDao versionBeanDao = new VersionBeanDao(
						getActivity());
				// Saves the new version info through VersionBeanDao before comparing it.
				versionBeanDao.editor(verInfo);
				if (null != mUpdateServiceBinder)
				{
					// compareVersion yields one of the Const update states that updateVersion
					// switches on.
					int verState = mUpdateServiceBinder
							.compareVersion(verInfo);
					updateVersion(verState);
				}
			} else
			{
				Toast.makeText(getActivity(), R.string.exception_update_check,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onErrorMsg(String errorMsg)
		{
			// Shows the service's error text as a short toast.
			Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
		}
	};
}
