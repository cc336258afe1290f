/*
 * List item for the app-install card. Binding collects each app's icon for the AppInstallView and
 * joins the package names for a content-show event. A tap on the card logs an operate event and
 * starts AppInstallActivityV56 from the data's activity. The item's own click handler acts only
 * for a view with id iv_close: it marks the data closed and notifies the list.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.AppInstallData;
import com.lenovo.leos.cloud.sync.appv2.activity.AppInstallActivityV56;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;

public class AppInstallItem extends MainListItem implements View.OnClickListener {


    private AppInstallView cardTextView;

    private AppInstallData mAppInstallData;

    private List<Drawable> images;

    private View root;

    @Override
    protected void findViews() {
        root = findViewById(R.id.root);
        root.setOnClickListener(this);
        cardTextView = (AppInstallView) findViewById(R.id.card_appinstall);
        // Uses mAppInstallData from the latest bind, so a click before any bind would find it
        // null.
        cardTextView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                V5TraceEx.INSTANCE.clickEventGroup(mAppInstallData.itemType().name(), "card",
                        "Operate", null, "install");
                Intent intent = new Intent(mAppInstallData.activity, AppInstallActivityV56.class);
                mAppInstallData.activity.startActivity(intent);
            }
        });
    }

    @Override
    protected void bindOnMainThread(Object data) {
        if (data instanceof AppInstallData) {
            mAppInstallData = (AppInstallData) data;
            // The icon list is rebuilt on every bind. With null or empty appInfos, the card's
            // icons are left as they were and no show event is sent.
            images = new ArrayList<Drawable>();
            if (mAppInstallData.appInfos != null && mAppInstallData.appInfos.size() > 0) {
                int imgCount = mAppInstallData.appInfos.size();
                String description = imgCount + mAppInstallData.activity.getString(R.string.v5_appinstall_task_description);
                StringBuilder sb = new StringBuilder();
                // Package names are joined with slashes and no trailing separator, so packages a,
                // b and c give "a/b/c".
                for (int i = 0; i < mAppInstallData.appInfos.size(); i++) {
                    images.add(mAppInstallData.appInfos.get(i).getIcon());
                    sb.append(mAppInstallData.appInfos.get(i).getPkgname());
                    if (i != mAppInstallData.appInfos.size() - 1) {
                        sb.append("/");
                    }
                }
                cardTextView.setImages(images);
                V5TraceEx.INSTANCE.contentShowEvent("Mainpage", "Group",
                        mAppInstallData.itemType().name(), sb.toString());
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close) {
            V5TraceEx.INSTANCE.clickEventGroup(mAppInstallData.itemType().name(),
                    "card", "Close", null, null);
            // The data is marked closed before the notification, so the change is already visible
            // when the list refreshes from it.
            mAppInstallData.setClosed(true);
            notifyViewChanged(mAppInstallData.activity);
        }
    }

    @Override
    public int layoutResId() {
        return R.layout.v5_main_appinstall_item;
    }

}
