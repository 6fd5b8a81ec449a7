/*
 * Network settings: socket and connection timeouts in milliseconds, and the server endpoint URLs,
 * each built by appending a path to an HTTPS base made from SYS_DOMAIN.
 */
package com.solrodor.pmp.common;

public class SystemConstants {
	public final static String PRESPENT = "";
	public final static String ASSESSMENT = "";

	public final static String INVOICE = "";
	public final static String HISTORYBILL = "";
	public final static String UNCOMFIREDMURL = "";

	/**
	 * 10000 ms, that is 10 seconds.
	 */
	public static final int SO_TIMEOUT = 10000; // timeout直接影响IO操作的耗时时延
	/**
	 * 5000 ms for opening the connection.
	 */
	public static final int CONNECTION_TIMEOUT = 5000;

	/**
	 * Although not final, changing this at runtime has no effect on the URLs below, because
	 * PMP_FIELDNAME and everything built from it are computed once when the class initializes.
	 */
	public static String SYS_DOMAIN = "www.pmp-portal.example";
	/**
	 * Every PMP_* URL below is this base plus a path.
	 */
	public static final String PMP_FIELDNAME = "https://" + SYS_DOMAIN;
	public static final String PMP_NEW_URL = PMP_FIELDNAME + "/pmp/app/AppManage/AppManage/getAppVersionInfo.ht?appType=2";
	public static final String PMP_DOWNLOAD = PMP_FIELDNAME + "/pmp/app/AppManage/AppManage/downloadApp.ht?appType=2";
	public static final String PMP_LOGIN = PMP_FIELDNAME + "/pmp/appLogin.ht";
	public static final String PMP_SENDBACK_ERROR = PMP_FIELDNAME + "/pmp/app/comm/sendBackError.ht";
	public static final String PMP_SENDBACK_EQUIP = PMP_FIELDNAME + "/pmp/app/comm/sendBackEquip.ht";
	public static final String PMP_SCAN_URL = PMP_FIELDNAME + "/pmp/app/AppManage/AppManage/get.ht";
	public static final String PMP_BANNER_URL = PMP_FIELDNAME + "/pmp/app/AppManage/AppBanner/getAppBannerJson.ht";
	// 图片上传地址（ImagePlugin）
	public static String UPLOAD_URL = "http://203.0.113.70:8080/MyServer/servlet/testServlet";
}
