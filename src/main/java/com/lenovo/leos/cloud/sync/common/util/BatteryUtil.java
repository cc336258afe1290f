/*
 * Reads battery state. getBatteryByBroadcast derives a percentage from the sticky
 * ACTION_BATTERY_CHANGED intent. checkCurrentBattery reads the capacity property from
 * BatteryManager and falls back to that broadcast when the property reads 0. It returns false only
 * when the level is below the given threshold. checkPowerConnected reports charging from the same
 * broadcast's status.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

public class BatteryUtil {
    
    private static final String TAG = "BatteryUtil";
    
    public static final int BATTERY_PERCENT_THIRTY = 30;//百分比
    
    public static int getBatteryByBroadcast() {
        Context ctx = ContextUtil.getContext();
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver only returns the current sticky battery intent; no receiver
        // stays registered.
        Intent batteryStatus = ctx.registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

        // Integer division truncates. For example, level 45 with scale 50 gives 90, and level 1
        // with scale 3 gives 33.
        return level * 100 / scale;
    }

    public static boolean checkCurrentBattery(int startValue) {
        boolean checkResult = true;
        BatteryManager batteryManager = (BatteryManager) ContextUtil.getContext()
                .getSystemService(Context.BATTERY_SERVICE);
        int value = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

        // Integer.MIN_VALUE means the property could not be read; the check then passes, so it
        // does not block the caller.
        if (value == Integer.MIN_VALUE) {
            Log.d(TAG, "获取电量失败, 默认返回true");
        } else {

            if (value == 0) {
                Log.d(TAG, "value 获取失败，通过广播再次获取");
                value = getBatteryByBroadcast();
            }

            // For example, value 25 with startValue 30 gives false, while value 30 gives true.
            if (value < startValue) {
                checkResult = false;
            }

            Log.d(TAG, "电量检查 " + value + " " + startValue + " :" + checkResult);

        }

        return checkResult;

    }
    
    public static boolean checkPowerConnected(){
        boolean isCharging = false;
        Context context = ContextUtil.getContext();
        
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent info = context.registerReceiver(null, intentFilter);
        int status = info.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as connected as well as one that is charging.
        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
        return isCharging;
    }

}
