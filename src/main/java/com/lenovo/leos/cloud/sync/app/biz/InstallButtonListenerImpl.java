/*
 * Handles taps on a list row's install button. It climbs from the tapped view to the enclosing
 * ListItemLayout and reads the ListItem stored in its tag. Items with status DONE go through
 * doInstallApp, which looks for the downloaded apk and may ask for confirmation first. installApp
 * then marks the item as installing, redraws its row and hands the apk to the installer. Items
 * with status UPDATE only get a toast.
 */
package com.lenovo.leos.cloud.sync.app.biz;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.OperateStatus;
import com.lenovo.leos.cloud.sync.app.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.layout.ListItemLayout;
import com.lenovo.leos.cloud.sync.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.view.ConfirmDialog;

import java.io.File;

public class InstallButtonListenerImpl implements View.OnClickListener{
   
    private Context context;
    private ListView listView;
    /**
     * Package of the most recent install attempt whose apk file existed; null until then.
     */
    private String lastInstallPackage;
    
    public InstallButtonListenerImpl(Context context,ListView listView) {
        this.context = context;
        this.listView = listView;
    }
    
    public String getLastInstallPackage() {
        return lastInstallPackage;
    }

    @Override
    public void onClick(View view) {
        // The search starts at the clicked view's parent, so the view itself is never tested.
        ListItemLayout itemLayout = findParent(view.getParent(), ListItemLayout.class);
        if(itemLayout != null){
            final ListItem item = (ListItem)itemLayout.getTag();
            if(item != null){
                // Any status other than DONE or UPDATE is ignored.
                if (item.getOperateStatus() == OperateStatus.DONE ) {
                    doInstallApp(item);
                } else if (item.getOperateStatus() == OperateStatus.UPDATE) {
                    doUpdateApp(item);
                }
            }
        }
    }
    
    public void doUpdateApp(ListItem item) {
        // Only shows the apk-not-found toast; no update is started.
        Toasts.toast(context, R.string.app_apk_not_found);
    }
    
    public void doInstallApp(final ListItem item){
        // The apk is looked up in the download location by package name alone.
        final File apk = Devices.getDownloadFile(item.getPackageName());
        boolean fileExist = apk.exists();
        final ConfirmDialog dialog;
        if (fileExist) {
            // Recorded before any confirmation dialog, so it stays set even if the user never
            // confirms.
            lastInstallPackage = item.getPackageName();
            if (item instanceof CloudAppInfo) {
                final CloudAppInfo appInfo = (CloudAppInfo) item;
                // getLastVersion falls back to the current version when no newer matching entry
                // exists, so a match of 1 there triggers the warning dialog.
                if (appInfo.getLastVersion().getMatch() == 1) {
                    dialog = new ConfirmDialog(context);
                    dialog.setTitle(R.string.dialog_coutesy_reminder);
                    dialog.setMessage(R.string.app_install_notmatch);

                    dialog.setConfirmButtonText(context
                            .getString(R.string.exit_dialog_continue));
                    dialog.setCancelButtonText(context
                            .getString(R.string.exit_dialog_cancel));
                    // Only the confirm button starts the install; no listener is set here for the
                    // cancel button.
                    dialog.getConfirmButton().setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    installApp(item, apk);
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();
                    // Returning here stops the direct install below from also running while the
                    // dialog is open.
                    return;
                }
            }
            installApp(item, apk);
        } else {
            Toasts.toast(context, R.string.app_apk_not_found);
        }
    }

    private void installApp(final ListItem item, final File apk) {
        // The item is marked installing and its row redrawn before the installer starts, so the
        // list shows the new state as soon as installation begins.
        AppLayoutUtils.setInstalling(item);
        ListItemLayout.findAndUpdate(listView, item);
        new AppInstallerProxy().normalInstallApk(context, apk);
    }
    
    @SuppressWarnings("unchecked")
    <T> T findParent(final ViewParent parent, final Class<T> parentClass) {
        T parentView = null;
        if (parent != null) {
            if (!parent.getClass().equals(parentClass)) {
                parentView = findParent(parent.getParent(), parentClass);
            } else {
                parentView = (T) parent;
            }
        }
        return parentView;
    }
}
