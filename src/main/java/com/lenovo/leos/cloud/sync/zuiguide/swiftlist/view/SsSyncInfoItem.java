/*
 * Row holder showing entry points into the contact, SMS, call log, photo, app, desktop layout,
 * transfer, device search and system settings screens. findViews looks up each SsSettingItemView
 * and gives it a listener. That listener checks login, records a tracking event for most entries
 * and starts the target screen. bindOnMainThread then applies an SsSyncInfoData to set check
 * states and visibility. The bound data is shared state: its activity is used for toasts and for
 * starting screens, so clicks depend on a prior bind. Child views pass their inner root view,
 * which is why most listeners switch on R.id.root.
 */
package com.lenovo.leos.cloud.sync.zuiguide.swiftlist.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.activity.V5TransCoverActivity;
import com.lenovo.leos.cloud.sync.appv2.activity.AppMainActivityV56;
import com.lenovo.leos.cloud.sync.calllog.activity.CalllogMainActivity;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.contact.activity.v5.ContactMainActivityV2;
import com.lenovo.leos.cloud.sync.lebackup.activity.LeBackupMainActivity;
import com.lenovo.leos.cloud.sync.photo.activity.PhotoMainActivityV6;
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsMainActivity;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.leos.cloud.sync.zuiguide.swiftlist.data.SsSyncInfoData;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public class SsSyncInfoItem extends SsListItem
{

    /**
     * Set by bindOnMainThread; isUserLogin and both openActivity overloads read the activity from
     * here.
     */
    private SsSyncInfoData mSsSyncInfoData;

    private SsSettingItemView contactSettingView;
    private SsSettingItemView smsSettingView;
    private SsSettingItemView calllogSettingView;
    private SsSettingItemView desktopSettingView;
    private SsSettingItemView transferSettingView;
    private SsSettingItemView searchPhoneSettingView;
    private SsSettingItemView photoSettingView;
    private SsSettingItemView systemSettingView;
    private SsSettingItemView appSettingView;

    @Override
    protected void bindOnMainThread(Object object)
    {
        if (object instanceof SsSyncInfoData)
        {
            this.mSsSyncInfoData = (SsSyncInfoData) object;
            // Needs at least three entries: index 0 feeds contact, 1 feeds SMS and 2 feeds call
            // log.
            boolean[] isSelectionStatuses = mSsSyncInfoData.selectionStatuses;
            contactSettingView.setChecked(isSelectionStatuses[0]);
            smsSettingView.setChecked(isSelectionStatuses[1]);
            calllogSettingView.setChecked(isSelectionStatuses[2]);

            // The desktop entry is shown only when an intent exists and the desk service is bound;
            // a null intent hides it even when the service is bound.
            if (null == mSsSyncInfoData.deskIntent || !mSsSyncInfoData.isDeskServiceBinded)
            {
                //移除桌面布局入口
                desktopSettingView.setVisibility(View.GONE);
            }
            else
            {
                desktopSettingView.setVisibility(View.VISIBLE);
            }

            if(!mSsSyncInfoData.hasSearchPhone){
                searchPhoneSettingView.setVisibility(View.GONE);
            }else{
                searchPhoneSettingView.setVisibility(View.VISIBLE);
            }

            //移除系统设置的同步开关
            systemSettingView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void findViews()
    {

        // Each view is looked up once here and kept in a field, which bindOnMainThread relies on
        // being already assigned.
        contactSettingView = (SsSettingItemView) findViewById(R.id.contact);
        contactSettingView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning after a failed login check skips both the tracking event and
                // navigation; isUserLogin has already shown the toast.
                if (!isUserLogin())
                    return; //拦截
                switch (v.getId()) {
                    // SsSettingItemView passes its inner root view, so this case matches every
                    // click on the row; other ids do nothing.
                    case R.id.root:
                        V5TraceEx.INSTANCE.clickEventList("ZuiSyncSettingActivity","Zaddressbook");
                        openActivity(ContactMainActivityV2.class);
                        break;
                    default:
                        break;
                }
            }
        });

        smsSettingView = (SsSettingItemView) findViewById(R.id.sms);
        smsSettingView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isUserLogin())
                    return; //拦截
                switch (v.getId()) {
                    case R.id.root:
                        V5TraceEx.INSTANCE.clickEventList("ZuiSyncSettingActivity","Zmessage");
                        openActivity(SmsMainActivity.class);
                        break;
                    default:
                        break;
                }
            }
        });

        calllogSettingView = (SsSettingItemView) findViewById(R.id.calllog);
        calllogSettingView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isUserLogin())
                    return; //拦截
                switch (v.getId()) {
                    case R.id.root:
                        V5TraceEx.INSTANCE.clickEventList("ZuiSyncSettingActivity","ZCallLogs");
                        openActivity(CalllogMainActivity.class);
                        break;
                    default:
                        break;
                }
            }
        });

        desktopSettingView = (SsSettingItemView) findViewById(R.id.desktop);
        desktopSettingView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isUserLogin())
                    return; //拦截
                V5TraceEx.INSTANCE.clickEventList("ZuiSyncSettingActivity","Zlayout");
                // Checked again at click time because the bound data can change; if the intent is
                // null or the service is unbound, nothing opens, although the event has already
                // been recorded.
                Intent deskIntent = mSsSyncInfoData.deskIntent;
                if (deskIntent != null && mSsSyncInfoData.isDeskServiceBinded) {
                    openActivity(deskIntent);
                }
            }
        });

        transferSettingView = (SsSettingItemView) findViewById(R.id.transfer);
        // Unlike most entries, this one records no tracking event before opening its screen.
        transferSettingView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isUserLogin())
                    return; //拦截
                //跳转到旧机同步界面
                openActivity(V5TransCoverActivity.class);
            }
        });

        searchPhoneSettingView = (SsSettingItemView) findViewById(R.id.searchPhone);
        searchPhoneSettingView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isUserLogin())
                    return; //拦截
                // The intent names no class, so the system resolves it by its action and data URI;
                // no tracking event is recorded here.
                openActivity(buildSearchPhoneIntent());
            }
        });

        photoSettingView = (SsSettingItemView) findViewById(R.id.photo);
        photoSettingView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isUserLogin())
                    return; //拦截
                switch (v.getId()) {
                    case R.id.root:
                        V5TraceEx.INSTANCE.clickEventList("ZuiSyncSettingActivity","ZphotoAlbum");
                        openActivity(PhotoMainActivityV6.class);
                        break;
                    default:
                        break;
                }
            }
        });

        // bindOnMainThread hides this view on every bind, so this listener only runs if something
        // else makes the view visible again.
        systemSettingView = (SsSettingItemView) findViewById(R.id.setting);
        systemSettingView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isUserLogin())
                    return; //拦截
                switch (v.getId()) {
                    case R.id.root:
                        V5TraceEx.INSTANCE.clickEventList("ZuiSyncSettingActivity","ZsystemSet");
                        openActivity(LeBackupMainActivity.class);
                        break;
                    default:
                        break;
                }
            }
        });

        appSettingView = (SsSettingItemView) findViewById(R.id.app);
        appSettingView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isUserLogin())
                    return; //拦截
                switch (v.getId()) {
                    case R.id.root:
                        V5TraceEx.INSTANCE.clickEventList("ZuiSyncSettingActivity","Zapp");
                        openActivity(AppMainActivityV56.class);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Asks LsfWrapper for the login state and, when the user is logged out, shows a please-login
     * toast on the bound activity before returning false.
     */
    private boolean isUserLogin()
    {
        boolean isLogin = LsfWrapper.isUserLogin();
        if(!isLogin) {
            ToastUtil.showMessage(mSsSyncInfoData.activity,R.string.v52_please_login);
        }
        return isLogin;
    }
    
    /**
     * Builds an implicit intent from a fixed action string and a data URI carrying action=1, with
     * no target class.
     */
    private Intent buildSearchPhoneIntent() {
        Uri findPhoneUri = Uri.parse("antitheftsettings://antitheft.syteza.com?action=1");
        Intent antitheftSettings = new Intent("com.syteza.antitheft.settings.activity");
        antitheftSettings.setData(findPhoneUri);
        return antitheftSettings;
    }

    /**
     * Flips the status at index, shows the new value on the view and saves it under key through
     * SyncSwitcherManager. For example, a stored false at index 1 becomes true in the array, on
     * the view and in storage.
     */
    private void updateSelection(int index, SsSettingItemView mSwitchView, String key)
    {
        boolean[] isSelectionStatuses = mSsSyncInfoData.selectionStatuses;
        boolean selection = !isSelectionStatuses[index];
        isSelectionStatuses[index] = selection;
        mSwitchView.setChecked(selection);
        SyncSwitcherManager.saveBoolean(key, selection);
    }

    /**
     * Starts className explicitly from the bound activity; when there is no activity the call does
     * nothing.
     */
    private void openActivity(Class<?> className)
    {
        Activity activity = mSsSyncInfoData.activity;
        if (activity != null)
        {
            activity.startActivity(new Intent(activity, className));
        }
    }

    /**
     * Like the class overload, but starts a prepared intent and also skips a null intent.
     */
    private void openActivity(Intent intent)
    {
        Activity activity = mSsSyncInfoData.activity;
        if (activity != null && intent != null)
        {
            activity.startActivity(intent);
        }
    }
	
	/**
	 * Row layout; findViews expects every id it looks up to exist in it.
	 */
	@Override
    public int layoutResId()
    {
        return R.layout.ss_syncinfo_row;
    }
}
