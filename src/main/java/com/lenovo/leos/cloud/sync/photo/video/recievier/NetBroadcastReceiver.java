package com.lenovo.leos.cloud.sync.photo.video.recievier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lenovo.leos.cloud.sync.photo.video.view.VideoPlayActivity;

/**
 * Registered by the video player for the connectivity broadcasts; tells the player's listener
 * the new network state (NETWORK_NONE, NETWORK_MOBILE or NETWORK_WIFI).
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
    public static final int NETWORK_NONE = -1;
    public static final int NETWORK_MOBILE = 0;
    public static final int NETWORK_WIFI = 1;

    public interface NetChangeListener {
        void onChangeListener(int state);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetChangeListener listener = VideoPlayActivity.listener;
        if (listener != null) {
            listener.onChangeListener(getNetworkState(context));
        }
    }

    public static int getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
    }
}
