/*
 * An Activity subclass with no members, so it behaves as a plain Activity.
 */
package com.lenovo.leos.cloud.sync.smsv2.activity;

import android.app.Activity;

public class SmsActivity extends Activity {
}
