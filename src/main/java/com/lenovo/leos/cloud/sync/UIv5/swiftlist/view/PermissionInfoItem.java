/*
 * Shows a card with one row per permission group (contacts, SMS, call log, storage), and only
 * groups that are not granted stay visible. findViews ties each row to showPermission with a fixed
 * index 0 to 3. The same index selects the flag in permissionStatuses and the permission set to
 * request. Each bind stores the data and, unless the card is closed, refreshes the rows and
 * records which groups are shown. Closing marks the data closed and asks for a redraw.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view;

import android.view.View;

import com.lenovo.base.lib.permission.PermissionM;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.PermissionInfoData;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public class PermissionInfoItem extends MainListItem implements View.OnClickListener {

    /**
     * Set by bindOnMainThread; onClick and showPermission both read it, so they need a bind first.
     */
    private PermissionInfoData permissionInfoData;

    private View root;
    private CardTextView contactView;
    private CardTextView smsView;
    private CardTextView calllogView;
    private CardTextView fileView;


    @Override
    public int layoutResId() {
        return R.layout.v5_main_permissioninfo_row;
    }

    @Override
    protected void findViews() {
        ((CardTitleView)findViewById(R.id.card_title)).setOnCloseListener(this);
        root = findViewById(R.id.root);
        // Taps on the root reach onClick but match no case, so they are consumed without effect.
        root.setOnClickListener(this);

        contactView = (CardTextView)findViewById(R.id.card_contact);
        contactView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 must stay matched with permissionStatuses[0] and CONTACTS_PERMISSIONS;
                // the same holds for 1 (SMS), 2 (call log) and 3 (file).
                showPermission(0);
            }
        });

        smsView = (CardTextView)findViewById(R.id.card_sms);
        smsView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPermission(1);
            }
        });

        calllogView = (CardTextView)findViewById(R.id.card_calllog);
        calllogView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPermission(2);
            }
        });

        fileView = (CardTextView)findViewById(R.id.card_file);
        fileView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPermission(3);
            }
        });
    }

    @Override
    protected void bindOnMainThread(Object obj) {
        if(obj instanceof PermissionInfoData) {
            permissionInfoData = (PermissionInfoData)obj;
            // A closed card skips the refresh and records no show event.
            if(permissionInfoData.isClosed()){
                return;
            }
            refreshViewStatus();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_close:
                //首页的缺省权限一栏出现时，在关闭按钮处加打点
                V5TraceEx.INSTANCE.clickEventGroup(permissionInfoData.itemType().name(), "card", "Close", null, null);
                // Closed is set before notifyViewChanged so that the redraw sees the card as
                // closed.
                permissionInfoData.setClosed(true);
                notifyViewChanged(permissionInfoData.activity);
                break;
        }
    }

    private void refreshViewStatus() {
        // A true status hides the row, so only missing permissions stay visible.
        contactView.setVisibility(permissionInfoData.permissionStatuses[0] ? View.GONE : View.VISIBLE);
        smsView.setVisibility(permissionInfoData.permissionStatuses[1] ? View.GONE : View.VISIBLE);
        calllogView.setVisibility(permissionInfoData.permissionStatuses[2] ? View.GONE : View.VISIBLE);
        fileView.setVisibility(permissionInfoData.permissionStatuses[3] ? View.GONE : View.VISIBLE);

        // Built from the visibilities just set, with "/" only between entries. Example: contacts
        // and file missing gives "PERMISSION_CONTACT/PERMISSION_FILE"; if everything is granted
        // the detail is an empty string.
        StringBuffer detail = new StringBuffer();
        if(contactView.getVisibility() == View.VISIBLE){
            detail.append("PERMISSION_CONTACT");
        }
        if(smsView.getVisibility() == View.VISIBLE){
            if(detail.length()>0){
                detail.append("/");
            }
            detail.append("PERMISSION_SMS");
        }
        if(calllogView.getVisibility() == View.VISIBLE){
            if(detail.length()>0){
                detail.append("/");
            }
            detail.append("PERMISSION_CALLLOG");
        }
        if(fileView.getVisibility() == View.VISIBLE){
            if(detail.length()>0){
                detail.append("/");
            }
            detail.append("PERMISSION_FILE");
        }

        V5TraceEx.INSTANCE.contentShowEvent("Mainpage", "Group", permissionInfoData.itemType().name(),
                detail.toString());
    }

    private void showPermission(int index) {
        String[] permissions;
        // Both callbacks are empty, so the result of the request does not update the card here;
        // the rows change only on a later bind.
        PermissionM.PermissionCallBack permissionCallBack = new PermissionM.PermissionCallBack() {
            @Override
            public void onGranted() {

            }

            @Override
            public void onDenied() {

            }
        };
        switch (index) {
            case 0:
                permissions = PermissionM.CONTACTS_PERMISSIONS;
                V5TraceEx.INSTANCE.clickEventGroup(permissionInfoData.itemType().name(), "card", "Operate", "ITEM_CONTACT", "accredit");
                break;
            case 1:
                permissions = PermissionM.SMS_PERMISSIONS;
                V5TraceEx.INSTANCE.clickEventGroup(permissionInfoData.itemType().name(), "card", "Operate", "ITEM_SMS", "accredit");
                break;
            case 2:
                permissions = PermissionM.CALLLOG_PERMISSIONS;
                V5TraceEx.INSTANCE.clickEventGroup(permissionInfoData.itemType().name(), "card", "Operate", "ITEM_CALLLOG", "accredit");
                break;
            case 3:
                permissions = PermissionM.STORAGE_PERMISSIONS;
                V5TraceEx.INSTANCE.clickEventGroup(permissionInfoData.itemType().name(), "card", "Operate", "ITEM_FILE", "accredit");
                break;
            // An index outside 0 to 3 returns before any event or request.
            default:
                return;
        }
        PermissionM.checkGranted_OrRequest(permissionInfoData.activity, permissionCallBack, permissions);
    }
}
