/* Stand-in for the account SDK's sign-in service (not served by any registry): its analytics,
 * handed to the app's analytics helper (which drops them). */
package com.lenovo.lsf.lenovoid.analytics;

import android.content.Context;

public class AnalyticsTracker {
    public static void init(Context context) {
        AnalyticsDataHelper.initAnalyticsTracker(context);
    }

    public static void trackEvent(String category, String action) {
        AnalyticsDataHelper.trackEvent(category, action);
    }
}
