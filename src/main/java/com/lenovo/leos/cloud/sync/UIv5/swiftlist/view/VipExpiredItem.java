/*
 * Shows a VIP-expiry card in the main list. bindOnMainThread fills the title, the HTML content and
 * the description from a VipExpiredData, logs a show event, and keeps that data for later clicks.
 * findViews routes both the title's close control and the root view to onClick. Close marks the
 * data closed and calls notifyViewChanged with the data's activity. A tap on the root logs a click
 * and asks a MainV5Activity to show its space-need dialog. The "gone" or "going" label sent with
 * all three events comes from the data's expired flag.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.MainV5Activity;
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.VipExpiredData;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public class VipExpiredItem extends MainListItem implements View.OnClickListener {

    private CardTitleView title;
    private TextView content;
    private TextView desc;
    private VipExpiredData mVipExpiredData;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                // Acts only after bindOnMainThread has stored data with a non-null payload; the
                // trace records the item type, "card", "Close" and the expiry state.
                if (mVipExpiredData != null && mVipExpiredData.data != null) {
                    V5TraceEx.INSTANCE.clickEventGroup(mVipExpiredData.itemType().name(), "card", "Close",
                            mVipExpiredData.itemType().name(), mVipExpiredData.data.getExpired() ? "gone" : "going");
                    mVipExpiredData.setClosed(true);
                    notifyViewChanged(mVipExpiredData.activity);
                }
                break;
            case R.id.root:
                V5TraceEx.INSTANCE.clickEventGroup(mVipExpiredData.itemType().name(), "card", "click",
                        mVipExpiredData.itemType().name(), mVipExpiredData.data.getExpired() ? "gone" : "going");
                showRenewDialog();
                break;
        }
    }

    @Override
    protected void findViews() {
        title = ((CardTitleView) findViewById(R.id.card_title));
        // The title view hands its close control to this listener, and onClick matches it by the
        // iv_close id.
        title.setOnCloseListener(this);
        content = ((TextView) findViewById(R.id.card_content));
        desc = ((TextView) findViewById(R.id.card_desc));
        findViewById(R.id.root).setOnClickListener(this);
    }

    @Override
    public int layoutResId() {
        return R.layout.v56_main_vipexpired;
    }

    @Override
    protected void bindOnMainThread(Object obj) {
        if (obj instanceof VipExpiredData) {
            VipExpiredData data = (VipExpiredData) obj;
            // Data with a null payload is ignored entirely, so mVipExpiredData keeps the previous
            // binding and no show event is logged.
            if (data.data != null) {
                mVipExpiredData = data;
                // An empty field leaves the view's current text as it was rather than clearing it.
                if (!TextUtils.isEmpty(data.data.getTitle())) {
                    title.setContentText(data.data.getTitle());
                }

                if (!TextUtils.isEmpty(data.data.getContent())) {
                    content.setText(Html.fromHtml(data.data.getContent()));
                }

                if (!TextUtils.isEmpty(data.data.getDesc())) {
                    desc.setText(Html.fromHtml(data.data.getDesc()));
                }
                V5TraceEx.INSTANCE.contentShowEvent("Mainpage", "Group",
                        mVipExpiredData.itemType().name(), mVipExpiredData.data.getExpired() ? "gone" : "going");
            }

        }
    }

    /**
     * Does nothing unless data has been bound and its activity is a MainV5Activity.
     */
    private void showRenewDialog() {
        if (mVipExpiredData == null) {
            return;
        }
        if (mVipExpiredData.activity instanceof MainV5Activity) {
            MainV5Activity activity = (MainV5Activity) mVipExpiredData.activity;
            activity.showSpaceNeedDialog();
        }
    }
}
