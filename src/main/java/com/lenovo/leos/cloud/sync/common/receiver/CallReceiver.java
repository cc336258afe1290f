/*
 * Holds a phone-state listener that reacts when the call state returns to idle after an outgoing
 * call marked by mIsCallOut. Once more than two seconds have passed since mLastCallOutTime, it
 * clears the mark. If more than MERGE_TIME has passed since the stored
 * "contact_call_check_merge_last_time", it starts CheckMergeContactService with
 * ACTION_CHECK_MERGE. That service writes the same stored time only when it finds contacts to
 * merge.
 */
package com.lenovo.leos.cloud.sync.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.service.CheckMergeContactService;

public class CallReceiver extends BroadcastReceiver {

    private static long mLastTime = 0;

    /**
     * Seven days in milliseconds: 7 * 24 * 3600 * 1000 = 604,800,000. This is computed in int
     * arithmetic and fits below Integer.MAX_VALUE.
     */
    private final long MERGE_TIME = 7 * 24 * 3600 * 1000;

    private Context mContext;

    /**
     * Static, so the time of the last outgoing call is shared by every instance of the receiver.
     */
    private static long mLastCallOutTime = 0;

    private boolean mIsCallOut = false;

    public CallReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:

                    // an outgoing call has ended: check for mergeable contacts at most once per MERGE_TIME
                    if (mIsCallOut) {
                        long nowTime2 = System.currentTimeMillis();
                        // An idle event within 2000 ms of mLastCallOutTime is ignored, and the
                        // flag stays set for a later idle event.
                        if (nowTime2 - mLastCallOutTime > 2000) {
                            mIsCallOut = false;

                            // When no time is stored, the default of 0 makes the elapsed value the
                            // full current epoch time, far above MERGE_TIME, so the first check
                            // always passes.
                            long time = System.currentTimeMillis() - SettingTools.readLong(
                                    "contact_call_check_merge_last_time", 0);

                            if (time > MERGE_TIME && mContext != null) {
                                Intent mIntent = new Intent(
                                        CheckMergeContactService.ACTION_CHECK_MERGE);
                                // setClass makes the intent explicit, so it targets this app's
                                // service and not just any handler of the action.
                                mIntent.setClass(mContext, CheckMergeContactService.class);
                                mContext.startService(mIntent);

                            }
                        }
                    }

                    break;

                default:
                    break;
            }
        }

    };

}
