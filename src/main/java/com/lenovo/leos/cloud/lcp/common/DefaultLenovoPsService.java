/*
 * Stub LenovoPsService that answers every account, device and server query without doing any work.
 * Queries return null, 0 or false, except the no-argument getUserName(), which returns the fixed
 * default name. The void methods do nothing at all, so callers get neither a result nor a callback
 * through them.
 */
package com.lenovo.leos.cloud.lcp.common;

import android.app.Activity;
import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.lsf.LenovoPsService;

import java.util.Locale;

/**
 * @ClassName: DefaultLenovoPsService
 * @Description: 提供一个默认的服务
 */
public class DefaultLenovoPsService implements LenovoPsService {

	// 默认用户名
	private static final String DEFAULT_USER_NAME = "default";

	@Override
	public String getDeviceId(Context context) {
		return null;
	}

	@Override
	public String getUserId(Context context) {
		return null;
	}

	@Override
	public String getRegistLogcation(String countryEnName, String hintLanguage) {
		return null;
	}

	@Override
	public String showIsHalfAccount(Context context, String countryName, String areaCode) {
		return null;
	}

	@Override
	public String showBindPage(Context context) {
		return null;
	}

	@Override
	public String getDeviceId() {
		return null;
	}

	/**
	 * Only the no-argument overload returns a name; the Context overload below returns null.
	 * Callers can therefore see different user names depending on which overload they call.
	 */
	@Override
	public String getUserName() {
		return DEFAULT_USER_NAME;
	}

	@Override
	public String getUserName(Context context) {
		return null;
	}

	/**
	 * Both getStatus overloads return 0 whatever the Context, so status checks always see the same
	 * value.
	 */
	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public int getStatus(Context context) {
		return 0;
	}

	@Override
	public String getST(Context context, String msisdn, boolean flag) {
		return null;
	}

	@Override
	public String getStData(String msisdn, boolean isRefresh) {
		return null;
	}

	/**
	 * The authentication and third-login listeners passed here are never invoked. Code that waits
	 * for one of their callbacks will therefore wait indefinitely when this stub is in use.
	 */
	@Override
	public void getStData(Context context, String msisdn, LsfOnAuthenListener onAuthenListener,
			LsfOnThirdLoginListener onThirdLoginListener) {
	}

	@Override
	public void getStData(Context context, String msisdn, LsfOnAuthenListener onAuthenListener, boolean isRefresh,
			LsfOnThirdLoginListener onThirdLoginListener) {
	}

	@Override
	public String getLastErrorString() {
		return null;
	}

	@Override
	public void showAccountPage(Activity activity, String iconPath, LsfOnThirdLoginListener listener) {
	}

	/**
	 * Always reports offline, so online-only paths gated on this method are skipped.
	 */
	@Override
	public boolean isOnline() {
		return false;
	}

    /**
     * Both getServerAddresses overloads return null rather than an empty array, so callers must
     * null-check before iterating.
     */
    @Override
    public String[] getServerAddresses(String key) {
        return null;
    }

    @Override
    public String[] getServerAddresses(String key, Locale locale) {
        return null;
    }

}
