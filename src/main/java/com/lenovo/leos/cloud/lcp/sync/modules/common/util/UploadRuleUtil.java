/*
 * Decides whether uploads of a given type may run on the current network. A per-type Wi-Fi-only
 * flag, defaulting to true, sets the least network accepted. The active connected network is
 * mapped to a NetworkStrategyEnum and compared against that minimum.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.SparseBooleanArray;

import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.NetworkStrategyEnum;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

public final class UploadRuleUtil {
    private UploadRuleUtil(){}
    
    
    /**
     * Keyed by upload type, such as APP or PHOTO; a missing key means Wi-Fi only.
     */
    private static SparseBooleanArray sba = new SparseBooleanArray(2);
    
    public static int APP = 1;
    public static int PHOTO = 2;
    
    public static void setJustWifi(int type, boolean justWifi) {
        sba.put(type, justWifi);
    }
    
    public static boolean justWifi(int type) {
        return sba.get(type, true);
    }
    
    /**
     * Deleting the key returns the type to the default of Wi-Fi only.
     */
    public static void restore(int type) {
        sba.delete(type) ;
    }
    
    public static boolean isConnection(boolean justWifi) {
        NetworkStrategyEnum pre = justWifi ? NetworkStrategyEnum.WIFI : NetworkStrategyEnum.NW2G;
        NetworkStrategyEnum curr = getNetworkStrategy(ContextUtil.getContext());
        // Wi-Fi only accepts just WIFI; otherwise 2G, 3G or Wi-Fi are all accepted. For example,
        // with justWifi false a 3G network gives true, and no connection gives false.
        if (pre != null && pre == NetworkStrategyEnum.NW2G) {
            return (curr == NetworkStrategyEnum.NW2G
                    || curr == NetworkStrategyEnum.NW3G
                    || curr == NetworkStrategyEnum.WIFI);
        } else if (pre != null && pre == NetworkStrategyEnum.NW3G) {
            return (curr == NetworkStrategyEnum.NW3G
                    || curr == NetworkStrategyEnum.WIFI);
        } else if (pre != null && pre == NetworkStrategyEnum.WIFI) {
            return (curr == NetworkStrategyEnum.WIFI);
        }
        return false;
    }
    
    public static boolean justMobileConnection(){
        NetworkStrategyEnum curr = getNetworkStrategy(ContextUtil.getContext());
        return (curr == NetworkStrategyEnum.NW2G || curr == NetworkStrategyEnum.NW3G);
    }
    
    public static NetworkStrategyEnum getNetworkStrategy(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the network counts as Wi-Fi. With no connected active
        // network the result is null, which fails both isConnection and justMobileConnection.
        if (manager == null) {
            return NetworkStrategyEnum.WIFI;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
            NetworkStrategyEnum curr = Networks.isConnectionFastByNetworkStrategy(info.getType(), info.getSubtype());
            return curr;
        }
        return null;
    }

}
