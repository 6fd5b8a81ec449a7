/*
 * Bound service that asks a server for the latest app version and, on request, downloads and
 * installs it through the platform DownloadManager. A client binds and takes the service from the
 * binder to set its VerUpdateInterf and OnProgressListener, then calls checkLatestVersion. The
 * fetched VersionBean comes back through the callback, and compareVersion turns it into no update,
 * a forced update or an optional one. downloadAndInstallApk enqueues the APK and watches it
 * through both a completion broadcast receiver and a content observer; both paths funnel into
 * queryDownloadStatus, which reports progress and, once the download succeeds, launches the
 * installer only for an archive whose package name and signatures match this app. downloadId and
 * downloadObserver are the state these paths share.
 */
package com.solrodor.pmp.version;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.solrodor.pmp.R;
import com.solrodor.pmp.common.Const;
import com.solrodor.pmp.common.SystemConstants;
import com.solrodor.pmp.model.bean.VersionBean;
import com.solrodor.pmp.net.HttpEngin;
import com.solrodor.pmp.util.DeviceUtils;
import com.solrodor.pmp.util.MathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新Service
 * <ul>
 *  <li>有新版本时，直接使用系统自带DownloadManager下载并安装</li>
 *  <li>下载过程中通过OnProgressListener接口回调百分比，通知UI更新进度条</li>
 * </ul>
 */
public class VerUpdateService extends Service {
    /**
     * Each finished check calls exactly one of these on the main thread from onPostExecute, and
     * only if a listener is set.
     */
    public static interface VerUpdateInterf{
        public void onLatestVersionListener(VersionBean versionBean);
        public void onErrorMsg(String errMsg);
    }

    /**
     * Set through the service object returned by getService; while it is null, check results are
     * only printed.
     */
    private VerUpdateInterf mVerUpdateInterf;
    public void setVerUpdateInterf(VerUpdateInterf verUpdateInterf){
        mVerUpdateInterf = verUpdateInterf;
    }

