/* Stand-in for the account SDK's sign-in service (not served by any registry): the sign-in page: account name, password, sign-in button. A third-party sign-in
 * that arrives with "un" and "accesstoken" signs in directly. */
package com.lenovo.lsf.lenovoid.ui;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;
import com.lenovo.lsf.lenovoid.userauth.UserAuthService;

public class PsLoginActivity extends BaseActivity {
    private String result = UserAuthService.ERROR_CANCELED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String un = getIntent().getStringExtra("un");
        String token = getIntent().getStringExtra("accesstoken");
        if (un != null && token != null) {
            result = NormalUserAuth.signIn(this, un, token);
            finish();
            return;
        }
        final EditText name = new EditText(this);
        name.setHint("Account");
        final EditText password = new EditText(this);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final TextView error = new TextView(this);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> {
            result = NormalUserAuth.signIn(this, name.getText().toString().trim(), password.getText().toString());
            if (result == null) {
                finish();
            } else {
                error.setText(result);
            }
        });
        column.addView(name);
        column.addView(password);
        column.addView(signIn);
        column.addView(error);
    }

    @Override
    public String getDetailText() {
        return "Sign in";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserAuthService.getInstance().finishSignIn(this, result);
    }
}
