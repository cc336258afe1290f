/* Stand-in for the account SDK's one-key SMS registration helper (not served by any registry): the
 * same work as the app's own uss/pushsetting/ToolKit, under the SDK's names. */
package com.lenovo.lsf.account;

import android.content.Context;

import com.lenovo.leos.uss.pushsetting.ToolKit;

public class ToolUtil extends ToolKit {
    /** Asks the user service for the SMS that registers this phone; see ToolKit.getOneKeyRegisterData. */
    public static OneKeyInfo getOneKeyRegisterDataNew(Context context) {
        return getOneKeyRegisterData(context);
    }

    /** The registration's state for query key k: "name:password:status:passwordSet", or a "USS-" error. */
    public static String getOneKeyRegisterResultNew(Context context, String k) {
        return getOneKeyRegisterResult(context, k);
    }

    /** Sends the registration SMS again after the first send failed. */
    public static void sendMSimSms(Context context, OneKeyInfo info) {
        if (info != null) {
            sendMessage(context, info.getSendBody(), info.getNumberSendList());
        }
    }
}
