/*
 * Result codes for Wi-Fi config sync, adding parse, file-size and root failures to the shared
 * ResultCode set.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.wifi;

import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCode;

public interface WifiConfResult extends ResultCode {
	static final int ERR_FILE_FORMAT = 40;
	static final int ERR_FILE_NOTREADABLE = 41;
	static final int ERR_FILE_TOO_BIG = 42;
	static final int ERR_NOROOT = 43;
	static final int ERR_ROOTING = 44;
}
