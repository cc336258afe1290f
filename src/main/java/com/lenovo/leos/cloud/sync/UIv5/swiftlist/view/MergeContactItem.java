/*
 * Binds the contact-merge card. It shows how many merge candidates MergeContactData holds and
 * opens CombineSelectActivity2 when the card body is tapped, unless V5MainData reports a contact
 * auto task. The close button marks the data closed and broadcasts a list change. Both click paths
 * use mergeContactData, so they depend on bindOnMainThread having run first.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view;

import android.content.Intent;
import android.view.View;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.V5MainData;
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.MergeContactData;
import com.lenovo.leos.cloud.sync.combine.activitys.CombineSelectActivity2;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public class MergeContactItem extends MainListItem implements View.OnClickListener {
    private MergeContactData mergeContactData;
    private View root;
    private CardTextView contactView;

    @Override
    protected void findViews() {
        CardTitleView par = (CardTitleView) findViewById(R.id.card_title);
        par.setOnCloseListener(this);
        root = findViewById(R.id.root);
        // Taps on the root go to onClick, which acts only on iv_close, so they have no effect
        // there.
        root.setOnClickListener(this);
        contactView = (CardTextView) findViewById(R.id.card_contact);
        contactView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a contact auto task exists, the tap is ignored and no event is logged.
                if (V5MainData.INSTANCE.existsContactAutoTask() == false) {
                    V5TraceEx.INSTANCE.clickEventGroup(
                            mergeContactData.itemType().name(), "card", "Operate", null, "see");
                    Intent intent = new Intent(mergeContactData.activity,
                            CombineSelectActivity2.class);
                    mergeContactData.activity.startActivity(intent);
                }
            }
        });

    }

    @Override
    public int layoutResId() {
        return R.layout.v5_main_contactmerge_row;
    }

    @Override
    protected void bindOnMainThread(Object data) {
        if (data == null || !(data instanceof MergeContactData)) {
            return;
        }
        mergeContactData = (MergeContactData) data;
        // A null or empty list leaves the description unchanged and logs no show event.
        if (mergeContactData.mergeList != null && mergeContactData.mergeList.size() > 0) {
            StringBuilder builder = new StringBuilder();
            // The description is the count followed by the string resource; for example, 3 entries
            // gives "3" directly followed by that text.
            builder.append(mergeContactData.mergeList.size())
                .append(mergeContactData.activity.getString(
                    R.string.v5_contactmerge_task_description));
            contactView.setDescription(builder);
            V5TraceEx.INSTANCE.contentShowEvent("Mainpage", "Group",
                    mergeContactData.itemType().name(), null);
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close) {
            V5TraceEx.INSTANCE.clickEventGroup(mergeContactData.itemType().name(),
                    "card", "Close", null, null);
            mergeContactData.setClosed(true);
            // The data's activity serves as the broadcast context, so list receivers learn that
            // this card is now closed.
            notifyViewChanged(mergeContactData.activity);
        }
    }

}
