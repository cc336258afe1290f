/*
 * A list row view that shows one app entry, picking which child views are visible from the item's
 * ui mode and then filling in name, version or backup time, data size, status text, progress and
 * icon. prepare must set stateTexts before the first update, because updateUI indexes into that
 * array by operate status. update ends by tagging the row with its item. The static helpers use
 * that tag to find the row inside a list and redraw it from the item's current state. Progress for
 * a package name is stored on the adapter's item first and then drawn into its row if one is
 * found.
 */
package com.lenovo.leos.cloud.sync.app.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.NewIconCache;
import com.lenovo.leos.cloud.sync.app.adapter.GroupListAdapter;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.OperateStatus;
import com.lenovo.leos.cloud.sync.app.content.SelectableAppInfo;
import com.lenovo.leos.cloud.sync.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.app.utils.UI;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.view.AnimationProgressBar;

public class ListItemLayout extends LinearLayout implements Updatable<ListItem> {
    private static final String TAG = "ListItemLayout";
    /**
     * These are the values ListItem.uiMode() may return; update throws IllegalStateException for
     * any other value.
     */
    public static final int MODE_VERSION_STATE = 0;
    public static final int MODE_VERSION_CHECKBOX = 1;
    public static final int MODE_VERSION_BUTTON = 2;
    public static final int MODE_VERSION_ONLY = 3;
    public static final int MODE_BACKUP = 4;
    public static final int MODE_PROGRESS_STATE = 10;

    private TextView name;
    private TextView version;
    public ImageView icon;
    public ImageView checkbox;
    /**
     * Loaded once in onFinishInflate and replayed by startDropAnimation.
     */
    public Animation dropAnimation;
    private AnimationProgressBar progress;
    private TextView progressLable;
    private View progressDiv;
    private TextView status;
    private TextView button;
    private TextView dataSizeTextView;
    /**
     * Indexed by OperateStatus.value in updateUI, so the array needs one entry per status value.
     */
    private String[] stateTexts;
    private InstallListener mInstallListener;

