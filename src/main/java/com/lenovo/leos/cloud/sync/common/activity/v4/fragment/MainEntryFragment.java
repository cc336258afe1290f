/*
 * A home-screen fragment that shows six entry items and opens the matching activity when one is
 * tapped. Showing the icons runs as a chain of handler messages: showAllItemIcon stores the show
 * and animate flags, blocks clicks and starts the chain. Each step shows one item, 150 ms after
 * the one before. After a last 300 ms pause, clicks are allowed again and the host's view pager is
 * allowed to scroll. Hiding uses no chain, and all items are hidden at once. initView must run
 * after createBodyView, because it looks up the items in the inflated root view.
 */
package com.lenovo.leos.cloud.sync.common.activity.v4.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.activity.AppDataMainActivity;
import com.lenovo.leos.cloud.sync.appv2.activity.AppMainActivity;
import com.lenovo.leos.cloud.sync.calllog.activity.CalllogMainActivity;
import com.lenovo.leos.cloud.sync.common.activity.v4.MainActivityV4;
import com.lenovo.leos.cloud.sync.common.view.v4.SettingItemBase;
import com.lenovo.leos.cloud.sync.contact.activity.v4.ContactMainActivityV2;
import com.lenovo.leos.cloud.sync.photo.activity.PhotoMainActivity;
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsMainActivity;

public class MainEntryFragment extends BaseFragment implements View.OnClickListener {
    private View mRootView;
    private SettingItemBase mContactItem;
    private SettingItemBase mSmsItem;
    private SettingItemBase mAppItem;
    private SettingItemBase mAppDataItem;
    private SettingItemBase mPhotoItem;
    private SettingItemBase mCalllogItem;
    /**
     * Gap in milliseconds between two steps of the chain; the last step waits twice this long.
     */
    private static final int DELAY_ANIM = 150;
    /**
     * Cleared while a reveal chain runs; onClick ignores taps until step 7 sets it back.
     */
    private boolean mCanClick = true;
    // Reveals the item icons one after another, then re-enables clicks and paging
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Each step reads mIconShow and mIsAnimate when it runs, not when the chain started,
            // so a later showAllItemIcon call changes the steps still pending.
            case 1:
                setViewVisibility(mContactItem, mIconShow, mIsAnimate);
                sendEmptyMessageDelayed(2, DELAY_ANIM);
                break;
            case 2:
                setViewVisibility(mSmsItem, mIconShow, mIsAnimate);
                sendEmptyMessageDelayed(3, DELAY_ANIM);
                break;
            case 3:
                setViewVisibility(mPhotoItem, mIconShow, mIsAnimate);
                sendEmptyMessageDelayed(4, DELAY_ANIM);
                break;
            case 4:
                setViewVisibility(mCalllogItem, mIconShow, mIsAnimate);
                sendEmptyMessageDelayed(5, DELAY_ANIM);
                break;
            case 5:
                setViewVisibility(mAppItem, mIconShow, mIsAnimate);
                sendEmptyMessageDelayed(6, DELAY_ANIM);
                break;
            case 6:
                setViewVisibility(mAppDataItem, mIconShow, mIsAnimate);
                // The doubled wait makes the whole chain from message 1 to 7 take 5 × 150 + 300 =
                // 1050 ms.
                sendEmptyMessageDelayed(7, DELAY_ANIM * 2);
                break;
            case 7:
                mCanClick = true;
                // Paging is turned back on only when context is a MainActivityV4; with any other
                // host, only clicks are restored.
                if (context instanceof MainActivityV4) {
                    ((MainActivityV4)context).setViewPagerCanScroll(true);
                }
                break;
            }
        };
    };

    /**
     * The show and animate flags that showAllItemIcon stores for the handler steps to read.
     */
    private boolean mIconShow;
    private boolean mIsAnimate;

    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.v4_fragment_main_entry, container, false);
        return mRootView;
    }

    public void showAllItemIcon(boolean show, boolean isAnimate) {
        mIconShow = show;
        mIsAnimate = isAnimate;
        if (show) {
            mCanClick = false;
            // Any pending step of an earlier chain is dropped, so only the new chain runs.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessage(1);
        } else {
            // Hiding skips the handler and leaves mCanClick as it was.
            setViewVisibility(mContactItem, show, isAnimate);
            setViewVisibility(mSmsItem, show, isAnimate);
            setViewVisibility(mPhotoItem, show, isAnimate);
            setViewVisibility(mCalllogItem, show, isAnimate);
            setViewVisibility(mAppItem, show, isAnimate);
            setViewVisibility(mAppDataItem, show, isAnimate);
        }
    }

    /**
     * The null check covers calls made before initView has looked up the items.
     */
    private void setViewVisibility(SettingItemBase settingItem, boolean show, boolean isAnim) {
        if (null != settingItem) {
            settingItem.setIconVisible(show, isAnim);
        }
    }

    @Override
    protected void initView() {
        mContactItem = (SettingItemBase)mRootView.findViewById(R.id.main_setting_item_contact);
        mContactItem.setOnClickListener(this);
        mSmsItem = (SettingItemBase)mRootView.findViewById(R.id.main_setting_item_sms);
        mSmsItem.setOnClickListener(this);
        mPhotoItem = (SettingItemBase)mRootView.findViewById(R.id.main_setting_item_photo);
        mPhotoItem.setOnClickListener(this);
        mCalllogItem = (SettingItemBase)mRootView.findViewById(R.id.main_setting_item_calllog);
        mCalllogItem.setOnClickListener(this);
        mAppDataItem = (SettingItemBase)mRootView.findViewById(R.id.main_setting_item_app_data);
        mAppDataItem.setOnClickListener(this);
        mAppItem = (SettingItemBase)mRootView.findViewById(R.id.main_setting_item_app);
        mAppItem.setOnClickListener(this);
    }
    
    /**
     * Returns false from a showAllItemIcon(true) call until the chain reaches step 7.
     */
    public boolean canClick() {
        return mCanClick;
    }

    @Override
    public void onClick(View v) {
        // Taps made during the reveal are dropped, not queued.
        if (!mCanClick) {
            return;
        }
        Intent intent = null;
        switch (v.getId()) {
        case R.id.main_setting_item_contact:
            intent = new Intent(context, ContactMainActivityV2.class);
            break;
        case R.id.main_setting_item_sms:
            intent = new Intent(context, SmsMainActivity.class);
            break;
        case R.id.main_setting_item_photo:
            intent = new Intent(context, PhotoMainActivity.class);
            break;
        case R.id.main_setting_item_calllog:
            intent = new Intent(context, CalllogMainActivity.class);
            break;
        case R.id.main_setting_item_app:
            intent = new Intent(context, AppMainActivity.class);
            break;
        case R.id.main_setting_item_app_data:
            intent = new Intent(context, AppDataMainActivity.class);
            break;
        // Any other id leaves intent null, so no activity is started.
        default:
            break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

}
