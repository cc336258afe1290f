/*
 * Callback for a screen's loading state, using the int codes below, plus hooks to refresh counts
 * and update the fragment.
 */
package com.lenovo.leos.cloud.sync.appv2.adapter;

public interface OnStateListener{

	/**
	 * 正常；
	 */
	public static final int STATE_NORMAL = 0;
	
	/**
	 * 正在获取数据；
	 */
	public static final int STATE_LOADING = 1;
	
	public static final int STATE_AUTH_ERROR = 3;
	
	/**
	 * 网络异常；
	 */
	public static final int STATE_NETWORK_ERROR = 4;

	/**
	 * 结果出错，文件导入失败；
	 */
	public static final int RESULT_EXCEPTION_FILE_IMPORT = 5;

	public static final int STATE_INTO_LOADING = 10;
	
	public void onStateChanged(int stateCode);
	
	public void onUpdateCount();
	
	public void onFragmentUpdate();

}
