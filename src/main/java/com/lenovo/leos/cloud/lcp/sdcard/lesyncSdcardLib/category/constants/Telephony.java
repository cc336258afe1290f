package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.constants;

import android.net.Uri;

/**
 * Telephony provider addresses the SMS composers read and write.
 */
public final class Telephony {

    private Telephony() {
    }

    public static final class Sms {
        private Sms() {
        }

        public static final Uri Inbox_CONTENT_URI = Uri.parse("content://sms/inbox");
        public static final Uri Sent_CONTENT_URI = Uri.parse("content://sms/sent");
    }
}
