/* Stand-in for the account SDK's sign-in service (not served by any registry): the QR-code scan page; it shows the account it was opened for. */
package com.lenovo.lsf.account.qrcode.ui;

import com.lenovo.lsf.lenovoid.ui.BaseActivity;

public class CaptureActivity extends BaseActivity {
}
