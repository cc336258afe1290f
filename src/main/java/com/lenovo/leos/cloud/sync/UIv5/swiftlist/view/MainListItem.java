/*
 * A base class for main-list cards that adds helpers for sending in-process broadcasts through
 * LocalBroadcastManager. notifyViewChanged sends the fixed ACTION_MAIN_ITEM_CHANGED action;
 * notifyEvent sends whatever action it is given.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.base.lib.swiftlist.IViewHolder;

public abstract class MainListItem extends IViewHolder.DefaultImp {
    /**
     * Receivers must register for this exact string to hear the change notices sent by
     * notifyViewChanged.
     */
    public static final String ACTION_MAIN_ITEM_CHANGED = "MainListItem.ACTION.ITEM_CHANGED";
    protected void notifyViewChanged(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(ACTION_MAIN_ITEM_CHANGED));
    }

    protected void notifyEvent(Context context, String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(action));
    }
}
