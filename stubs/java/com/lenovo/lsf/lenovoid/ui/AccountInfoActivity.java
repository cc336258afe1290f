/* Stand-in for the account SDK's sign-in service (not served by any registry): the page of a signed-in account (opened from the sign-in notification). */
package com.lenovo.lsf.lenovoid.ui;

public class AccountInfoActivity extends BaseActivity {
    @Override
    public String getDetailText() {
        return getIntent().getStringExtra("account");
    }
}
