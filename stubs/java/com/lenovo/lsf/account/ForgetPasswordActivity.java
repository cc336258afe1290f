/* Stand-in for the account SDK's password reset screen (not served by any registry): the old API's
 * reset screen, which hands the account name back as the result ("username"). */
package com.lenovo.lsf.account;

import com.lenovo.leos.uss.pushsetting.PsForgetPasswdActivity;

public class ForgetPasswordActivity extends PsForgetPasswdActivity {
}
