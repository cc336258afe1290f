/*
 * Declares the operations a web page host exposes: closing the page or going back, toggling its
 * header, starting payments, reading app, device, SIM, network and screen details, managing
 * cookies, checking or starting login, and recording trace events. getUserInfo, getUserId,
 * getLpsust and the two register methods take a String callback argument and return nothing, so
 * any result they produce must arrive through that argument. Several names are overloaded with
 * different parameter lists, notably hideHeader, startPay and setCookie.
 */
package com.lenovo.leos.cloud.sync.common.webview;

public interface IJsInterface {

	void finish();

	void hideHeader(boolean show);

	void hideHeader(boolean flag, String title);

	void startPay(String subject, String body, String totalFee, String notifyUrl, String payOrderNo, int payMethod,
			String icon);

	void startPay(String subject, String body, String totalFee, String notifyUrl, String payOrderNo, int payMethod,
			String icon, String reserved1, String reserved2, String reserved3);

	void showActivity(final String activityName);

	String getUserName();

	void getUserInfo(final String callbackfunc);

	String getVersion();

	String getChannelId();

	int getVersionCode();

	String getMac();

	String getDeviceId();

	void getBanner(String filter);

	String getSimOperator();

	int getSimStatus();

	String getLine1Number();

	String getIMSI();

	String getNetworkOperator();

	String getApp5IMEI();

	String getDeviceInfo();

	String getPhoneModel();

	void setCookie(String name, String value);

	String getCookie(String name);

	void updateCookie();

	String getDefaultFont();

	String getCurPageName();

	int startActivity(String action, String name);

	int startActivityByUri(String action, String uri);

	void getUserId(String callback);

	void getLpsust(String realmId, boolean autoToLogin, String callback);

	String getPackageName();

	void showLoginDialog(final int flag);

	void sendFeedBack(String feedbackJson, String feedbackUrl);

	/**
	 * Unlike the two-argument overload, value comes before name here, with the domain third;
	 * calling with the other overload's order swaps name and value.
	 */
	void setCookie(String cookieValue, String cookieName, String cookieDomain);

	boolean isUserLogin();

	String getCurReferer();
	
	public void registerOnEventCallBack(String callback);
	
	public void registerBackEventCallBack(String callback);
	
	public void onBackPress();
	public void showToast(String msg);
	
	public void startPhotosDownLoad(String msg);
	
	public void traceEvent(String actionId, String label, String other);

	/**
	 * 获取对应realmID 的 ip地址
	 */
	public String getIpAddress(String realmId);

	public int getApiLevel();

	public int getScreenWidth();

	public int getScreenHeight();

	public int getDpi();

	public int getOrientation();

	public void tracePause(String referer);

	public void traceResume(String currentPage, String referer);

	public void traceUserAction(String event_id, String element_id, String page_id);

	public void showLogin();

}
