/*
 * Decides whether the logged-in user has a cloud disk account and, once one is confirmed, adds a
 * launcher shortcut that opens the splash activity with a redirect-to-disk extra.
 * checkDiskAccountExistSync keeps a settings flag so that a confirmed account is not queried
 * again. createDiskShortcutIfNeed runs that check as the first step of a Job, then adds the
 * shortcut in a second step and records its own flag so the shortcut is added only once.
 * deleteShortCut builds the uninstall broadcast from the same name and target intent as the
 * install one.
 */
package com.lenovo.leos.cloud.sync.disk.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.V5SplashActivity;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.pipeline.IoJobStep;
import com.lenovo.leos.cloud.sync.common.pipeline.Job;
import com.lenovo.leos.cloud.sync.common.pipeline.UiJobStep;
import com.lenovo.leos.cloud.sync.disk.manager.impl.CloudDiskMgrImpl;

public class DiskAccountUtil {
    
    /**
     * Returns false without any query when nobody is logged in or the user name is empty. In
     * effect only a true result is cached: a stored false still leads to a fresh accountExists
     * query on every call, and that query's result overwrites the flag. Once true is stored, later
     * calls return it straight from settings.
     */
    public static boolean checkDiskAccountExistSync() {
        if(!LsfWrapper.isUserLogin()) {
            return false;
        }
        boolean accountExist = SettingTools.readBoolean("disk_account_exist", false);
        if(!accountExist) {
            String userName = LsfWrapper.getUserName();
            if(TextUtils.isEmpty(userName)) {
                return false;
            }
            accountExist = CloudDiskMgrImpl.getInstance().accountExists(userName);
            SettingTools.saveBoolean("disk_account_exist", accountExist);
        }
        return accountExist;
    }
    
    /**
     * Settings key set only after the account check returns true, so a user without an account is
     * rechecked on each call to createDiskShortcutIfNeed.
     */
    private static final String AUTO_CREATED_DISK_SHORTCUT = "auto_created_disk_shortcut";

    /**
     * Returns at once when the flag is already set or context is null. Otherwise the account check
     * forms the first Job step, and its Boolean is typed to be handed on as param of the following
     * UiJobStep.
     */
    public static void createDiskShortcutIfNeed(final Context context) {
        boolean autoCreatedShortcut = Boolean.valueOf(SettingTools.readBoolean(
                AUTO_CREATED_DISK_SHORTCUT, false));
        if (autoCreatedShortcut) {
            return;
        }
        if (context == null) {
            return;
        }
        Job job = new Job();
        job.addFirstSetp(new IoJobStep<Void, Boolean>() {
            @Override
            public Boolean execute(Void nouse) {
                boolean accountExists = DiskAccountUtil.checkDiskAccountExistSync();
                return accountExists;
            }
        }, null)
            .addNextStep(new UiJobStep<Boolean, Void>() {
                @Override
                public Void execute(Boolean param) {
                    if(param) {
                        addDiskShortcut(context);
                        // Saved even when addDiskShortcut caught an exception and returned false,
                        // so a failed attempt is not repeated.
                        SettingTools.saveBoolean(AUTO_CREATED_DISK_SHORTCUT, true);
                    }
                    return null;
                }
            })
            .beginJob();
    }

    /**
     * Builds the launcher install-shortcut broadcast: the label comes from disk_download_dir, the
     * target from getDiskIntentShortcut and the icon from the disk_shorcut drawable. Any exception
     * is printed and reported as false. True only means the broadcast was sent, not that a
     * launcher accepted it.
     */
    private static boolean addDiskShortcut(Context context) {
        try{
            // 1.IntentShortcut
            Intent addShortcutIntent = new Intent();
            String shortName = context.getString(R.string.disk_download_dir);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortName);
            addShortcutIntent.putExtra("duplicate", false); // 不允许重复创建
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, getDiskIntentShortcut(context));
            // 2.IconShortcut
            Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(context,R.drawable.disk_shorcut);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
            // 3.sendShortcutIntent
            addShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendOrderedBroadcast(addShortcutIntent, null);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Explicit intent naming the splash activity class from Config, with
     * EXTRA_REDIRECT_TO_DISK_MAIN set to true. The install and uninstall broadcasts both use it,
     * so they refer to the same target.
     */
    public static Intent getDiskIntentShortcut(Context context) {
        Intent diskShortcutIntent = new Intent();
        diskShortcutIntent.setClassName(context, Config.sSPLASH_ACTIVITY.getName());
        diskShortcutIntent.putExtra(V5SplashActivity.EXTRA_REDIRECT_TO_DISK_MAIN, true);
        return diskShortcutIntent;
    }
    
    public static void deleteShortCut(Context context){
        Intent intent = new Intent(
                "com.android.launcher.action.UNINSTALL_SHORTCUT");

        String title = context.getString(R.string.disk_download_dir);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

        Intent myIntent = getDiskIntentShortcut(context);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);
        intent.putExtra("duplicate", false);
        context.sendOrderedBroadcast(intent, null);
    }
    
    /**
     * Ignores context and runs the callback directly when it is non-null; nothing else happens
     * before onAccountQuit runs.
     */
    public static void promtAccountQuit(Context context, Runnable onAccountQuit) {
        if(onAccountQuit != null)
            onAccountQuit.run();
    }
    
}
