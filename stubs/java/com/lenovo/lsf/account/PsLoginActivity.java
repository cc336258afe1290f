/* Stand-in for the account SDK's sign-in service (not served by any registry): the old API's sign-in page (the same page) and its resource lookup. */
package com.lenovo.lsf.account;

import android.content.Context;

public class PsLoginActivity extends com.lenovo.lsf.lenovoid.ui.PsLoginActivity {
    public static int getIdentifier(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