    /**
     * Created in onCreate and returned from every onBind, so all clients share one binder; it is
     * cleared in onDestroy.
     */
    private UpdateServiceBinder binder;
    private static final String TAG = "VERUPDATE";

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
		binder = new UpdateServiceBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
			unregisterReceiver(updateVerReceiver);
		} catch (IllegalArgumentException e) {
			//防止接收者未注册时释放抛出异常
		}
        binder = null;
    }

	//binder机制
    public class UpdateServiceBinder extends Binder {
        public VerUpdateService getService(){
            return VerUpdateService.this;
        }

        /**
         * 检测最新版本信息。每次检测结果在mVerUpdateInterf中以回调方式返回（异步）。
         */
        public void checkLatestVersion(){
            // A fresh task per call, because an AsyncTask instance can run only once; overlapping
            // calls each deliver their own callback.
            new GetLatestVersionAsyncTask().execute();
        }

        /**
         * 与最新版本比较
         * @return 0：不做更新；1：强制更新；2：可稍后更新
         */
        public int compareVersion(VersionBean verInfo){
            // VERUPDATE_UPDATE_NO is also returned when verInfo is null, or when the current version
            // is equal or newer.
            int ret = Const.VERUPDATE_UPDATE_NO;
            // 与最新版本进行比较，根据结果来做相应处理
            if(verInfo != null){
                String currVersion = getCurrVersion();
                int versionCompare = MathUtils.versionStringComparator(currVersion, verInfo.getVersion());
                // 有新版本时
                if(versionCompare < 0){
                	// Installed 1.2.0 against server 1.3 compares 2 with 3 at the second segment
                	// and gives a negative result, so the update mark decides: 1 means forced, and
                	// any other value means optional.
                	if(  1== verInfo.getUpdateMarks()){
                		ret  =	Const.VERUPDATE_UPDATE_FORCED;
                	}else{
                		ret  =	Const.VERUPDATE_UPDATE_CHOOSE;
                	}
                }
            }
            return ret;
        }

        public void downloadAndInstallApk(String url,String version){
            downloadMgr(url,version);
        }
    }

    /**
     * Installed versionName, or the empty string when the lookup fails. An empty string splits
     * into one empty segment that ranks as MAX_VALUE, so it never counts as older than a version
     * whose first segment is numeric.
     */
    private String getCurrVersion(){
        return new DeviceUtils(getApplicationContext()).getAppVersion();
    }

    //请求结果：错误信息或版本信息
    class PostResult{
    	private String errorMsg;
    	private VersionBean versionBean;
    	
    	public String getErrorMsg()
    	{
			return errorMsg;
		}
    	public void setErrorMsg(String errorMsg)
    	{
			this.errorMsg = errorMsg;
		}
    	
    	public VersionBean getVersionBean()
    	{
			return versionBean;
		}
    	public void setVersionBean(VersionBean versionBean)
    	{
			this.versionBean = versionBean;
		}
    }

    class GetLatestVersionAsyncTask extends AsyncTask<Void, Void, PostResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected PostResult doInBackground(Void... params) {
            JSONObject json = null;
            PostResult result = new PostResult();
            try{
                json = new HttpEngin().getInfo(SystemConstants.PMP_NEW_URL);
            }catch (SSLHandshakeException e) {	//证书问题
				result.setErrorMsg(getString(R.string.exception_certificate_check));
				Log.e(TAG,Log.getStackTraceString(e));
			}catch(Exception e){
				result.setErrorMsg(getString(R.string.exception_login_serv));
				Log.e(TAG,Log.getStackTraceString(e));
            }
            // json stays null when the request threw, so the result holds only the error. If
            // getInfo returns null without throwing, neither field is set and the listener
            // receives a null bean.
            if(json != null){                                    // 通过key值来取对应的数据
                VersionBean versionBean = new VersionBean();
                System.out.println("json="+json.toString());
                try {
                    versionBean.setVersion(json.getString(Const.KEY_VERSION_VER));                        // 最新版本
                    versionBean.setUrl(json.getString(Const.KEY_VERSION_URL));                            // 下载地址
                    versionBean.setUpdateMarks(Integer.parseInt(json.getString(Const.KEY_VERSION_MARK))); // 1:强制更新

                    // A missing or mistyped features key throws JSONException, so no bean is
                    // attached even though earlier fields were filled; the bean is set only at the
                    // end.
                    JSONArray ja = json.getJSONArray(Const.KEY_VERSION_FEATURES);
                    ArrayList<String> list = new ArrayList<String>();
                    for(int i = 0; i < ja.length(); i++){
                        list.add(ja.getString(i));
                    }
                    versionBean.setFeatures(list);
                    result.setVersionBean(versionBean);
                } catch (JSONException e) {
                	result.setErrorMsg(getString(R.string.exception_login_serv));
                	Log.e(TAG,Log.getStackTraceString(e));
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(PostResult result) {
            super.onPostExecute(result);
            VersionBean versionBean = result.getVersionBean();
            if (mVerUpdateInterf!=null) {
            	// An empty message counts as no error.
            	if(result.getErrorMsg()!=null&&!result.getErrorMsg().isEmpty()){
            	     mVerUpdateInterf.onErrorMsg(result.getErrorMsg());
            	}else{
            		 mVerUpdateInterf.onLatestVersionListener(versionBean);
            	}
            }
            if (versionBean!=null) {
                System.out.println("版本信息：版本号 "+versionBean.getVersion()+"  下载地址： "+versionBean.getUrl());
            } else {
                System.out.println("版本信息 result is ["+result.getErrorMsg()+"]");
            }
        }
    }
	
	
	
	
    /**
     * 使用系统自带DownloadManager
     */
	private long downloadId = -1L;
	/**
	 * Every call registers the receiver and a new observer again, in place of the previous
	 * observer. downloadId holds only the latest enqueued download, so only that one is tracked.
	 */
	private void downloadMgr(String url,String version){
		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);  
		Uri mUrl = Uri.parse(url);  
		// The request may use mobile or Wi-Fi but not roaming, and its notification stays visible
		// after completion.
		DownloadManager.Request request = new DownloadManager.Request(mUrl);  
		// 设置允许使用的网络类型：移动网络和WIFI
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		//设置漫游状态下是否可以下载  
		request.setAllowedOverRoaming(false);

		//设置通知的标题和描述
		request.setTitle("伙伴+最新版本下载");
		// The version string passed by the caller becomes the notification description.
		request.setDescription(version);
		request.setVisibleInDownloadsUi(true);
		
		//下载中及下载完成后显示通知
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		
		//注册广播接收者,表示下载完成后的事件
		IntentFilter mIntentFilter = new IntentFilter();  
		// Completion broadcasts for downloads other than ours also reach this receiver; onReceive
		// filters them by downloadId.
		mIntentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);  
		//设置优先级
		mIntentFilter.setPriority(Integer.MAX_VALUE);
		// 向系统注册广播(broadcast receiver)信息
		this.registerReceiver(updateVerReceiver, mIntentFilter);
		
		// 向系统内容观察者（content observer）注册请求
		if (downloadObserver != null) {
			// The observer from an earlier download is unregistered before it is replaced, so one
			// observer watches at a time.
			this.getContentResolver().unregisterContentObserver(downloadObserver);
		}
		downloadObserver = new DownloadChangeObserver(null);
		// Watches the app's downloads URI with descendants, so a change to any single download row
		// triggers onChange.
		this.getContentResolver().registerContentObserver(
				Uri.parse("content://downloads/my_downloads"), true, downloadObserver);

		//最后添加到队列中 
		downloadId = downloadManager.enqueue(request);  
	}

	private BroadcastReceiver updateVerReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			//如果本广播的触发者为DownloadManager的话
			if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){  
				// A missing extra defaults to -1; only the id of the tracked download leads to a
				// status query.
				long curId =  intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);  
				if(downloadId==curId){
					queryDownloadStatus();
				}
			}
		}
	};

	/**
	 * 监测下载进度改变的监听类
	 */
	class DownloadChangeObserver extends ContentObserver{
		/**
		 * The handler decides where onChange runs, and downloadMgr passes null.
		 */
		public DownloadChangeObserver(Handler handler){
			super(handler);
		}
		@Override
		public void onChange(boolean selfChange){
			//重新查询下载进度
			queryDownloadStatus();
		}
	}


	/**
	 * Null until the first download; replaced for each download and unregistered on success or
	 * failure.
	 */
	private DownloadChangeObserver downloadObserver;
	/**
	 * Reached both from every observer change (on a binder thread) and from the completion
	 * broadcast (on the main thread), so the same finished row may be queried several times; the
	 * calls take turns, so only the first one sees the row.
	 */
	private synchronized void queryDownloadStatus() {
		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);  
		DownloadManager.Query mQuery = new DownloadManager.Query();
		mQuery.setFilterById(downloadId);
		Cursor myCursor =  downloadManager.query(mQuery);  
		// With no row, as after the id has been reset to -1, there is nothing to do; pending and
		// paused rows fall through the switch without any action.
		if(myCursor.moveToFirst()){   
			int status = myCursor.getInt(myCursor.getColumnIndex(DownloadManager.COLUMN_STATUS ));   
			switch(status){   
			case DownloadManager.STATUS_SUCCESSFUL:   
				//下载成功   
				int fileNameIdx = myCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);  
				String fileName = myCursor.getString(fileNameIdx);  
				installApk(fileName);
				// Resetting the id and dropping the observer ends tracking, so later queries
				// filter on -1 and find no row.
				downloadId = -1L;
				getContentResolver().unregisterContentObserver(downloadObserver);
				break;   
			case DownloadManager.STATUS_FAILED:   
				// A failed download ends tracking the same way, without any callback to the UI.
				downloadId = -1L;
				getContentResolver().unregisterContentObserver(downloadObserver);
				break;   
			case DownloadManager.STATUS_RUNNING:   
				//正在下载，回调下载进度
				int size = myCursor.getInt(myCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));   
				int currentByte = myCursor.getInt(myCursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));  
				// 2,500,000 of 10,000,000 bytes gives 25.0, which is reported as 25; the cast
				// truncates rather than rounds.
				double percent = currentByte/(double)size*100;
				if(onProgressListener != null){
					onProgressListener.onProgress((int)percent);
				}
				break;   
			}
		}
		// Closed on every path, including when no row matched.
		myCursor.close();
	}

	/**
	 * 安装apk
	 * @param file 文件名
	 */
	private void installApk(String file) {
		try {
			// A mismatch or a null filename ends here with only a log line, and nothing is
			// reported to the listener.
			if (!isSamePackageAndSigner(file)) {
				Log.e(TAG, "apk package or signature does not match current app: " + file);
				return;
			}
			File apkfile = new File(file);  
			Intent intent = new Intent(Intent.ACTION_VIEW);  
			// Opens the downloaded file through a file Uri with the package-archive MIME type.
			// NEW_TASK is needed because a Service has no activity task to start into.
			intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive"); 
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * 校验安装包的包名及签名与当前应用一致
	 */
	private boolean isSamePackageAndSigner(String file) throws PackageManager.NameNotFoundException {
		if (file == null) {
			return false;
		}
		PackageManager pm = getPackageManager();
		// Reads the archive's package info and signatures without installing it; null means the
		// file could not be parsed as a package.
		PackageInfo archive = pm.getPackageArchiveInfo(file, PackageManager.GET_SIGNATURES);
		if (archive == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
		// Missing or empty signatures on either side are rejected outright, so two empty sets
		// cannot pass as equal.
		if (archive.signatures == null || archive.signatures.length == 0
				|| installed.signatures == null || installed.signatures.length == 0) {
			return false;
		}
		// Set comparison ignores order and duplicates: {A,B} against {B,A} matches, while {A}
		// against {A,B} does not.
		return new HashSet<Signature>(Arrays.asList(archive.signatures))
				.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
	}

	/**
	 * Receives whole percentages from the running status and can be called from the observer's
	 * thread rather than the main thread.
	 */
	public interface OnProgressListener{
		void onProgress(int progress);
	}

	private  OnProgressListener onProgressListener;

	/**
	 * Set through the service from getService; while it is null, progress updates are dropped.
	 */
	public void setOnProgressListener(OnProgressListener listener){
		onProgressListener = listener;
	}
}
