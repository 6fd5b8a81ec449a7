/*
 * Gathers details about the device and app from one Context: connection type, OS release, app
 * version name, SIM operator, model, current local time and a device identifier. The constructor
 * caches a TelephonyManager that the network and operator getters read, so every getter works off
 * an instance built with a valid Context. getDeviceWithlifnr is the collecting step: it calls each
 * getter in turn and packs the strings into an ordered list of NameValuePair entries, optionally
 * followed by error fields. The two connectivity checks take their own Context argument, which may
 * differ from the one the instance holds.
 */
package com.solrodor.pmp.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeviceUtils {
	/**
	 * Used for the package lookup, the connectivity checks inside getNetWorkStatus and the
	 * secure-setting fallback in getDeviceId.
	 */
	private Context context;
	/**
	 * Fetched once in the constructor and read by getNetWorkStatus for the mobile network type and
	 * by getOperators.
	 */
	TelephonyManager tm;
	
	public DeviceUtils(Context context) {
		this.context = context;
		tm= (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);  
	}
	
	/**
	 * 获取设备网络状态,Nettype对应名称
	 * @return 网络状态描述
	 */
	public String getNetWorkStatus() {
		String netWorkStatus = "";
		// Connectivity is decided first from the active network's availability, then Wi-Fi is
		// checked, so only an available non-Wi-Fi network reaches the mobile type lookup. The
		// result is exactly one label: the Wi-Fi label, a mobile type label, a bare number or the
		// no-network label.
		if (isNetworkConnected(this.context)) {
			if (isWifiConnected(this.context)) {
				netWorkStatus += "WIFI";           
			} else { 
				// The type code comes from the cached TelephonyManager, and each constant with a
				// case maps to a fixed label.
				int netType = tm.getNetworkType();  
				switch (netType) {  
	        case TelephonyManager.NETWORK_TYPE_GPRS:	        
	        	netWorkStatus += "GPRS网络";
	            break;  
	        case TelephonyManager.NETWORK_TYPE_EDGE:  
	        	netWorkStatus += "EDGE网络";
	            break;  
	        case TelephonyManager.NETWORK_TYPE_UMTS:  
	            netWorkStatus += "UMTS网络";
	            break;  
	        case TelephonyManager.NETWORK_TYPE_HSDPA:  
	            netWorkStatus += "HSDPA网络";
	            break;  
	        case TelephonyManager.NETWORK_TYPE_HSUPA:  
	        	netWorkStatus +="HSUPA网络";
	            break;  
	        case TelephonyManager.NETWORK_TYPE_HSPA:  
	        	netWorkStatus += "HSPA网络"; 
	            break;  
	        case TelephonyManager.NETWORK_TYPE_CDMA:  
	        	netWorkStatus += "CDMA网络,IS95A 或 IS95B";
	            break;  
	        case TelephonyManager.NETWORK_TYPE_EVDO_0:  
	        	netWorkStatus += "EVDO网络, revision 0";
	            break;  
	        case TelephonyManager.NETWORK_TYPE_EVDO_A:  
	        	netWorkStatus +="EVDO网络, revision A"; 
	            break;  
	        case TelephonyManager.NETWORK_TYPE_1xRTT:  
	        	netWorkStatus += "1xRTT网络";  
	            break;  
	        case TelephonyManager.NETWORK_TYPE_IDEN:  
	        	netWorkStatus +="IDEN网络";
	            break;  
	        case TelephonyManager.NETWORK_TYPE_UNKNOWN:  
	        	netWorkStatus += "未知网络";
	            break;
	            
	        case TelephonyManager.NETWORK_TYPE_EVDO_B:
	        	netWorkStatus += "EVDO_B网络";  
	            break; 
	        case TelephonyManager.NETWORK_TYPE_LTE:
	        	netWorkStatus += "LTE网络";  
	            break; 
	        case TelephonyManager.NETWORK_TYPE_EHRPD:
	        	netWorkStatus += "EHRPD网络";  
	            break; 
	        case TelephonyManager.NETWORK_TYPE_HSPAP:
	        	netWorkStatus += "HSPAP网络";  
	            break; 
	        default:  
	        	// Type codes without a case are appended as their decimal number, so the result
	        	// can be a plain number instead of a label.
	        	netWorkStatus += tm.getNetworkType();
	        	break;
	        }  
			}
		}else{
			netWorkStatus += "无网络";
		}
		return netWorkStatus;
	}

	/**
	 * 获取手机系统版本
	 */
	public String getSysVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * 获取app版本
	 */
	public String getAppVersion() {
		String version = "";
		try {
			// Reads versionName of this app's own package; if the lookup fails, the empty string
			// is returned and later compared as a version.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * 获取设备对应的运营商名字
	 */
	public String getOperators() {
		return tm.getSimOperatorName();
	}

	/**
	 * 获取手机对应的系统系统名字
	 */
	public String getSysName() {
		return "android";
	}

	/**
	 * 获取手机型号
	 */
	public String getMobile() {
		return android.os.Build.MODEL;
	}

	/**
	 * 获取当前时间，格式 yyyy-MM-dd HH:mm:ss
	 */
	@SuppressLint("SimpleDateFormat")
	public String getSynDate() {
		// A new formatter per call avoids sharing SimpleDateFormat state between calls; fields are
		// zero-padded on a 24-hour clock in the default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(new Date(System.currentTimeMillis()));
	}
	
	/**
	 * A null context yields false. This reports whether Wi-Fi is connected, not only available.
	 */
	public boolean isWifiConnected(Context context) {  
		if (context != null) {  
			ConnectivityManager mConnectivityManager = (ConnectivityManager)
					            context.  getSystemService(Context.CONNECTIVITY_SERVICE);  
	        NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
	        if (mWiFiNetworkInfo != null) {  
	            return mWiFiNetworkInfo.isConnected();  
	        }  
		}  
	      return false;  
	}  
	
	/**
	 * Tests the active network with isAvailable, so it answers whether any network can be used,
	 * while isWifiConnected asks whether Wi-Fi is connected. A null context or no active network
	 * gives false.
	 */
	public boolean isNetworkConnected(Context context) {  
		if (context != null) {  
	        ConnectivityManager mConnectivityManager = (ConnectivityManager)
	        		    context.getSystemService(Context.CONNECTIVITY_SERVICE);  
	        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();  
	        if (mNetworkInfo != null) {  
	            return mNetworkInfo.isAvailable();  
	        }  
		}  
	        return false;  
	  } 
	
	/**
	 * 根据参数在用 ，错误内容空 错误时间空，获取 设备详情
	 */
	public List<NameValuePair> getDeviceWithlifnr(String lifnr,String errorContent,String errorDate){
		// Eight entries are always added in this fixed order and computed at call time, so the
		// network status and timestamp reflect the moment of the call.
		List<NameValuePair> content = new ArrayList<NameValuePair>();
		content.add(new BasicNameValuePair("ACCOUNT", lifnr));
		content.add(new BasicNameValuePair("NETWORK",getNetWorkStatus()));
		content.add(new BasicNameValuePair("SYSVERSION", getSysVersion()));
		content.add(new BasicNameValuePair("APPVERSION", getAppVersion()));
		content.add(new BasicNameValuePair("OPERATORS", getOperators()));
		content.add(new BasicNameValuePair("SYSNAME", getSysName()));
		content.add(new BasicNameValuePair("MOBILE", getMobile()));
		content.add(new BasicNameValuePair("SYNDATE", getSynDate()));
		// The two error fields are appended only when both strings are non-empty; if either is
		// empty, neither is sent. Both arguments must be non-null, since equals is called on them.
		if(!errorContent.equals("")&&!errorDate.equals("")){
			content.add(new BasicNameValuePair("CONTENT",errorContent));
			content.add(new BasicNameValuePair("ERRORDATE",errorDate));
		}
		return content;
	}

	public String getDeviceId() {
		// Looks up its own TelephonyManager through the application context rather than using the
		// cached field.
		TelephonyManager tm = (TelephonyManager) this.context.getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		String deviceId = tm.getDeviceId();
		// Falls back in order from the telephony device id to the SIM serial, then to the secure
		// ANDROID_ID setting; each step runs only when the value so far is null or empty.
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = tm.getSimSerialNumber();
		}

		if (TextUtils.isEmpty(deviceId)) {
			deviceId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		return deviceId;
	}
}
