/*
 * Builds the main-page grid of module entries and sends each tap to the screen for that module.
 * findViews adjusts tablet gravity, gives every entry a click listener and turns the "more" entry
 * into a visible call-log entry. bindOnMainThread then stores the bound ModuleEntryData and clears
 * the new-feature dots on four entries. Once that data reports preloading, it turns the call-log
 * entry back into "more". onClick takes its activity from the stored data, so a bind must come
 * before any tap; two helpers show auth-failure messages and a permission dialog.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import androidx.gridlayout.widget.GridLayout;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.ModuleEntryData;
import com.lenovo.leos.cloud.sync.appv2.activity.AppMainActivityV56;
import com.lenovo.leos.cloud.sync.calllog.activity.CalllogMainActivity;
import com.lenovo.leos.cloud.sync.clouddisk.CloudMainActivity;
import com.lenovo.leos.cloud.sync.common.activity.more.MoreEntryActivity;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.activity.v5.ContactMainActivityV2;
import com.lenovo.leos.cloud.sync.photo.activity.PhotoMainActivityV6;
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsMainActivity;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public class ModuleEntryItem extends MainListItem implements View.OnClickListener {
    private static final String TAG = "ModuleEntryItem";

    /**
     * Set only by bindOnMainThread; onClick reads its activity field to launch every screen.
     */
    private ModuleEntryData moduleEntryData;

    @Override
    public int layoutResId() {
        return R.layout.v6_main_model_entry_row;
    }

    @Override
    protected void findViews() {
        // Must run before changeId below, because it looks up R.id.more, which changeId renames to
        // calllog.
        adjustPadUI();
        setOnclick(R.id.contact, null);
        setOnclick(R.id.cloud_disk, null);
        setOnclick(R.id.sms, null);
        setOnclick(R.id.photo, null);
        setOnclick(R.id.app, null);
        // This call is the only place the "more"/call-log entry gets a listener, since setOnclick
        // is not called for either id. Example: the view with id more becomes calllog, shows the
        // call-log text and icon, and is made VISIBLE.
        changeId(R.id.more, R.id.calllog, null, true);
    }

    /**
     * Acts only where R.bool.is_pad is true. Left-column entries get START gravity and
     * right-column entries get END gravity, which mirror under RTL. On phones the layout's own
     * gravity is left unchanged.
     */
    private void adjustPadUI(){
        int[] leftItemIds = new int[]{
                R.id.cloud_disk,
                R.id.contact,
        };
        int[] rightItemIds = new int[]{
                R.id.app,
                R.id.more,
        };
        if( getRootView().getContext().getResources().getBoolean(R.bool.is_pad)) {//pad屏
            for(int i = 0, l = leftItemIds.length; i < l; i++) {
                View itemView = findViewById(leftItemIds[i]);
                // The cast requires each listed entry to sit directly inside a GridLayout; a
                // missing view would fail here, as there is no null check.
                GridLayout.LayoutParams params = (GridLayout.LayoutParams) itemView.getLayoutParams();
                params.setGravity(Gravity.START);   //适配RTL，左对齐
            }
            for(int i = 0, l = rightItemIds.length; i < l; i++) {
                View itemView = findViewById(rightItemIds[i]);
                GridLayout.LayoutParams params = (GridLayout.LayoutParams) itemView.getLayoutParams();
                params.setGravity(Gravity.END);   //适配RTL，右对齐
            }
        }
    }

    /**
     * Looks under the item's root when v is null and under v otherwise; an id that is not found is
     * skipped silently.
     */
    private void setOnclick(int id, View v) {
        View view = null;
        if (null == v) {
            view = findViewById(id);
        } else {
            view = v.findViewById(id);
        }
        if (null != view) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Changing the id changes which onClick case the same view triggers, and it also changes the
     * id later lookups must use. Text and icon are set only for sdcard, transfer, calllog, sms and
     * more; any other new id keeps the old text and icon but still gets the visibility and the
     * listener.
     */
    private void changeId(int oldId, int newId, View v, boolean newVisibility) {
        ModuleEntry moduleEntry = null;
        if (null == v) {
            moduleEntry = (ModuleEntry) findViewById(oldId);
        } else {
            moduleEntry = (ModuleEntry) v.findViewById(oldId);
        }
        if (null != moduleEntry) {
            moduleEntry.setId(newId);
            switch (newId) {
                case R.id.sdcard:
                    moduleEntry.setContentText(R.string.v5_title_sdcard);
                    moduleEntry.setDrawableIcon(R.drawable.main_entry_sd_icon);
                    break;
                case R.id.transfer:
                    moduleEntry.setContentText(R.string.v5_title_transfer);
                    moduleEntry.setDrawableIcon(R.drawable.main_entry_trans_icon);
                    break;
                case R.id.calllog:
                    moduleEntry.setContentText(R.string.calllog_text);
                    moduleEntry.setDrawableIcon(R.drawable.main_entry_calllog_icon);
                    break;
                case R.id.sms:
                    moduleEntry.setContentText(R.string.sms_text);
                    moduleEntry.setDrawableIcon(R.drawable.main_entry_sms_icon);
                    break;
                case R.id.more:
                    moduleEntry.setContentText(R.string.v65_entry_more);
                    moduleEntry.setDrawableIcon(R.drawable.main_more);
                    break;
            }
            // GONE takes no layout space, so a hidden entry lets the grid close the gap instead of
            // leaving a blank cell.
            moduleEntry.setVisibility(newVisibility ? View.VISIBLE : View.GONE);
            moduleEntry.setOnClickListener(this);
        }
    }

    @Override
    protected void bindOnMainThread(Object obj) {
        if (obj instanceof ModuleEntryData) {
            moduleEntryData = (ModuleEntryData) obj;
            // Debug log of the five need-flags; nothing below reads them.
            LogUtil.d(TAG, moduleEntryData.isNeedAppRestore()+" "+moduleEntryData.isNeedCalllogSync()+" "+moduleEntryData.isNeedContactSync()+" "+moduleEntryData.isNeedPhotoBackup()+" "+moduleEntryData.isNeedSmsSync());
            // Dots are cleared on photo, app, contact and sms on every bind; cloud disk and the
            // more/call-log entry are left as they are.
            ModuleEntry moduleEntryphoto=(ModuleEntry)findViewById(R.id.photo);
            if(moduleEntryphoto != null){
                moduleEntryphoto.setNewFuncDotVisibility(false,false);
            }
            ModuleEntry moduleEntryApp=(ModuleEntry)findViewById(R.id.app);
            if(moduleEntryApp != null){
                moduleEntryApp.setNewFuncDotVisibility(false,false);
            }
            ModuleEntry moduleEntryContact=(ModuleEntry)findViewById(R.id.contact);
            if(moduleEntryContact != null){
                moduleEntryContact.setNewFuncDotVisibility(false,false);
            }
            ModuleEntry moduleEntrySms=(ModuleEntry)findViewById(R.id.sms);
            if(moduleEntrySms != null){
                moduleEntrySms.setNewFuncDotVisibility(false,false);
            }
            // On a later preloaded bind the entry already has id more, so the lookup by calllog
            // finds nothing and changeId does nothing, but the show event is still recorded each
            // time.
            if (moduleEntryData.isPreLoad()) {
                changeId(R.id.calllog, R.id.more, null, true);
                V5TraceEx.INSTANCE.contentShowEvent("Mainpage", "moreData", null, null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatch uses the view's current id, so an entry renamed by changeId opens the screen
        // for its new id. Any id without a case returns without logging or launching.
        final int id = v.getId();
        final Activity activity = moduleEntryData.activity;
        Intent intent;
        switch (id) {
            case R.id.contact:
                V5TraceEx.INSTANCE.clickEvent("__Page__", "Entry_zone", "Addressbook", null, null, null);
                intent = new Intent(activity,ContactMainActivityV2.class);
                activity.startActivity(intent);
                break;
            case R.id.cloud_disk:
                // The same flag the photo case stores; here it is saved before the launch is
                // attempted.
                SettingTools.saveBoolean("V53_PHOTO_ENTRY_CLICKED", true);
                V5TraceEx.INSTANCE.clickEventPage("Entry_zone", "LeDrive", null, null, null);
                // startActivity throws when no activity resolves the implicit action, and the
                // catch then opens CloudMainActivity. NEW_TASK applies only to the external
                // intent.
                try {
                    Intent cloudIntent = new Intent("com.syteza.filemanager.cloud.BROWSE");
                    cloudIntent.addCategory("android.intent.category.DEFAULT");
                    cloudIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(cloudIntent);
                } catch (Exception e){
                    // fall back to the built-in cloud disk screen
                    LogUtil.d(TAG, "cloud_disk " + e);
                    intent = new Intent(activity, CloudMainActivity.class);
                    activity.startActivity(intent);
                }
                break;
            case R.id.sms:
                V5TraceEx.INSTANCE.clickEvent("__Page__", "Entry_zone", "Message", null, null, null);
                intent = new Intent(activity, SmsMainActivity.class);
                activity.startActivity(intent);
                break;
            case R.id.more:
                V5TraceEx.INSTANCE.clickEvent("__Page__", "Mainpage", "moreData", null, null, null);
                Intent moreSuiteIntent = new Intent(activity, MoreEntryActivity.class);
                activity.startActivity(moreSuiteIntent);
                break;
            case R.id.photo:
                V5TraceEx.INSTANCE.clickEvent("__Page__", "Entry_zone", "PhotoAlbum", null, null, null);
                Intent photoIntent = new Intent(activity, PhotoMainActivityV6.class);
                activity.startActivity(photoIntent);
                // Unlike the cloud-disk case, the flag is saved after the photo screen is started.
                SettingTools.saveBoolean("V53_PHOTO_ENTRY_CLICKED", true);
                break;
            case R.id.calllog:
                V5TraceEx.INSTANCE.clickEvent("__Page__", "Entry_zone", "calllogs", null, null, null);
                intent = new Intent(activity, CalllogMainActivity.class);
                activity.startActivity(intent);
                break;
            case R.id.app:
                V5TraceEx.INSTANCE.clickEvent("__Page__", "Entry_zone", "App", null, null, null);
                intent = new Intent(activity, AppMainActivityV56.class);
                activity.startActivity(intent);
                break;
            default:
                return;
        }
    }

    // Shows the authentication failure reason on the UI thread
    protected void processAuthFail(final Activity activity,  final int resultCode, final String tag) {
        // Posting to the UI thread lets callers report the failure from a background thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Code 2 shows only the fixed message and code 1 only the network dialog.
                if (resultCode == 2) {
                    String msg = activity.getString(R.string.lenovouser_psauthen_error9);
                    ToastUtil.showMessage(activity, msg);
                } else if (resultCode == 1) {
                    Utility.showNetDialog(activity);
                } else {
                    // Codes other than 1 and 2 show the tag as a toast only when it is non-empty;
                    // otherwise nothing is shown.
                    if (!TextUtils.isEmpty(tag))
                        ToastUtil.showMessage(activity, tag);
                }
            }

        });
    }

    protected void showPermissionTip(final Activity activity, String msg) {
        DialogUtil.showTipDialog(
                activity,
                activity.getText(R.string.dialog_reminder),
                activity.getString(R.string.permission_needed_tip, msg),
                activity.getText(R.string.netsetting),
                activity.getText(R.string.text_cancel),
                false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // BUTTON1 is the positive button, labelled here with the netsetting text,
                        // and it opens the system screen for managing applications. The cancel
                        // button does nothing in this listener.
                        if (which == DialogInterface.BUTTON1) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            activity.startActivity(intent);
                        }
                    }
                });
    }
}
