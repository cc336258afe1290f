/*
 * Locates and removes the per-feature breakpoint folders kept under the app's internal files
 * directory.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;

public class BreakpointFileUtil {
	public static String getBreakFilePath(String name) {
		// Only builds the path, with a trailing separator; for example, name "Photo" gives
		// filesDir/Photo/. The folder is not created.
		String path = ContextUtil.getContext().getFilesDir().getAbsolutePath()+File.separator+name+File.separator;
		return path;
	}
	
	public static void clearBreakFile() {
		// All three deletions share one try, so an exception is logged and skips the remaining
		// folders.
		try {
			FileUtil.deleteFile(new File(ContextUtil.getContext().getFilesDir().getAbsolutePath(), "PhotoV5"));
			FileUtil.deleteFile(new File(ContextUtil.getContext().getFilesDir().getAbsolutePath(), "Photo"));
			FileUtil.deleteFile(new File(ContextUtil.getContext().getFilesDir().getAbsolutePath(), "app"));
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
}
