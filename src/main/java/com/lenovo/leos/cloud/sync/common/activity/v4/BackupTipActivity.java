/*
 * Shows a bottom panel listing data not yet backed up, in four sections (contacts, SMS, photos,
 * apps), and lets the user start every shown section's backup with one button. onCreate builds the
 * views, then on the panel's first layout each section loader fills its rows and reveals its
 * section; if none has content the activity finishes, and otherwise a delayed handler message
 * slides the panel up. Tapping a section's icon or flinging it to the right slides it out and
 * collapses it, and once all four sections are gone the panel slides down and the activity closes.
 * The shared isAnimed flag, the 500 ms OperationEnableTimer debounce and mClickBackup block input
 * while an animation runs or after backup has started.
 */
package com.lenovo.leos.cloud.sync.common.activity.v4;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.util.AppChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppLoader;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.NewMediaObject;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaTipLoader;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChoiceImageProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.activity.LocalNewAppActivity;
import com.lenovo.leos.cloud.sync.common.activity.TaskStatusListActivity;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.task.BackupTipTask;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.TextUtil;
import com.lenovo.leos.cloud.sync.common.view.ImageSyncLoadCallBack;
import com.lenovo.leos.cloud.sync.common.view.v4.BackupTipContent;
import com.lenovo.leos.cloud.sync.contact.activity.ContactPreviewActivity;
import com.lenovo.leos.cloud.sync.contact.manager.vo.PrepareOperationContact;
import com.lenovo.leos.cloud.sync.contact.service.ContactPrepareService;
import com.lenovo.leos.cloud.sync.photo.activity.NewPhotoListActivity;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.smsv2.activity.NewSmsListActivity;
import com.lenovo.leos.cloud.sync.smsv2.util.SmsLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 智能备份-备份提示框
 */
