/* Stand-in for the push SDK's system-framework (ICS, package "com.lenovo.lsf") path, not served by any registry: server addresses, from the LDS address lookup. */
package com.lenovo.leos.push;

import android.content.Context;

import com.lenovo.lsf.lds.ServerAddressManager;

public class PsServerInfo {
    public static String queryServerUrl(Context context, String serviceName) {
        return ServerAddressManager.getServerAddress(context, serviceName);
    }
}
