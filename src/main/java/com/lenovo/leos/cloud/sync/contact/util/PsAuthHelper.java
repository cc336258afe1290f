/*
 * Thin wrappers over the account service that fetch a service ticket for the fixed contact domain,
 * the user's pid and the user name. getPID turns an empty or null pid into "-1" and getUserName
 * turns an empty or null name into an empty string, so neither returns null.
 */
package com.lenovo.leos.cloud.sync.contact.util;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.uss.PsAuthenService;
import com.lenovo.leos.uss.PsAuthenServiceL;

public class PsAuthHelper {

    private static final String domainName = "contact.sync.example";

    
    /**
     * isGetFromServer is passed straight to the service, and the ticket comes back without the
     * fallback the other two methods apply.
     */
    public static String getST(Context context, boolean isGetFromServer) {
        String mServiceTicket = PsAuthenServiceL.getStData(
                context, domainName,isGetFromServer);
        return mServiceTicket;
    }
    
    public static String getPID(Context context) {
        String pid = PsAuthenService.getPid(context);
        return TextUtils.isEmpty(pid) ? "-1" : pid;
    }
    
    public static String getUserName(Context context) {
        String mUsername =  PsAuthenServiceL.getUserName(context);
        return TextUtils.isEmpty(mUsername) ? "" : mUsername;
    }
}
