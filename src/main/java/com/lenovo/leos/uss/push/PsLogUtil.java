package com.lenovo.leos.uss.push;

import android.content.Context;

public class PsLogUtil {

	public static int getDebugLevel (Context context) {
		return 2;
	}
}
