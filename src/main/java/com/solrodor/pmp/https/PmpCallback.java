package com.solrodor.pmp.https;

/**
 * 项目通用网路请求回调接口
 */
public interface PmpCallback<TYPE> {
	/**
	 * 返回请求结果Body内容
	 * @param obj
	 */
	public void onSuccess(TYPE obj);

	/**
	 * 请求失败信息
	 * @param reponseCode 返回码
	 * @param errMsg 错误信息
	 */
	public void onFailure(int reponseCode, String errMsg);
}
