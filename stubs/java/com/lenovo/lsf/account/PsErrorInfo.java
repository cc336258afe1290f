/* Stand-in for the account SDK's error texts (not served by any registry): the text shown for a user
 * service error code (the part after "USS-"). */
package com.lenovo.lsf.account;

import android.content.Context;

import com.lenovo.leos.cloud.sync.R;

public class PsErrorInfo {
    public static String getErrorString(Context context, String code) {
        int text;
        switch (code) {
            case "0100":
            case "0103":
                text = R.string.lenovouser_login_error1;
                break;
            case "0101":
                text = R.string.lenovouser_login_error2;
                break;
            case "0105":
                text = R.string.lenovouser_login_error3;
                break;
            case "0151":
                text = R.string.lenovouser_login_error6;
                break;
            case "0111":
                text = R.string.lenovouser_login_error8;
                break;
            default:
                return context.getString(R.string.uss_error, code);
        }
        return context.getString(text);
    }
}
