/*
 * Names the response keys for cloud-space lottery results (the last and current space added, and
 * the used and total storage sizes), alongside whatever RemoteResult holds.
 */
package com.lenovo.leos.cloud.sync.settings.lottery.util;

import com.lenovo.leos.cloud.sync.appv2.http.result.RemoteResult;

public class LotteryResult extends RemoteResult {

	public static final String KEY_LAST_ADD = "lastspaceadd";
	
	public static final String KEY_ADD = "spaceadd";
	
	public static final String KEY_USED_SIZE = "usesize";
	
	public static final String KEY_TOTAL_SIZE = "allsize";
}
