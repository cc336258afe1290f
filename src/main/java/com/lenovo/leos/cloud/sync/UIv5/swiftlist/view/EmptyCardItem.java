/*
 * A placeholder card whose only behaviour is a delayed show report. Each bind of EmptyCardData
 * whose needShow is true schedules the report 2000 ms later on the main handler, replacing any
 * pending one. The report is sent only if the card is still inside an attached window when it
 * runs.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.EmptyCardData;
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public class EmptyCardItem extends MainListItem implements View.OnClickListener {
    private static final String TAG = "EmptyCardItem";
    private Context context;

    @Override
    protected void findViews() {
    }

    @Override
    protected void bindOnMainThread(Object data) {
        context = ContextUtil.getContext();
        // Null data, other types, or needShow being false return before any scheduling, so a
        // report already pending from an earlier bind stays queued.
        if (data == null || !(data instanceof EmptyCardData) || ((EmptyCardData) data).needShow() == false) {
            return;
        }
        // Removing the pending report first means several binds within 2 seconds produce a single
        // report, timed from the last bind.
        HandlerHelper.getMainHandler().removeCallbacks(reportEvent);
        HandlerHelper.getMainHandler().postDelayed(reportEvent, 2000);
    }

    private Runnable reportEvent = new Runnable() {
        @Override
        public void run() {
            // Attachment is checked when the report runs, not when it is scheduled, because the
            // card may have been removed during the delay.
            if (isAttached()) {
                V5TraceEx.INSTANCE.contentShowEvent("Mainpage", "Group", "emptycard", null);
            }
        }
    };

    // Walks up past the view hierarchy; a non-ViewGroup parent means the root is attached to a window.
    private boolean isAttached() {
        if (getRootView() == null) {
            return false;
        }
        ViewParent parent = getRootView().getParent();
        while (parent != null && parent instanceof ViewGroup) {
            parent = parent.getParent();
        }
        // The result is true only when the loop stopped at a parent that is non-null and is not a
        // ViewGroup.
        return parent != null;
    }

    @Override
    public int layoutResId() {
        return R.layout.v5_main_card_empty;
    }

    @Override
    public void onClick(View v) {
    }

}
