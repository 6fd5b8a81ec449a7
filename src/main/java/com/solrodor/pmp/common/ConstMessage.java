/*
 * Distinct int codes, 1 to 7, kept in one class so that each message kind has its own value.
 */
package com.solrodor.pmp.common;

/**
 * 自定义的msg类，用于value值存放
 * 
 */
public class ConstMessage {
	public final static int SEND_CUR_PROGRESS = 1;
	public final static int STOP_LOADING = 2;
	public final static int SHOW_LOADING_DIALOG = 3;
	public final static int DISMISS_LOADING_DIALOG = 4;
	public final static int CHANGE_VIEWPAGER_DOT = 5;
	public final static int EXIT_WEBPAGE = 6;
	public final static int SLIDE_WEBPAGE = 7;
}
