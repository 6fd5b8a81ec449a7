/*
 * Shared constants: JSON keys and flag values for server replies, the SharedPreferences file name
 * and keys used by the DAO classes, and the subject and issuer names that EasyX509TrustManager
 * requires on the server certificate.
 */
package com.solrodor.pmp.common;

public class Const {
	public static final int TOUCH_PIX = 50;
	public static final int VERUPDATE_UPDATE_NO = 0;
	public static final int VERUPDATE_UPDATE_FORCED = 1;
	public static final int VERUPDATE_UPDATE_CHOOSE = 2;
	
	public static final String KEY_FLAG = "Flag";
	public static final String KEY_RESULT = "Result";
	public static final String KEY_ERRMSG = "errmsg";
	/**
	 * RetrieveCookieTask reads Flag with getInt and compares it with the literal 1, not with these
	 * strings.
	 */
	public static final String KEY_RESPONSE_SUCCESS = "1";
	public static final String KEY_RESPONSE_FAILED = "0";
	
	public static final String KEY_VERSION_VER = "version";
	public static final String KEY_VERSION_URL = "url";
	public static final String KEY_VERSION_FEATURES = "features";
	public static final String KEY_VERSION_MARK = "updateMarks";
	
	public static final String KEY_LOGIN_LIFNR = "lifnr";
	public static final String KEY_LOGIN_SUPPLIERNAME = "supplierName";
	public static final String KEY_LOGIN_ALLOWANCE = "allowance";
	public static final String KEY_LOGIN_ADVANCE = "advance";
	public static final String KEY_LOGIN_DEVICEKEY = "deviceKey";
	public static final String KEY_LOGIN_USERNAME = "username";
	public static final String KEY_LOGIN_PASSWORD = "password";
	
	public static final String KEY_RELOGIN_ISVERCHECK = "isVerCheck";
	
	/**
	 * LoginBeanDao, UserBeanDao and VersionBeanDao all write into this one file, so their keys
	 * must stay distinct.
	 */
	public static final String FILE_SHAREDPREFERENCES_CONFIG = "config";
	/**
	 * These four names are matched without regard to case against the leaf certificate, and all
	 * four must match for a connection to pass.
	 */
	public static final String CERTIFICATE_OWNER_CN = "www.pmp-portal.example";
	public static final String CERTIFICATE_OWNER_O = "Harbor Parcel Group";
	public static final String CERTIFICATE_AWARD_CN = "Symantec Class 3 EV SSL CA - G3";
	public static final String CERTIFICATE_AWARD_O = "Symantec Corporation";
	
	/**
	 * Lookup keys into the map that getItemMap builds from a distinguished-name string, so their
	 * case must match the parsed attribute names exactly.
	 */
	public static final String KEY_CERTIFICATE_CN = "CN";
	public static final String KEY_CERTIFICATE_O = "O";
	
}
