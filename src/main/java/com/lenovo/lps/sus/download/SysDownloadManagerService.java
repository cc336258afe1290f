/*
 * A service that accepts no binding: onBind always returns null.
 */
package com.lenovo.lps.sus.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SysDownloadManagerService extends Service {

	public IBinder onBind(Intent arg0) {
		return null;
	}

}
