package com.lenovo.leos.cloud.sync.common.view;

public class OnekeySelectorDialog{
	
	/**
	 * Operation types read by OnekeyProgressView.initTitle.
	 */
	public static final int OPERATION_TYPE_BACKUP = 1;
	public static final int OPERATION_TYPE_REGAIN = 2;
}
