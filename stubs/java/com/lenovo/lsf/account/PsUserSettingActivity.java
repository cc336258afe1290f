/* Stand-in for the account SDK's sign-in service (not served by any registry): the account page: the signed-in account and a sign-out button. */
package com.lenovo.lsf.account;

import android.os.Bundle;
import android.widget.Button;

import com.lenovo.lsf.lenovoid.ui.BaseActivity;
import com.lenovo.lsf.lenovoid.userauth.LogoutHelper;
import com.lenovo.lsf.lenovoid.userauth.UserAuthService;

public class PsUserSettingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String name = UserAuthService.getInstance().getUserName(this);
        if (name != null) {
            Button signOut = new Button(this);
            signOut.setText("Sign out");
            signOut.setOnClickListener(v -> {
                LogoutHelper.logout(this, name, true);
                finish();
            });
            column.addView(signOut);
        }
    }

    @Override
    public String getDetailText() {
        return UserAuthService.getInstance().getUserName(this);
    }
}