public class BackupTipActivity extends SyncReaperActivity implements View.OnClickListener,
        BackupTipContent.BackupTipContentListener {

    /**
     * Wrapper view for the contact section; its visibility (VISIBLE or GONE) decides whether the
     * section takes part in one-key backup and in the all-gone check of checkIfFinish.
     */
    private View mContactAnim;
    private View mSmsAnim;
    private View mPhotoAnim;
    private View mAppAnim;
    /**
     * Whole sliding panel; its measured height is the distance used by the pull-in and pull-out
     * translate animations.
     */
    private LinearLayout mPanelView;
    /**
     * Row container for contacts; addContentDetail returns false once it takes no more rows, and
     * the init loops stop adding there.
     */
    private BackupTipContent mContentContact;
    private BackupTipContent mContentSms;
    private BackupTipContent mContentPhoto;
    private BackupTipContent mContentApp;

    private LayoutInflater mInflater;

    /**
     * Milliseconds between onCreate and the pull-in animation, so the panel slides up only after
     * the first layout pass has had a chance to run.
     */
    private final int DELAY_PULL_IN = 200;
    /**
     * Duration in ms of the panel slide and of a section's slide-out; MSG_FINISH is delayed by the
     * same amount so finish happens as the slide ends.
     */
    private final int ANIM_DURATION = 330;
    /**
     * Duration in ms of the height collapse that follows a section's slide-out.
     */
    private final int ANIM_UNFOLK_DURATION = 200;

    /**
     * Handler message codes: MSG_PULL_IN starts the slide-up, MSG_FINISH ends the activity after
     * the slide-down.
     */
    private final int MSG_PULL_IN = 1;
    private final int MSG_FINISH = 2;

    private ArrayList<PrepareOperationContact> mContactAddList; // 需备份的通讯录列表
    private ArrayList<PrepareOperationContact> mContactUpdteList; // 需更新的通讯录列表
    /**
     * SMS selection handed to the SMS backup task; non-null only when initSms found new messages.
     */
    private SmsChooseResult mSmsChooseResult;
    /**
     * Photo and video data from MediaTipLoader; tipMediaList feeds the thumbnails and chooserList
     * is passed on to backup and to the photo list screen.
     */
    private NewMediaObject mNewMediaObject;
    /**
     * Apps found by LocalAppLoader; passed to AppChooserUtils before the app backup starts.
     */
    private ArrayList<AppInfo> mAppInfoList;

    private GestureDetector mGestureDetector;
    /**
     * Id of the section whose row was last touched; onDetailTouch sets it just before feeding the
     * gesture detector, so the fling and tap callbacks know which section they belong to.
     */
    private int mCurGestureViewId;
    /**
     * True while a panel or section animation runs; clicks, flings, taps and Back are ignored
     * until the collapse ends or MSG_FINISH arrives.
     */
    private boolean isAnimed;
    /**
     * Set once one-key backup is pressed and never cleared, so Back and outside taps cannot start
     * a second slide-out while the activity is finishing.
     */
    private boolean mClickBackup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_backup_tip_layout);
        initView();
        initData();
        // The pull-in is posted with a delay instead of run directly, because
        // mPanelView.getHeight() is 0 until the view has been laid out.
        mHandler.sendEmptyMessageDelayed(MSG_PULL_IN, DELAY_PULL_IN);
    }

    /**
     * 构建前期工作，获取App备份列表
     */
    private boolean initApp() {
        // Start time kept only to log how long the app scan takes.
        long st = System.currentTimeMillis();
        mAppInfoList = (ArrayList<AppInfo>) LocalAppLoader.getLocalNewApps();
        LogUtil.devDebug("feier", " build app " + (System.currentTimeMillis() - st));
        // A null or empty list hides the app section and returns false, which counts as "no
        // content" in initData.
        if (mAppInfoList != null && mAppInfoList.size() > 0) {
            View detailAddView;
            ImageView imgAdd;

            // One icon row per app; the loop stops early when the container is full, but the title
            // still shows the full list size.
            for (int i = 0; i < mAppInfoList.size(); i++) {
                detailAddView = mInflater.inflate(R.layout.v4_backup_tip_content_detail_img, null);
                imgAdd = (ImageView) detailAddView.findViewById(R.id.detail_img);
                LocalAppInfo localApp = (LocalAppInfo) mAppInfoList.get(i);
                // An app without an icon keeps the layout's default image instead of getting a
                // null drawable.
                if (localApp.getIcon(this) != null) {
                    imgAdd.setImageDrawable(localApp.getIcon(this));
                }
                if (!mContentApp.addContentDetail(detailAddView)) {
                    break;
                }
            }

            // Title gets the total number of new apps, not the number of rows that fit in the
            // container.
            mContentApp.setTitle(getString(R.string.backup_tip_app, (Integer) mAppInfoList.size()));
            mAppAnim.setVisibility(View.VISIBLE);
            return true;
        } else {
            LogUtil.devDebug("feier", " appbuild is null ");
        }
        mAppAnim.setVisibility(View.GONE);
        return false;
    }

    @Override
    protected void onDestroy() {
        // Clears the shared tip data cache when the activity goes away, whichever way it was
        // closed.
        BackupTipTask.getInstance().clearCache();
        LogUtil.devDebug("appTip", "onDestory");
        super.onDestroy();
    }

    /**
     * 从map中获取数据，构建状态列表
     */
    private boolean initContact() {
        // Merged list of added and modified contacts, used only to build the rows.
        ArrayList<PrepareOperationContact> list = new ArrayList<PrepareOperationContact>();

        ContactPrepareService service = ContactPrepareService.getInterfaces();
        // Any failure while reading the map, including a null map, is caught and leaves both lists
        // null, so the section is hidden rather than the activity crashing.
        try {
            Map<String, List<PrepareOperationContact>> map = null;
            long sttest = System.currentTimeMillis();
            map = service.getPrepareLocalMetadataNoCloud(BackupTipActivity.this);
            LogUtil.devDebug("feier", " build contact map " + (System.currentTimeMillis() - sttest));
            // "ptadd" holds contacts to add and "ptmodif" contacts to update; either key may be
            // absent, giving a null list that is skipped below.
            mContactAddList = (ArrayList<PrepareOperationContact>) map.get("ptadd");
            mContactUpdteList = (ArrayList<PrepareOperationContact>) map
                    .get("ptmodif");
        } catch (Exception e) {
            LogUtil.devDebug("feier", " contact build exception ");
            mContactAddList = null;
            mContactUpdteList = null;
        }
        // sum counts entries from both lists; with 3 added and 2 modified contacts sum is 5 and
        // five rows are tried.
        int sum = 0;

        if (mContactAddList != null) {
            list.addAll(mContactAddList);
            sum += mContactAddList.size();
        } else {
            LogUtil.devDebug("feier", " mContactAddList is null ");
        }
        if (mContactUpdteList != null) {
            list.addAll(mContactUpdteList);
            sum += mContactUpdteList.size();
        } else {
            LogUtil.devDebug("feier", " mContactUpdteList is null ");
        }
        if (sum > 0 && list.size() > 0) {
            View detailAddView;
            ImageView imgAdd;
            TextView textAdd;
            PrepareOperationContact contact;

            for (int i = 0; i < list.size(); i++) {
                detailAddView = mInflater.inflate(R.layout.v4_backup_tip_content_detail_text, null);
                imgAdd = (ImageView) detailAddView.findViewById(R.id.detail_icon);
                imgAdd.setImageResource(R.drawable.v4_backup_tip_contact_icon);
                textAdd = (TextView) detailAddView.findViewById(R.id.detail_text);
                contact = list.get(i);

                // Names with Chinese characters are cut to 4 characters and other names to 7, so
                // the shorter CJK text takes about the same width; for example a Latin name of 10
                // letters is shortened to its first 7.
                int cn_len = 4;
                if (!StringUtils.hasChinese(contact.getDisplayName())) {
                    cn_len = 7;
                }
                String content = TextUtil.getSubSequence(contact.getDisplayName(), cn_len, true);
                textAdd.setText(content);
                // Stops adding once the container reports it is full; the remaining contacts are
                // still backed up but not shown.
                if (!mContentContact.addContentDetail(detailAddView)) {
                    break;
                }
            }

            // Unlike the other sections, the contact title takes no count.
            mContentContact.setTitle(getString(R.string.backup_tip_contact));
            mContactAnim.setVisibility(View.VISIBLE);
            return true;
        } else {
            mContactAnim.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * 从本地获取短信未上传号码，构建短信提示列表
     */
    private boolean initSms() {
        long st = System.currentTimeMillis();
        // The address list supplies the row labels, while mSmsChooseResult is what the backup task
        // uses; both must be present for the section to appear.
        List<String> smsList = SmsLoader.getInstance().getNewLocalSmsAddress();
        mSmsChooseResult = SmsLoader.getInstance().getNewLocalSmsChooseResult();
        LogUtil.devDebug("feier", " build sms " + (System.currentTimeMillis() - st));
        if (smsList != null && smsList.size() > 0 && mSmsChooseResult != null) {
            View detailAddView;
            ImageView imgAdd;
            TextView textAdd;

            for (int i = 0; i < smsList.size(); i++) {
                detailAddView = mInflater.inflate(R.layout.v4_backup_tip_content_detail_text, null);
                imgAdd = (ImageView) detailAddView.findViewById(R.id.detail_icon);
                imgAdd.setImageResource(R.drawable.v4_backup_tip_sms_icon);
                textAdd = (TextView) detailAddView.findViewById(R.id.detail_text);
                String sms = smsList.get(i);
                String content;

                // A purely numeric sender, such as a phone number, keeps up to 11 characters so a
                // full 11-digit number fits; names get the same 4 or 7 cut as contacts.
                if (StringUtils.isNumeric(sms)) {
                    content = TextUtil.getSubSequence(sms, 11, true);
                } else {
                    int cn_len = 4;
                    if (!StringUtils.hasChinese(sms)) {
                        cn_len = 7;
                    }
                    content = TextUtil.getSubSequence(sms, cn_len, true);
                }
                textAdd.setText(content);
                if (!mContentSms.addContentDetail(detailAddView)) {
                    break;
                }
            }

            // The title counts every new message from the choose result, not the number of
            // distinct addresses shown as rows.
            mContentSms.setTitle(getString(R.string.backup_tip_sms, mSmsChooseResult.getAllSmsListSize()));
            mSmsAnim.setVisibility(View.VISIBLE);
            return true;
        } else {
            LogUtil.devDebug("feier", " smsbuild is null ");
        }
        mSmsAnim.setVisibility(View.GONE);
        return false;
    }

    /**
     * 获取照片数据，准备列表
     */
    private boolean initPhoto() {
        long st = System.currentTimeMillis();
        mNewMediaObject = MediaTipLoader.getInstance().getNewMediaObject();
        LogUtil.devDebug("feier", " build photo " + (System.currentTimeMillis() - st));
        // The section appears only if there is at least one media entry to show as a thumbnail.
        if (mNewMediaObject != null && mNewMediaObject.tipMediaList != null && mNewMediaObject.tipMediaList.size() > 0) {
            View detailAddView;
            ImageView imgAdd;

            // One shared loader task serves every thumbnail in this section.
            final ImageLoadTask task = TaskFactory.getLocalImageLoadTask(this);
            ImageInfo ii;

            for (int i = 0; i < mNewMediaObject.tipMediaList.size(); i++) {
                detailAddView = mInflater.inflate(R.layout.v4_backup_tip_content_detail_img, null);
                imgAdd = (ImageView) detailAddView.findViewById(R.id.detail_img);
                ii = mNewMediaObject.tipMediaList.get(i);
                // Video entries show the mask view over their thumbnail so they can be told apart
                // from photos.
                if (ii instanceof VideoImageInfo) {
                    detailAddView.findViewById(R.id.detail_mask).setVisibility(View.VISIBLE);
                }
                // The image view is tagged with the media id, which the callback is also given, so
                // a late result can be matched to the view it was meant for.
                imgAdd.setTag(Long.valueOf(ii._id));
                final ImageInfo imageInfo = ii;
                final ImageView icon = imgAdd;
                // reloadImage asks the same task for the same thumbnail again, passing this
                // callback so a retry reports back the same way.
                ImageSyncLoadCallBack callBack = new ImageSyncLoadCallBack(icon, Long.valueOf(ii._id), true, 0) {
                    @Override
                    protected void reloadImage() {
                        task.loadThumbnail(imageInfo, this, icon);
                    }
                };
                task.loadThumbnail(imageInfo, callBack, imgAdd);
                if (!mContentPhoto.addContentDetail(detailAddView)) {
                    break;
                }
            }

            // Title uses mediaCount from the loader, which can be larger than the number of
            // thumbnails added.
            mContentPhoto.setTitle(getString(R.string.backup_tip_photo, mNewMediaObject.mediaCount));
            mPhotoAnim.setVisibility(View.VISIBLE);
            return true;
        } else {
            LogUtil.devDebug("feier", " photobuild is null ");
        }
        mPhotoAnim.setVisibility(View.GONE);
        return false;
    }

    /**
     * The API 16 branch below calls removeOnGlobalLayoutListener, which needs the lint
     * suppression.
     */
    @SuppressLint("NewApi")
    private void initData() {
        /**
         * 这块需要等view绘制出来之后才能用，需要有view的高度
         */
        mPanelView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener is removed on the first callback so the four loaders run only once;
                // removeOnGlobalLayoutListener exists from API 16, older versions use the
                // deprecated name.
                if (ApplicationUtil.getSDKVersion() >= 16) {
                    mPanelView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mPanelView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // Using |= rather than || makes every init method run, so each section is filled
                // or hidden even after an earlier one returned true.
                boolean isReady = false;
                isReady |= initContact();// 通讯录信息
                isReady |= initSms();// 短信
                isReady |= initPhoto();// 照片
                isReady |= initApp();// 应用

                // If all four sections are empty there is nothing to show and the activity closes
                // without any panel animation.
                if (!isReady) {
                    finish();
                }
            }
        });
    }

    /**
     * @param view
     *            内容
     * @param listener
     *            回调
     * @param maxHeight
     *            设定高度
     * @param isShow
     *            内容是否显示
     * @param duration
     *            动画时间
     */
    private void animHideShowView(final View view, Animation.AnimationListener listener, final int maxHeight,
            final boolean isShow, int duration) {
        // maxHeight 0 means "use the view's current measured height"; example for a 300 px view
        // collapsing (isShow false): at interpolatedTime 0.5 the height is 300 - 150 = 150, and at
        // 1 the view is set GONE.
        final int height = maxHeight == 0 ? view.getMeasuredHeight() : maxHeight;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame sets the final visibility and clears isAnimed instead of setting
                // a height, which lets input through again after a section collapse.
                if (interpolatedTime == 1) {
                    isAnimed = false;
                    view.setVisibility(isShow ? View.VISIBLE : View.GONE);
                } else {
                    int height2 = isShow ? (int) (height * interpolatedTime) : height
                            - (int) (height * interpolatedTime);
                    // Changing layout params each frame and requesting layout makes the views
                    // below the section move up with it.
                    view.getLayoutParams().height = height2;
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the framework the animation changes the view's bounds.
                return true;
            }
        };
        // The listener is optional; excuteAnim uses it to run checkIfFinish after the collapse.
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    /**
     * Runs on the thread that creates the activity, so the delayed messages can touch views
     * directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PULL_IN:
                startPullInAnim();
                break;
            case MSG_FINISH:
                // isAnimed is reset before finish so nothing stays blocked if the activity is
                // still on screen for a moment.
                isAnimed = false;
                finish();
                break;
            default:
                break;
            }
        };
    };

    @Override
    public void onBackPressed() {
        // Back is ignored during an animation and after one-key backup was pressed; otherwise it
        // slides the panel out instead of closing at once.
        if (isAnimed || mClickBackup) {
            return;
        }
        startPullOutAnim();
    }

    private void initView() {
        // The detector receives events forwarded by onDetailTouch and reports flings and single
        // taps to MyGestureListener.
        mGestureDetector = new GestureDetector(this, new MyGestureListener());

        mInflater = LayoutInflater.from(this);
        mContactAnim = findViewById(R.id.backup_tip_contact_anim);
        mSmsAnim = findViewById(R.id.backup_tip_sms_anim);
        mPhotoAnim = findViewById(R.id.backup_tip_photo_anim);
        mAppAnim = findViewById(R.id.backup_tip_app_anim);
        mPanelView = (LinearLayout) findViewById(R.id.backup_tip_panel);

        // Each section reports icon clicks and row touches back to this activity through the
        // content listener.
        mContentContact = (BackupTipContent) findViewById(R.id.backup_tip_contact);
        mContentContact.setContentListener(this);
        mContentSms = (BackupTipContent) findViewById(R.id.backup_tip_sms);
        mContentSms.setContentListener(this);
        mContentPhoto = (BackupTipContent) findViewById(R.id.backup_tip_photo);
        mContentPhoto.setContentListener(this);
        mContentApp = (BackupTipContent) findViewById(R.id.backup_tip_app);
        mContentApp.setContentListener(this);
        // Tapping the dim area outside the panel dismisses it like Back does.
        findViewById(R.id.backup_tip_outside).setOnClickListener(this);

        initBottomBtn();
    }

    private void startPullInAnim() {
        // Starts one full panel height below its place and slides to 0; the panel is made visible
        // right after the animation starts so it does not flash in its final spot first.
        TranslateAnimation animation = new TranslateAnimation(0f, 0f, mPanelView.getHeight(), 0f);
        animation.setDuration(ANIM_DURATION);
        mPanelView.startAnimation(animation);
        mPanelView.setVisibility(View.VISIBLE);
    }

    private void startPullOutAnim() {
        // Reports a dismiss click with value 1, while one-key backup reports the same event with
        // 0.
        LcpConfigHub.init().getTrackService().trackClickEvent("V1_TIPSONEKEY_CLICK", 1);
        isAnimed = true;
        // Slides down by the panel's height; the panel is made invisible so it stays hidden once
        // the animation ends, before finish runs.
        TranslateAnimation animation = new TranslateAnimation(0f, 0f, 0f, mPanelView.getHeight());
        animation.setDuration(ANIM_DURATION);
        mPanelView.startAnimation(animation);
        mPanelView.setVisibility(View.INVISIBLE);
        // 动画结束之后finish activity
        mHandler.sendEmptyMessageDelayed(MSG_FINISH, ANIM_DURATION);
    }

    private void initBottomBtn() {
        // Only the right button is used; the left button and its divider are hidden.
        findViewById(R.id.bottom_left_btn).setVisibility(View.GONE);
        findViewById(R.id.middle_line).setVisibility(View.GONE);

        TextView rightBtn = (TextView) findViewById(R.id.bottom_right_btn);
        rightBtn.setText(R.string.backup_tip_onekey);
        rightBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ignores clicks during an animation and within 500 ms of a previous accepted click.
        if (!OperationEnableTimer.isEnable() || isAnimed) {
            return;
        }
        OperationEnableTimer.disableOperation(500);

        switch (v.getId()) {
        case R.id.backup_tip_outside:
            if (isAnimed || mClickBackup) {
                return;
            }
            startPullOutAnim();
            break;
        case R.id.bottom_right_btn:
            // The backup path below checks each section's visibility, so sections the user
            // dismissed (set GONE) are not backed up.
            LcpConfigHub.init().getTrackService().trackClickEvent("V1_TIPSONEKEY_CLICK", 0);
            mClickBackup = true;
            if (mSmsChooseResult != null && mSmsAnim.getVisibility() == View.VISIBLE) {// 短信
                LogUtil.i("tip: start sms ");
                // If task 1, the type this branch uses for SMS, is already running, only an event
                // with value 15 is sent and no second backup starts.
                if (TaskHoldersManager.isTaskRunning(1)) {
                    LcpConfigHub.init().getTrackService()
                            .trackClickEvent("V1_SMS_BACKUP_TIPSONEKEY_CLICK", 15);
                } else {
                    trackEvent("V1_SMS_BACKUP_TIPSONEKEY_CLICK");
                    // The earlier task of this type is cleared before a new backup of that type
                    // starts.
                    TaskHoldersManager.clearTask(1);
                    TaskHoldersManager.startBackup(1, null, 3, mSmsChooseResult,
                            TrackResolverUtil.buildResolver("V1_SMS_BACKUP_TIPSONEKEY_FINISH"));
                }
            }
            if (mAppInfoList != null && mAppAnim.getVisibility() == View.VISIBLE) {// 应用
                LogUtil.i("tip: start app " + mAppInfoList.size());
                if (TaskHoldersManager.isTaskRunning(3)) {
                    LcpConfigHub.init().getTrackService()
                            .trackClickEvent("V1_APP_BACKUP_TIPSONEKEY_CLICK",  15);
                } else {
                    trackEvent("V1_APP_BACKUP_TIPSONEKEY_CLICK");
                    TaskHoldersManager.clearTask(3);
                    // The chosen app list must be set before startBackup so the backup task finds
                    // it.
                    AppChooserUtils.setAppList(mAppInfoList);
                    TaskHoldersManager.startBackup(3, null, false,
                            TrackResolverUtil.buildResolver("V1_APP_BACKUP_TIPSONEKEY_FINISH"));
                }
            }
            if (mNewMediaObject != null && mNewMediaObject.chooserList != null
                    && mPhotoAnim.getVisibility() == View.VISIBLE) {// 照片
                LogUtil.i("tip: start photo ");
                if (TaskHoldersManager.isTaskRunning(4)) {
                    LcpConfigHub.init().getTrackService()
                            .trackClickEvent("V1_PHOTO_BACKUP_TIPSONEKEY_CLICK", 15);
                } else {
                    trackEvent("V1_PHOTO_BACKUP_TIPSONEKEY_CLICK");
                    TaskHoldersManager.clearTask(4);
                    // Photo choosers are set and the image provider starts loading before the
                    // photo backup begins.
                    ChooserUtils.setChoosers(mNewMediaObject.chooserList);
                    ChoiceImageProvider.getInstance(0, true).startLoad();
                    TaskHoldersManager.startBackup(4, null,
                            TrackResolverUtil.buildResolver("V1_PHOTO_BACKUP_TIPSONEKEY_FINISH"));
                }
            }
            // The contact branch checks only visibility; the data is not passed here.
            if (mContactAnim.getVisibility() == View.VISIBLE) {
                LogUtil.i("tip: start contact ");
                if (TaskHoldersManager.isTaskRunning(11)) {
                    LcpConfigHub.init().getTrackService()
                            .trackClickEvent("V1_CONTACT_BACKUP_TIPSONEKEY_CLICK", 15);
                } else {
                    trackEvent("V1_CONTACT_BACKUP_TIPSONEKEY_CLICK");
                    TaskHoldersManager.clearTask(11);
                    TaskHoldersManager.startBackup(11, null,
                            TrackResolverUtil.buildResolver("V1_CONTACT_BACKUP_TIPSONEKEY_FINISH"));
                }
            }
            // After starting the backups the task status list is shown, the four loader caches are
            // cleared so the next tip rebuilds its data, and this activity closes.
            final Intent intent = new Intent(BackupTipActivity.this, TaskStatusListActivity.class);
            BackupTipActivity.this.startActivity(intent);
            MediaTipLoader.getInstance().clearCache();
            SmsLoader.getInstance().clearCache();
            LocalAppLoader.clearLocalNewAppsCache();
            ContactPrepareService.getInterfaces().clearMapCache();
            finish();
            break;
        }
    }

    /**
     * Sends a click event with value 0 for the given key; an empty or null key sends nothing.
     */
    protected void trackEvent(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        LcpConfigHub.init().getTrackService().trackClickEvent(key, 0);
    }

    /**
     * Two-step dismissal: the content slides right by its own width in 330 ms, then its wrapper
     * collapses to GONE in 200 ms, and only then is checkIfFinish run, so the all-gone check sees
     * the new visibility.
     */
    private void excuteAnim(final View view, final View maskView) {
        // Set here and cleared by the collapse's final frame in animHideShowView, so input stays
        // blocked across both steps.
        isAnimed = true;
        TranslateAnimation animationLeft = new TranslateAnimation(0.0f, view.getWidth(), 0.0f, 00f);
        animationLeft.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The content is made invisible at the end of the slide so it does not jump back
                // while the wrapper collapses.
                view.setVisibility(View.INVISIBLE);
                animHideShowView(maskView, new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        checkIfFinish();
                    }
                }, 0, false, ANIM_UNFOLK_DURATION);
            }
        });
        animationLeft.setDuration(ANIM_DURATION);
        view.startAnimation(animationLeft);
    }

    /**
     * 删除视图动画
     * 
     * @param viewId
     * @param isFilng
     *            是否是手势删除
     */
    private void startAnim(int viewId, boolean isFilng) {
        // The cancel event is tracked even when the panel is already closing.
        trackCancelEvent(viewId, isFilng);
        // If all sections are already GONE, the panel slides out and no section animation starts.
        if (checkIfFinish()) {
            return;
        }
        switch (viewId) {
        case R.id.backup_tip_contact:
            // 通讯录
            excuteAnim(mContentContact, mContactAnim);
            break;
        case R.id.backup_tip_sms:
            // 短信
            excuteAnim(mContentSms, mSmsAnim);
            break;
        case R.id.backup_tip_photo:
            // 照片
            excuteAnim(mContentPhoto, mPhotoAnim);
            break;
        case R.id.backup_tip_app:
            // 应用
            excuteAnim(mContentApp, mAppAnim);
            break;
        default:
            break;
        }
    }

    /**
     * Tracks a section dismissal with value 3 for a fling and 2 for an icon tap; unknown ids send
     * nothing.
     */
    private void trackCancelEvent(int viewId, boolean isFilng) {
        switch (viewId) {
        case R.id.backup_tip_contact:
            // 通讯录
            LcpConfigHub.init().getTrackService().trackClickEvent("V1_CONTACT_BACKUP_TIPSONEKEY_CLICK", isFilng ? 3 : 2);
            break;
        case R.id.backup_tip_sms:
            // 短信
            LcpConfigHub.init().getTrackService().trackClickEvent("V1_SMS_BACKUP_TIPSONEKEY_CLICK", isFilng ? 3 : 2);
            break;
        case R.id.backup_tip_photo:
            // 照片
            LcpConfigHub.init().getTrackService().trackClickEvent("V1_PHOTO_BACKUP_TIPSONEKEY_CLICK", isFilng ? 3 : 2);
            break;
        case R.id.backup_tip_app:
            // 应用
            LcpConfigHub.init().getTrackService().trackClickEvent("V1_APP_BACKUP_TIPSONEKEY_CLICK", isFilng ? 3 : 2);
            break;
        default:
            break;
        }
    }

    @Override
    public void onIconClicked(View icon) {
        // Same 500 ms debounce as onClick, so repeated icon taps dismiss a section only once.
        if (!OperationEnableTimer.isEnable()) {
            return;
        }
        OperationEnableTimer.disableOperation(500);
        startAnim(icon.getId(), false);
    }

    /**
     * 四部分视图全部消失之后，关闭页面
     */
    private boolean checkIfFinish() {
        // View.VISIBLE is 0, INVISIBLE 4 and GONE 8, and each term is at most 8, so the sum
        // reaches 32 only when all four are GONE; for example three GONE and one VISIBLE give 24.
        int sum = mContactAnim.getVisibility() + mSmsAnim.getVisibility() + mPhotoAnim.getVisibility()
                + mAppAnim.getVisibility();
        if (sum == View.GONE * 4) {
            startPullOutAnim();
            return true;
        }
        return false;
    }

    @Override
    public boolean onDetailTouch(int viewId, MotionEvent event) {
        // The row's section id is stored before forwarding the event, because the detector
        // callbacks do not tell which view was touched.
        mCurGestureViewId = viewId;
        mGestureDetector.onTouchEvent(event);
        // Always consumes the touch so the detector sees the full gesture from down to up.
        return true;
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * A dismissing fling must move more than 100 px to the right and be faster than 200 px/s
         * horizontally.
         */
        final int FLING_MIN_DISTANCE = 100;
        final int FLING_MIN_VELOCITX = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!isAnimed) {
                // Only rightward movement counts; e2 minus e1 is negative for a left swipe, so
                // that never dismisses.
                if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITX) {
                    // 向右滑动
                    startAnim(mCurGestureViewId, true);
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Taps during an animation or within the debounce window do nothing beyond the default
            // handling.
            if (!OperationEnableTimer.isEnable() || isAnimed) {
                return super.onSingleTapUp(e);
            }
            OperationEnableTimer.disableOperation(500);
            int viewId = mCurGestureViewId;
            switch (viewId) {
            case R.id.backup_tip_contact:
                // 通讯录
                final Intent intent_preview = new Intent(BackupTipActivity.this, ContactPreviewActivity.class);
                // The contact preview is opened in local mode and told it was started from this
                // tip.
                intent_preview.putExtra("flag", "local");
                intent_preview.putExtra("is_backup_tip", true);
                startActivity(intent_preview);
                break;
            case R.id.backup_tip_sms:
                // 短信
                final Intent intent_sms = new Intent(BackupTipActivity.this, NewSmsListActivity.class);
                startActivity(intent_sms);
                break;
            case R.id.backup_tip_photo:
                // 照片
                final Intent intent = new Intent(BackupTipActivity.this, NewPhotoListActivity.class);
                // The photo list reads the choosers that are set here, so they are set before the
                // screen starts.
                if (mNewMediaObject != null && mNewMediaObject.chooserList != null) {
                    ChooserUtils.setChoosers(mNewMediaObject.chooserList);
                }
                startActivity(intent);
                break;
            case R.id.backup_tip_app:
                // 应用信息列表
                Intent intentApp = new Intent(BackupTipActivity.this, LocalNewAppActivity.class);
                // The app list is fetched from LocalAppLoader again and passed as an extra, rather
                // than using mAppInfoList.
                intentApp.putParcelableArrayListExtra("localNewApps",
                        (ArrayList) LocalAppLoader.getLocalNewApps());
                BackupTipActivity.this.startActivity(intentApp);
                break;
            default:
                break;
            }
            return super.onSingleTapUp(e);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish path, including Back, outside tap and empty data, closes with a fade
        // instead of the default transition.
        overridePendingTransition(R.anim.common_alpha_in, R.anim.common_alpha_out);
    }
}