    public ListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListItemLayout(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        // Child views only exist after inflation, so every field below stays null until this runs
        // and update must not be called earlier.
        super.onFinishInflate();
        name = (TextView) findViewById(R.id.backup_list_item_name);
        version = (TextView) findViewById(R.id.backup_list_item_version);
        icon = (ImageView) findViewById(R.id.backup_list_item_icon);
        checkbox = (ImageView) findViewById(R.id.backup_list_item_checkbox);
        progress = (AnimationProgressBar) findViewById(R.id.backup_list_item_progress);
        progressLable = (TextView) findViewById(R.id.backup_list_item_progress_lable);
        progressDiv = findViewById(R.id.backup_list_item_progress_div);
        status = (TextView) findViewById(R.id.backup_list_item_status);
        button = (TextView) findViewById(R.id.backup_list_item_button);
        dataSizeTextView = (TextView) findViewById(R.id.backup_data_size);
        dropAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.drop_app_anim);
    }

    /**
     * A null listener keeps whichever listener was set before, so this call cannot clear it.
     */
    public void prepare(int resId, InstallListener listener) {
        stateTexts = getResources().getStringArray(resId);
        if (listener != null) {
            mInstallListener = listener;
        }
    }

    @Override
    public void update(final ListItem data) {
        // Passes no handler, so a cloud item with no loaded icon gets the default icon and no
        // async load.
        update(data, null);
    }

    public void update(final ListItem data, Handler handler) {
        UI.forceMainThread();
        icon.setVisibility(VISIBLE);
        name.setVisibility(VISIBLE);

        // Every optional child is hidden first so that nothing from the previous item's mode stays
        // visible when the same view is updated with an item of another mode.
        version.setVisibility(GONE);
        progressDiv.setVisibility(GONE);
        status.setVisibility(GONE);
        button.setVisibility(GONE);
        dataSizeTextView.setVisibility(GONE);
        checkbox.setVisibility(GONE);
        // Re-enabled on every update because MODE_VERSION_ONLY disables it.
        checkbox.setEnabled(true);
        switch (data.uiMode()) {
            case MODE_VERSION_STATE:
                version.setVisibility(VISIBLE);
                status.setVisibility(VISIBLE);
                break;
            case MODE_VERSION_CHECKBOX:
                version.setVisibility(VISIBLE);
                checkbox.setVisibility(VISIBLE);
                break;
            case MODE_VERSION_BUTTON:
                version.setVisibility(VISIBLE);
                button.setVisibility(VISIBLE);
                // A new listener is set on each update so that a click reports the item most
                // recently bound, not an earlier one.
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mInstallListener != null) {
                            mInstallListener.onInstall(ListItemLayout.this, data, v);
                        }
                    }
                });
                break;
            case MODE_VERSION_ONLY:
                checkbox.setEnabled(false);
                checkbox.setVisibility(VISIBLE);
                version.setVisibility(VISIBLE);
                break;
            case MODE_BACKUP:
                version.setVisibility(VISIBLE);
                button.setVisibility(GONE);
                checkbox.setVisibility(GONE);
                status.setVisibility(VISIBLE);
                break;
            case MODE_PROGRESS_STATE:
                // While the operation is DOING the progress block takes the place of the version
                // line; status shows in both cases.
                if (data.getOperateStatus() == OperateStatus.DOING) {
                    progressDiv.setVisibility(VISIBLE);
                } else {
                    version.setVisibility(VISIBLE);
                }
                status.setVisibility(VISIBLE);
                break;
            default:
                throw new IllegalStateException("Error layout mode: " + data.uiMode());
        }

        // updateUI must run after the switch because it reads the visibility set there. setTag
        // comes last so findView and findAndUpdate can locate this row by its item through
        // findViewWithTag, which compares tags with equals.
        updateUI(data);
        updateProgress(data);
        updateIcon(data, handler);
        setTag(data);

    }

    /**
     * Cloud items use their in-memory drawable and show the default icon until an async load
     * through NewIconCache supplies one. That load starts only when an icon URL exists and a
     * handler was given. Any item that is not a CloudAppInfo is cast to LocalAppInfo and loads its
     * own icon into the view.
     */
    private void updateIcon(ListItem item, Handler handler) {
        if (item instanceof CloudAppInfo) {
            CloudAppInfo ap = (CloudAppInfo) item;
            Drawable img = ((CloudAppInfo)item).getIcon();
            if (img == null) {
                // Try to load holdon icon.
                if (!TextUtils.isEmpty(ap.getIconUrl()) && handler != null) {
                    NewIconCache.asyncLoad(item, getContext(), handler);
                }

                icon.setImageResource(R.drawable.default_app_icon);
            } else {
                Drawable drawable = icon.getDrawable();
                // Skips setImageDrawable when the view already holds this exact drawable.
                if (drawable == null || drawable != img) {
                    icon.setImageDrawable(img);
                }
            }
        } else {
            LocalAppInfo ap = (LocalAppInfo) item;
            ap.loadIcon(icon);
        }
    }

    private void updateUI(ListItem data) {
        SelectableAppInfo app = (SelectableAppInfo) data;
        if (checkbox.getVisibility() == VISIBLE) {
            if (data.isSelected()) {
                checkbox.setImageResource(R.drawable.btn_check_on1);
            } else {
                checkbox.setImageResource(R.drawable.btn_check_off1);
            }
        }
        name.setText(app.getName());
        // A backup time wins over version and size. Otherwise the version-and-size string is built
        // once and cached on the item's versionAndSize, so later updates reuse it.
        if (version.getVisibility() == VISIBLE) {
            String displayString = null;
            if (app.getDataBackupTime() != null) {
                displayString = getResources().getString(R.string.last_backup_time, app.getDataBackupTime());
            } else if (app.versionAndSize == null) {
                String appSize = Devices.toLargeUnit(app.getSize());
                displayString = getResources().getString(R.string.app_meta_info, app.getAppVersion(), appSize);
                app.versionAndSize = displayString;
            } else {
                displayString = app.versionAndSize;
            }
            version.setText(displayString);
        }
        // Shown only for a non-null, non-zero data size; update hid it beforehand, so items
        // without data keep it hidden.
        if (app.getAppDataSize() != null && app.getAppDataSize() != 0) {
            dataSizeTextView.setVisibility(VISIBLE);
            dataSizeTextView.setText(getContext().getString(R.string.app_data_size_text,
                    getDisplayStringBySpace(app.getAppDataSize())));
        }
        status.setText(stateTexts[data.getOperateStatus().value]);
        if (button.getVisibility() == VISIBLE) {
            // DONE labels the button with the install text, every other status with the update
            // text.
            if (data.getOperateStatus() == OperateStatus.DONE) {
                button.setText(R.string.app_operate_btn_install_text);
            } else {
                button.setText(R.string.app_update_text);
            }
        }
    }

    /**
     * Converts bytes to text with KB, MB and GB units, dividing by 1024 at each step. KB has no
     * decimals and is floored at 1: 512 bytes gives 0.5, raised to 1, so the text is "1KB".
     * 3145728 bytes gives 3072 KB, then 3.00, so the text is "3.00MB". String.format uses the
     * default locale, so the decimal separator may differ.
     */
    private String getDisplayStringBySpace(long space) {
        String s;
        double temp = (double) space / 1024d;
        if (temp < 1024) {
            if (temp < 1) {
                temp = 1;
            }
            s = String.format("%.0fKB", temp);
        } else {
            temp = temp / 1024d;
            if (temp < 1024) {
                s = String.format("%.2fMB", temp);
            } else {
                temp /= 1024f;
                s = String.format("%.2fGB", temp);
            }

        }
        return s;
    }

    public void updateProgress(ListItem data) {
        UI.forceMainThread();
        // setMax is called only when the maximum changed. The label is round(progress / max *
        // 100): for 3 of 8, 37.5 rounds to 38%.
        if (progress.getMax() != data.max) {
            progress.setMax(data.max);
        }
        progress.setProgress(data.progress);
        int persent = Math.round((float) data.progress / (float) data.max * 100);
        progressLable.setText(String.valueOf(persent + "%"));
    }

    /**
     * Returns the row under view tagged with data, or null when none matches or the match is not a
     * ListItemLayout.
     */
    public static ListItemLayout findView(View view, ListItem data) {
        View layout = view.findViewWithTag(data);
        if (layout != null && layout instanceof ListItemLayout) {
            layout = (ListItemLayout) layout;
        } else {
            layout = null;
        }
        return (ListItemLayout) layout;
    }

    /**
     * Acts only when the list's adapter is a GroupListAdapter. It marks the item for pn as DOING
     * with the given progress and max, then redraws its row. Any exception is printed and
     * swallowed, so the caller never sees a failure.
     */
    public static void findAndUpdateProgress(ListView list, String pn, int progress, int max) {
        if (list != null) {
            try {
                ListAdapter adapter = list.getAdapter();
                if (adapter instanceof GroupListAdapter) {
                    GroupListAdapter gla = (GroupListAdapter) adapter;
                    ListItem data = gla.getItemByPn(pn);
                    AppLayoutUtils.setProgressing(data, OperateStatus.DOING, progress, max);
                    ListItemLayout.findAndUpdate(list, data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Redraws the row bound to data, but only on the main thread; from other threads the refresh
     * is logged and dropped. The item's state still shows the next time the row is updated.
     */
    public static void findAndUpdate(View view, ListItem data) {
        View layout = null;
        try {
            layout = view.findViewWithTag(data);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (layout != null && layout instanceof ListItemLayout) {
            ListItemLayout v = (ListItemLayout) layout;
            if (UI.inMainThread()) {
                v.update(data);
            } else {
                Log.d(TAG, "Not in UI thread! abandon to update, " + Thread.currentThread().getName());
            }
        }
    }

    public void startDropAnimation() {
        this.startAnimation(dropAnimation);
    }
}
