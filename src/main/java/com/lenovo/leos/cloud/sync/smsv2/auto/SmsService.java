/*
 * An empty service; onBind returns null, so no client can bind to it.
 */
package com.lenovo.leos.cloud.sync.smsv2.auto;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SmsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
