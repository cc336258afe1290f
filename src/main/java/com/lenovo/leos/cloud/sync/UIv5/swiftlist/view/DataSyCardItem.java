/*
 * Binds a main-list card with three toggles for automatic contact, SMS and call-log sync, each
 * backed by a boolean flag in SyncSwitcherManager. findViews wires the close button and the three
 * items to onClick. bindOnMainThread then loads each flag, defaulting to false, into its item and
 * logs a show event. A tap on an item flips it and writes the new value back under the same key.
 * The close tap marks the data closed, stores false under ALLOW_DATA_SY_DATA and broadcasts a list
 * change. onClick reads mDataSyData, so it relies on a bind having happened first.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view;

import android.content.Context;
import android.view.View;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.DataSyData;
import com.lenovo.leos.cloud.sync.common.view.v4.SettingItemBase;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public class DataSyCardItem extends MainListItem implements View.OnClickListener {
    private static final String TAG = "EmptyCardItem";
    private SettingItemBase mContactItem;
    private SettingItemBase mSmsItem;
    private SettingItemBase mCalllogItem;
    private View root;
    private DataSyData mDataSyData;
    private Context context;
    private DataSyView cardTextView;

    @Override
    protected void findViews() {
        // When no context has been stored yet, the application-wide context from ContextUtil is
        // used.
        if (context == null) {
            context = ContextUtil.getContext();
        }
        CardTitleView par = (CardTitleView) findViewById(R.id.card_title);
        par.setOnCloseListener(this);
        root = findViewById(R.id.root);
        cardTextView = (DataSyView) findViewById(R.id.card_datasy);
        // The three setting items are children of the DataSyView's inflated layout, so they are
        // looked up through it.
        mContactItem = (SettingItemBase)cardTextView.findViewById(
                R.id.main_datasy_item_contact);
        mContactItem.setOnClickListener(this);
        mSmsItem = (SettingItemBase)cardTextView.findViewById(
                R.id.main_datasy_item_sms);
        mSmsItem.setOnClickListener(this);
        mCalllogItem = (SettingItemBase)cardTextView.findViewById(
                R.id.main_datasy_item_calllog);
        mCalllogItem.setOnClickListener(this);
    }

    @Override
    protected void bindOnMainThread(Object data) {
        // Data of any other type leaves the views and mDataSyData as they were.
        if(data instanceof DataSyData){
            mDataSyData = (DataSyData) data;
            if(context == null){
                context = ContextUtil.getContext();
            }
            // Each item's checked state is read from the same key that onClick writes, so the card
            // shows the stored setting every time it is rebound.
            mContactItem.setNoteText(
                    context.getString(R.string.contact_auto_backup_text));
            mContactItem.setChecked(SyncSwitcherManager.readBoolean("CONTACT_IS_AUTO_SYNC",
                    false));
            mSmsItem.setNoteText(
                    context.getString(R.string.sms_auto_backup_text));
            mSmsItem.setChecked(SyncSwitcherManager.readBoolean("SMS_IS_AUTO_SYNC",
                    false));
            mCalllogItem.setNoteText(
                    context.getString(R.string.calllog_auto_backup_text));
            mCalllogItem.setChecked(
                    SyncSwitcherManager.readBoolean("CALLLOG_IS_AUTO_SYNC",
                    false));
            // The detail string records each switch as T or F. For example, contacts on with SMS
            // and call logs off gives "Addressbook:T;Message:F;calllogs:F".
            V5TraceEx.INSTANCE.contentShowEvent("Mainpage", "Group", mDataSyData.itemType().name(),
                    String.format("Addressbook:%s;Message:%s;calllogs:%s",
                            mContactItem.isChecked()?"T":"F",
                            mSmsItem.isChecked()?"T":"F",
                            mCalllogItem.isChecked()?"T":"F"));
        }
    }

    @Override
    public int layoutResId() {
        return R.layout.v5_main_data_sy_item;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                V5TraceEx.INSTANCE.clickEventGroup(mDataSyData.itemType().name(),
                        "card", "Close", null, null);
                mDataSyData.setClosed(true);
                SettingTools.saveBoolean("ALLOW_DATA_SY_DATA",false);
                // The broadcast goes out through the data's activity as context, so receivers of
                // ACTION_MAIN_ITEM_CHANGED can refresh the list.
                notifyViewChanged(mDataSyData.activity);
                break;
            case R.id.main_datasy_item_contact:
                // The reported value is worked out before the toggle, so it names the state being
                // switched to: an item that is checked before the tap reports "off".
                V5TraceEx.INSTANCE.clickEventGroup(mDataSyData.itemType().name(),
                        "card", "Operate", "ITEM_CONTACT",
                        mContactItem.isChecked() ? "off" : "on");
                mContactItem.toggle();
                // The value is saved after the toggle, so the stored flag matches the item's new
                // checked state.
                SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC", mContactItem.isChecked());
                break;
            case R.id.main_datasy_item_sms:
                V5TraceEx.INSTANCE.clickEventGroup(mDataSyData.itemType().name(),
                        "card", "Operate", "ITEM_SMS",
                        mSmsItem.isChecked() ? "off" : "on");
                mSmsItem.toggle();
                SyncSwitcherManager.saveBoolean("SMS_IS_AUTO_SYNC", mSmsItem.isChecked());
                break;
            case R.id.main_datasy_item_calllog:
                V5TraceEx.INSTANCE.clickEventGroup(mDataSyData.itemType().name(),
                        "card", "Operate", "ITEM_CALLLOG",
                        mCalllogItem.isChecked() ? "off" : "on");
                mCalllogItem.toggle();
                SyncSwitcherManager.saveBoolean("CALLLOG_IS_AUTO_SYNC", mCalllogItem.isChecked());
                break;
        }
    }

}
