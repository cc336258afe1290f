/*
 * Builds a Notification that carries a title, text and tap intent. Before Jelly Bean it calls
 * setLatestEventInfo through reflection; on newer platforms it uses Notification.Builder.
 */
package com.lenovo.leos.compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CompatNoti {
    /***
     *
     * @param intent intent is a PendingIntent
     */
    public  static Notification genNotification(Context context,
            String title, String text,PendingIntent intent) {
        Notification notification = null;
        // Below API 16 the method is looked up by reflection because newer SDKs no longer expose
        // setLatestEventInfo. Any reflection failure is only logged, and the bare Notification,
        // with no content set, is still returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = new Notification();
            try {
                Method m = notification.getClass().getMethod(
                        "setLatestEventInfo", Context.class, CharSequence.class,
                        CharSequence.class, PendingIntent.class);
                m.invoke(notification, context, title, text, intent);
            } catch (NoSuchMethodException e) {
                LogUtil.w("noti", "Method not found", e);
            } catch (IllegalAccessException e) {
                LogUtil.w("noti", "Method not found", e);
            } catch (IllegalArgumentException e) {
                LogUtil.w("noti", "Method not found", e);
            } catch (InvocationTargetException ie) {
                LogUtil.w("noti", "Method not found", ie);
            }
        } else {
            Notification.Builder bdr = new Notification.Builder(context)
                    .setContentIntent(intent);
            // A null or empty title or text is left unset instead of being passed to the builder.
            if (!TextUtils.isEmpty(title)) {
                bdr.setContentTitle(title);
            }
            if (!TextUtils.isEmpty(text)) {
                bdr.setContentText(text);
            }
            notification = bdr.build();
        }
        return notification;
    }
}
