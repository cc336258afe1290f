/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): an Activity that reports its page resume and pause. */
package com.lenovo.lps.reaper.sdk;

import android.app.Activity;

public class ReaperActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.getInstance().trackPause(this);
    }
}
