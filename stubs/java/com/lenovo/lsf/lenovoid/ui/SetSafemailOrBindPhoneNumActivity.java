/* Stand-in for the account SDK's sign-in service (not served by any registry): an account page the app opens; it shows the account it was opened for. */
package com.lenovo.lsf.lenovoid.ui;

public class SetSafemailOrBindPhoneNumActivity extends BaseActivity {
}
