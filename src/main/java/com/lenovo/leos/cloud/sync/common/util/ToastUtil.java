/*
 * Shows toasts from any thread by posting all work to a main-looper Handler. Plain messages share
 * one static Toast that is reused, so a new message replaces the text and duration of the current
 * one instead of stacking another. cancelToast cancels that same instance. The Zui and video
 * variants inflate a custom layout into a fresh Toast each time, so cancelToast does not reach
 * them. A null context makes every method return without posting anything.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.base.lib.util.Tool;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;

public class ToastUtil {
    /**
     * Bound to the main looper, so every posted runnable runs on the UI thread, whichever thread
     * called in.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created by the first showMessage call that reaches makeText and then kept, so it holds on to
     * that call's context.
     */
    private static Toast toast = null;
    /**
     * Guards every read and write of toast across the posted runnables.
     */
    private static Object synObj = new Object();

    public static void showMessage(final Context context, final String message) {
        if(context != null){
            showMessage(context, message, Toast.LENGTH_SHORT);
        }
    }

    public static void showMessage(final Context context, final int message) {
        if(context != null){
            showMessage(context, message, Toast.LENGTH_SHORT);
        }
    }

    public static void cancelToast() {
        // Posted rather than run directly, so a cancel queued after a show runs after it. toast is
        // left non-null and is reused by the next message.
        handler.post(new Runnable() {
            public void run() {
                synchronized (synObj) {
                    if (toast != null) {
                        toast.cancel();
                    }
                }
            }
        });
    }

    public static void showMessage(final Context context, final String message,
            final int duration) {
        if(context == null)
            return;
        handler.post(new Runnable() {
            public void run() {
                try {
                    synchronized (synObj) {
                        // Reusing the existing toast means a message shown while another is
                        // visible updates it in place. For example, two quick calls with "A" then
                        // "B" end with one toast reading "B".
                        if (toast != null) {
                            toast.setText(message);
                            toast.setDuration(duration);
                        } else {
                            toast = Toast.makeText(context, message, duration);
                        }
                        toast.show();
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
    }

    public static void showMessage(final Context context, final int message,
            final int duration) {
        if(context == null)
            return;
        handler.post(new Runnable() {
            public void run() {
                try {
                    synchronized (synObj) {
                        if (toast != null) {
                            // In this overload, setText and makeText take a string resource id.
                            toast.setText(message);
                            toast.setDuration(duration);
                        } else {
                            toast = Toast.makeText(context, message, duration);
                        }
                        toast.show();
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
    }
    public static void showMessageZui(final Context context, final int content) {
        if(context == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each call builds its own toast, so later messages do not replace it and
                // cancelToast does not cancel it.
                View view = LayoutInflater.from(context).inflate(R.layout.zui_guide_toast, null);
                TextView tv = (TextView) view.findViewById(R.id.tv);
                tv.setText(content);
                Toast toast = new Toast(context);
                toast.setView(view);
                toast.setDuration(Toast.LENGTH_LONG);
                // Places the toast at the bottom, raised by 112 dp converted to pixels for the
                // device density.
                toast.setGravity(Gravity.BOTTOM, 0, Tool.dip2px(context, 112f));
                toast.show();
            }
        });
    }

    public static void showMessageZui(final Context context, final String content) {
        if(context == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                View view = LayoutInflater.from(context).inflate(R.layout.zui_guide_toast, null);
                TextView tv = (TextView) view.findViewById(R.id.tv);
                tv.setText(content);
                Toast toast = new Toast(context);
                toast.setView(view);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, Tool.dip2px(context, 112f));
                toast.show();
            }
        });
    }

    public static void showVideoNoPlayMessage(final Context context, final String content) {
        if(context == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 设置视频不能播放的提示
                View view = LayoutInflater.from(context).inflate(R.layout.video_play_error_toast, null);
                TextView tv = (TextView) view.findViewById(R.id.tv);
                tv.setText(content);
                Toast toast = new Toast(context);
                toast.setView(view);
                toast.setDuration(Toast.LENGTH_LONG);
                // Same bottom offset as the Zui toasts, but using the video error layout.
                toast.setGravity(Gravity.BOTTOM, 0, Tool.dip2px(context, 112f));
                toast.show();

            }
        });

    }
}
