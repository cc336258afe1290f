/*
 * Shows a photo-upload notification whenever this receiver gets a broadcast. onReceive builds a
 * base Notification via createNotification and attaches a PendingIntent from buildPendingIntent.
 * It then replaces the content view with a custom layout carrying the title and text strings
 * before posting it.
 */
package com.lenovo.leos.cloud.sync.common.autoUploadPhoto;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.lenovo.leos.cloud.sync.R;

public class PhotoUpNotifiReceiver extends BroadcastReceiver {
    public static final String TAG = "PhotoUpNotifiReceiver";
    
    public static final String PHOTO_NEW_URL = "http://pim.example";
    public static final int NOTIFICATION_ID = 0;
    
    public static final String PHOTO_UPLOADED_NOTIFICATION = "com.lenovo.leos.cloud.sync.PHOTO_UPLOADED_NOTIFICATION";
    /**
     * Extra keys read from the incoming Intent's Bundle in onReceive.
     */
    public static final String ID = "ID";
    public static final String TOKEN_TIME = "TOKEN_TIME";
    public static final String PATH = "PATH";
    public static final String TITLE = "TITLE";
    public static final String FIELD_ALL = "FIELD_ALL";
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	// getExtras returns null when the Intent carries no extras, so the reads below need a
    	// broadcast that sets at least one extra.
    	Bundle bundle = intent.getExtras();
    	bundle.getLong(ID);
    	bundle.getLong(TOKEN_TIME);
    	bundle.getString(PATH);
    	bundle.getString(TITLE);
    	bundle.getString(FIELD_ALL);
    	
        NotificationManager notifiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = buildPendingIntent(context);
        Notification notification = createNotification(context);
        notification.setLatestEventInfo(context,
                context.getString(R.string.photo_up_notifi_content_title),
                context.getString(R.string.photo_up_notifi_content_text), pendingIntent);
        // The custom RemoteViews layout overrides the content set by setLatestEventInfo, so the
        // displayed title and text come from these two setTextViewText calls.
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.auto_contact_backup_notification);
        views.setTextViewText(R.id.notification_title, context.getText(R.string.photo_up_notifi_content_title));
        views.setTextViewText(R.id.notification_text, context.getText(R.string.photo_up_notifi_content_text));
        notification.contentView = views;
        // Posting with the fixed ID 0 replaces any notification this receiver showed earlier
        // instead of stacking a new one.
        notifiManager.notify(NOTIFICATION_ID,notification);
        
    }

    private PendingIntent buildPendingIntent(Context context) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
        return pendingIntent;
    }

    private Notification createNotification(Context context) {
        Notification notification = new Notification();
        notification.when = 0;
        notification.icon = R.drawable.notification_logo;
        notification.tickerText = context.getString(R.string.photo_up_notifi_ticker_text);
        // Only the lights default is used, and FLAG_AUTO_CANCEL removes the notification when the
        // user taps it.
        notification.defaults = Notification.DEFAULT_LIGHTS;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

}
