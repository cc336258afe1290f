/*
 * Returns debug level 2 when the app is built debuggable, otherwise 0.
 */
package com.lenovo.leos.uss.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class PsLogUtil {

	public static int getDebugLevel (Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 2 : 0;
	}
}
