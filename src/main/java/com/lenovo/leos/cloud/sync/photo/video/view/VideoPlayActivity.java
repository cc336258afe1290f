/*
 * Plays one video from an ImageInfo passed in the intent, using the GSY player with the Ijk engine
 * for a cloud playUrl or the system engine for a local dataPath, and reports start and end of
 * playback as trace events. When getIsMvp() is false, a Handler polls the play position every 500
 * ms. Once the position reaches STOP_POSITIONN, it pauses, logs the stop and opens a purchase
 * dialog. While that dialog is up, a 30-second task rechecks getIsMvp() and pauses again if it is
 * still false. The payment callbacks close the dialog and clear the shared isDiologShow flag,
 * which onResume consults before resuming.
 */
package com.lenovo.leos.cloud.sync.photo.video.view;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.util.CommonHelper;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBackImpl;
import com.lenovo.leos.cloud.sync.common.view.v54.SpaceWebViewDialogFragment;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.photo.video.recievier.NetBroadcastReceiver;
import com.lenovo.leos.cloud.v5track.V5TraceEx;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.player.SystemPlayerManager;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayActivity extends FragmentActivity implements PayFinishCallBackImpl{

    public final static String TAG = "VideoPlayActivity";

    /**
     * Size handed to the purchase dialog; the same pair is used in portrait and landscape.
     */
    private static final int DIOLOG_WIDTH = 320;
    private static final int DIOLOG_HEIGHT = 318;
    /**
     * First nonzero duration reported by the progress listener. With mCurrentPostition it forms
     * the "position/duration" progress string sent on every stop event.
     */
    private  int mDuration;
    private int mCurrentPostition;
    /**
     * Boxed flags shared by the Handler, player callbacks and lifecycle methods. isDiologShow and
     * clickStop keep onResume from restarting playback. isLocalVideo and isTranslate are fixed by
     * initData.
     */
    private Boolean isFullSrceen = false,isDiologShow = false,clickStop = false,isLocalVideo = false,isTranslate = false;

    /**
     * Play limit in milliseconds for the poll in case 0. It starts at 10000 but is static and is
     * overwritten by CommonHelper.getPlayTime() in every initData, so the last created activity's
     * value wins.
     */
    public static int STOP_POSITIONN = 10*1000;
    /**
     * Message code used by send(); it must stay equal to the case 0 label in the Handler, or
     * polling messages will go unhandled.
     */
    public static int StartRecord = 0;

    protected String mPlayUrl;
    protected String mTitle;
    protected ImageLoadTask imageLoadTask;
    protected OrientationUtils mOrientationUtils;
    protected ImageView mCover;
    protected Handler mHandler;
    protected ImageInfo mImageInfo;
    NetBroadcastReceiver netReceiver;
    protected SpaceWebViewDialogFragment buymvpFragment;

    public static NetBroadcastReceiver.NetChangeListener listener = (state)->{

    };
    protected LesyncGSYVideoPlayer mVideoPlayer;

    public VideoPlayActivity() {
        // Created in the constructor, so it binds to the looper of the thread that builds the
        // activity; every message below therefore runs on that thread, even when sent from
        // refreshVipStatus's worker thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Poll step: for example, a position of 9800 with a 10000 limit calls
                    // send(true) for another check 500 ms later, while 10300 pauses, logs result
                    // "3" with "10300/<duration>" and stops the poll.
                    case 0:
                        mCurrentPostition = mVideoPlayer.getCurrentPositionWhenPlaying();
                        if (mCurrentPostition >= STOP_POSITIONN) {
                            mVideoPlayer.onVideoPause();
                            // Result "3" marks the stop caused by reaching the play limit;
                            // costTime() measures from the latest refreshStart().
                            stopPlay("3", String.valueOf(mImageInfo._id), String.valueOf(costTime()), null, mCurrentPostition+"/"+ mDuration);
                            if (isFullSrceen) {
                                showBuyMvpDialog(DIOLOG_WIDTH, DIOLOG_HEIGHT);
                            } else {
                                showBuyMvpDialog(DIOLOG_WIDTH, DIOLOG_HEIGHT);
                            }
                            send(false);
                        } else {
                            send(true);
                        }
                        break;
                    // Posted 500 ms after a payment callback to let onResume resume playback
                    // again.
                    case 1:
                        isDiologShow = false;
                        break;
                    // 30-second recheck while the purchase dialog is open: once getIsMvp() turns
                    // true the loop ends; otherwise the video is paused again and the check
                    // repeats.
                    case 10:
                        if (getIsMvp()) {
                            sendPlayTask(false);
                        } else {
                            if (isDiologShow) {
                                LogUtil.d(TAG,"isDiologShow resume  and pause");
                                mVideoPlayer.onVideoPause();

                                sendPlayTask(true);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };

    }

    /**
     * Order matters: the intent must carry an ImageInfo under "imageinfo" before initData reads
     * it. initViews depends on isLocalVideo set by initData. initReceiver registers the receiver
     * that initData creates, and refreshVipStatus(true) may start the limit poll.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_details);
        mVideoPlayer = findViewById(R.id.video_player);
        mImageInfo = (ImageInfo) getIntent().getSerializableExtra("imageinfo");
        initData();
        initViews();
        initReceiver();
        refreshVipStatus(true);
        // Provisional start time; onPrepared and each resume reset it so costTime() covers only
        // the current play segment.
        startT=System.currentTimeMillis();
        V5TraceEx.INSTANCE.contentShowEvent("Video_detail", "CloudFile", StringUtils.getFileExtension(mTitle), null);
    }

    /**
     * Resets the base used by costTime() so each end event reports time since the latest start or
     * resume.
     */
    private void refreshStart() {
        startT=System.currentTimeMillis();
    }

    protected void initData() {
        // A non-null playUrl means a cloud video streamed from that URL. Otherwise, the local file
        // at dataPath is played and getIsMvp() returns true, so no play limit applies.
        if(null!=mImageInfo.playUrl){
            isLocalVideo = false;
            mPlayUrl = mImageInfo.playUrl;
            if (mImageInfo.duration > 0) {
                isTranslate = true;
            }
        }else{
            isLocalVideo = true;
            mPlayUrl = mImageInfo.dataPath;
        }
        netReceiver = new NetBroadcastReceiver();
        STOP_POSITIONN = CommonHelper.getPlayTime();
        mTitle = mImageInfo.title;
        mCover = new ImageView(this);
        imageLoadTask = TaskFactory.getCloudImageLoadTask(this);
        // Loads the thumbnail into mCover and attaches it as the player's cover only on success;
        // on failure the player keeps no cover image.
        imageLoadTask.loadThumbnail1080(mImageInfo, new ImageLoadTask.LoadCallBack() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                mCover.setImageBitmap(bitmap);
                mVideoPlayer.setThumbImageView(mCover);
                LogUtil.d("video",""+bitmap.getWidth()+"/"+bitmap.getHeight()+"/"+mVideoPlayer.getRotation());
            }

            @Override
            public void onFail(String message) {

            }
        }, mCover);

    }

    /**
     * True for any local video, otherwise whatever CommonHelper.isVip() returns; every false
     * result is what turns on the play limit and purchase dialog.
     */
    private  Boolean getIsMvp() {
        if (isLocalVideo) {
            return true;
        } else {
            return CommonHelper.isVip();
        }
    }

    /**
     * Configures the player and starts playback immediately. Player choice and options are set
     * through static GSY singletons, so they must be set before setUp().
     */
    protected void initViews() {
        setStatusBarFullTransparent();
        mVideoPlayer = findViewById(R.id.video_player);

        // PlayerFactory is global; selecting the engine here affects every GSY player created
        // afterward in the process.
        if (isLocalVideo) {
            PlayerFactory.setPlayManager(SystemPlayerManager.class);
        } else {
            PlayerFactory.setPlayManager(IjkPlayerManager.class);
        }
        // The show type ends up SCREEN_TYPE_DEFAULT on every path, whatever isLocalVideo or
        // isTranslate hold.
        if (isLocalVideo) {
            GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT);
        } else {
            if (isTranslate) {
                GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT);
            } else {
                GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT);
            }
        }
        setPlayerOption();
        // Pushes the player below the status bar, which setStatusBarFullTransparent lets content
        // draw under; onConfigurationChanged sets it to 0 in landscape.
        mVideoPlayer.setTopMargin(getStatusBarHeight(this));
        mVideoPlayer.setIsTouchWiget(true);
        mVideoPlayer.setRotateViewAuto(false);
        mVideoPlayer.isAutoFullWithSize();
        mVideoPlayer.setLockLand(false);
        mVideoPlayer.setShowFullAnimation(false);
        mVideoPlayer.setNeedLockFull(true);
        mVideoPlayer.setEnlargeImageRes(R.drawable.icon_vertical);
        mVideoPlayer.setShrinkImageRes(R.drawable.icon_portrait);

        //设置旋转
        mOrientationUtils = new OrientationUtils(this, mVideoPlayer);
        // Rotation stays off until onPrepared, so the screen cannot be turned before the video is
        // ready.
        mOrientationUtils.setEnable(false);
        mOrientationUtils.setRotateWithSystem(true);
        // The getIsMvp() value is passed into the player's setup together with the URL and title.
        mVideoPlayer.setUp(mPlayUrl,getIsMvp(),mTitle);
        mVideoPlayer.startPlayLogic();
        // The fullscreen button first rotates the screen to landscape, then opens the player's
        // fullscreen window.
        mVideoPlayer.getFullscreenButton().setOnClickListener((view)->{
            //直接横屏
            mOrientationUtils.resolveByClick();
            mVideoPlayer.startWindowFullscreen(this, true, true);
        });
        //设置返回按键功能
        mVideoPlayer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mVideoPlayer.setVideoAllCallBack(new GSYSampleCallBack() {
            @Override
            public void onStartPrepared(String url, Object... objects) {
                super.onStartPrepared(url, objects);
            }

            // On first prepare: enables rotation, restarts the cost timer and logs a start event
            // with the item id and size.
            @Override
            public void onPrepared(String url, Object... objects) {
                super.onPrepared(url, objects);
                //开始播放才能旋转和全屏
                mOrientationUtils.setEnable(true);

                refreshStart();
                startPlay(String.valueOf(mImageInfo._id), String.valueOf(mImageInfo.size), null);

            }
            @Override
            public void onClickStartIcon(String url, Object... objects) {
                super.onClickStartIcon(url, objects);
                clickStop= false;

            }
            // Result "2" marks a user-initiated stop; clickStop keeps onResume from restarting the
            // video.
            @Override
            public void onClickStop(String url, Object... objects) {
                super.onClickStop(url, objects);
                clickStop = true;
                stopPlay("2", String.valueOf(mImageInfo._id), String.valueOf(costTime()), null,mCurrentPostition+"/"+ mDuration);

            }
            @Override
            public void onClickStopFullscreen(String url, Object... objects) {
                super.onClickStopFullscreen(url, objects);
                clickStop= true;
                stopPlay("2", String.valueOf(mImageInfo._id), String.valueOf(costTime()), null,mCurrentPostition+"/"+ mDuration);

            }

            @Override
            public void onEnterFullscreen(String url, Object... objects) {
                super.onEnterFullscreen(url, objects);
                isFullSrceen = true;
            }

            @Override
            public void onQuitFullscreen(String url, Object... objects) {
                super.onQuitFullscreen(url, objects);
                if (mOrientationUtils != null) {
                    mOrientationUtils.backToProtVideo();
                }
            }

            // Resuming starts a new timed segment and, when the play limit applies, restarts the
            // 500 ms position poll.
            @Override
            public void onClickResume(String url, Object... objects) {
                super.onClickResume(url, objects);
                refreshStart();
                startPlay(String.valueOf(mImageInfo._id), String.valueOf(mImageInfo.size), null);
                if (!getIsMvp()) {
                    send(true);
                }
                clickStop= false;
            }
            @Override
            public void onClickResumeFullscreen(String url, Object... objects) {
                super.onClickResumeFullscreen(url, objects);
                refreshStart();
                startPlay(String.valueOf(mImageInfo._id), String.valueOf(mImageInfo.size), null);
                if (!getIsMvp()) {
                    send(true);
                }
                clickStop= false;
            }
            // Seeking may jump past the limit, so the poll is restarted to catch it within 500 ms.
            @Override
            public void onClickSeekbar(String url, Object... objects) {
                super.onClickSeekbar(url, objects);
                if (!getIsMvp()) {
                    send(true);
                }

            }
            @Override
            public void onClickSeekbarFullscreen(String url, Object... objects) {
                super.onClickSeekbarFullscreen(url, objects);
                if (!getIsMvp()) {
                    send(true);
                }
            }

            // Logs result "0", then shows a no-network toast if no connection is available,
            // otherwise a generic cannot-play toast.
            @Override
            public void onPlayError(String url, Object... objects) {
                super.onPlayError(url, objects);
                stopPlay("0", String.valueOf(mImageInfo._id), String.valueOf(costTime()), null,mCurrentPostition+"/"+ mDuration);
                if(!NetworksUtil.isNetworkAvailable(VideoPlayActivity.this)){
                    ToastUtil.showMessage(VideoPlayActivity.this, R.string.net_work_unconnected);
                }else{
                    ToastUtil.showVideoNoPlayMessage(VideoPlayActivity.this, getResources().getString(R.string.video_can_not_play_toast));
                }
            }
            // Result "1" marks playback that ran to the end.
            @Override
            public void onAutoComplete(String url, Object... objects) {
                super.onAutoComplete(url, objects);
                stopPlay("1", String.valueOf(mImageInfo._id), String.valueOf(costTime()), null,mCurrentPostition+"/"+ mDuration);
            }
        });

        // Keeps the latest position for stop events. Duration is taken only while still 0, so the
        // first nonzero value sticks.
        mVideoPlayer.setGSYVideoProgressListener(( progress,  secondaryProgress,  currentPosition,  duration) -> {
            this.mCurrentPostition =  currentPosition;
            if (this.mDuration ==0){
                this.mDuration = duration;
            }
        });
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoPlayer != null) {
            mVideoPlayer.onVideoPause();
        }
    }

    /**
     * Playback is resumed only when neither the purchase dialog nor a user stop is holding it
     * paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mVideoPlayer != null && !isDiologShow && !clickStop) {
            mVideoPlayer.onVideoResume();
        }
    }

    /**
     * Clears every pending poll and recheck message first so none runs after the player is
     * released, then unregisters the receiver registered in initReceiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        mVideoPlayer.getCurrentPlayer().release();
        if (mOrientationUtils != null) {
            mOrientationUtils.releaseListener();
        }
        if (netReceiver != null) {
            unregisterReceiver(netReceiver);
            netReceiver = null;
        }
    }

    /**
     * Schedules the next limit check in 500 ms, or cancels pending checks when false.
     */
    private void send(Boolean isSend) {
        if (isSend) {
            mHandler.sendEmptyMessageDelayed(StartRecord, 500);
        } else {
            mHandler.removeMessages(StartRecord);
        }
    }

    /**
     * Schedules the 30-second dialog recheck, or cancels it when false.
     */
    private void sendPlayTask(Boolean isSend) {
        if (isSend) {
            mHandler.sendEmptyMessageDelayed(10, 30000);
        } else {
            mHandler.removeMessages(10);
        }
    }
    /**
     * Cancelling payment returns to portrait, stops the recheck and closes the activity.
     */
    @Override
    public void onPayCancel() {
        mVideoPlayer.onVideoPause();
        if (mOrientationUtils != null) {
            mOrientationUtils.backToProtVideo();
        }
        sendPlayTask(false);
        finish();
        mHandler.sendEmptyMessageDelayed(1, 500);
    }
    /**
     * Status 0 is treated as success: playback resumes and the level is refreshed without
     * restarting the poll. Either way, the dialog closes, the recheck stops and isDiologShow is
     * cleared 500 ms later.
     */
    @Override
    public void onPayFinish(int status, String oderId, Object param) {
        if (0 == status) {
            ToastUtil.showMessage(this, R.string.tips_buy_vip_success, Toast.LENGTH_LONG);
            mVideoPlayer.onVideoResume();
            refreshVipStatus(false);
        } else {
            ToastUtil.showMessage(this, R.string.tips_buy_vip_failed, Toast.LENGTH_LONG);
        }
        buymvpFragment.dismiss();
        sendPlayTask(false);
        mHandler.sendEmptyMessageDelayed(1, 500);
    }

    /**
     * Opens the purchase page in a web dialog tagged by class name, then marks it shown and starts
     * the 30-second recheck that keeps the video paused.
     */
    private void showBuyMvpDialog(int width, int height) {
        buymvpFragment = new SpaceWebViewDialogFragment()
                .setUrl(Config.getSpaceCautionVideoUrl())
                .setSize(width,height)
                .setEventType(4)
                .setPageFrom("Video_detail");

        buymvpFragment.show(getSupportFragmentManager(), SpaceWebViewDialogFragment.class.getSimpleName());
        isDiologShow = true;
        sendPlayTask(true);
    }


    /**
     * Runs on a new thread. It stores the queried level under "preference_name_vip_level", then,
     * if asked and getIsMvp() is false, starts the limit poll through the Handler.
     */
    private void refreshVipStatus(Boolean needSend) {
        ThreadUtil.runOnNewThread(() -> {
            SettingTools.saveInt("preference_name_vip_level", UserSpaceUtil.queryUserVipLevel());
            if (needSend && !getIsMvp()) {
                send(true);
            }
        });
    }

    /**
     * Returns the system status_bar_height dimension in pixels, or 0 when the resource id lookup
     * fails.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Always rotates back to portrait first. The activity is left only when the current
     * configuration is not landscape, so a back press in landscape only rotates.
     */
    @Override
    public void onBackPressed() {
        if (mOrientationUtils != null) {
            mOrientationUtils.backToProtVideo();
        }
        if (!isFullScreenStautus()) {
            super.onBackPressed();
        }
    }

    /**
     * Treats any landscape configuration as fullscreen.
     */
    protected Boolean isFullScreenStautus() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Keeps isFullSrceen and the top margin in step with orientation: margin 0 in landscape,
     * status bar height in portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isFullSrceen = true;
            mVideoPlayer.setTopMargin(0);
        } else {
            isFullSrceen = false;
            mVideoPlayer.setTopMargin(getStatusBarHeight(this));
        }
    }

    /**
     * Logs a "Start_play" performance event carrying the cloud id, size and operator in fixed
     * argument slots.
     */
    private void startPlay(String cloudId, String size, String operator) {
        V5TraceEx.INSTANCE.performanceEventC("__VIDEOPLAY__",
                "Video_detail", "Start_play", null, null, null, null,
                cloudId,null, null, size, operator,
                null, null, null, null,
                null, null, null, null);
    }

    /**
     * Logs an "End_play" event; result codes at the call sites are "0" error, "1" completed, "2"
     * user stop and "3" limit reached, plus elapsed time and the position/duration string.
     */
    private void stopPlay(String result, String cloudId, String costTime, String operator,String play_silent_progress) {
        V5TraceEx.INSTANCE.performanceEventC("__VIDEOPLAY__",
                "Video_detail", "End_play",null, null, null, result,
                cloudId,null, costTime, null, operator,
                null, null, null, null,
                null, null, null, play_silent_progress);
    }
    /**
     * Start time of the current play segment in milliseconds.
     */
    long startT = 0;
    /**
     * Listens for ethernet, connectivity and Wi-Fi state broadcasts; the receiver is unregistered
     * in onDestroy.
     */
    private void initReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGED");
        intentFilter.addAction("android.net.ethernet.STATE_CHANGE");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(netReceiver, intentFilter);
    }

    /**
     * On API 21 and above, lays content out under a fully transparent status bar; on API 19 and 20
     * it falls back to the translucent status flag.
     */
    protected void setStatusBarFullTransparent() {
        if (Build.VERSION.SDK_INT >= 21) {//21表示5.0
            Window window = getWindow();
            //取消设置透明状态栏,使 ContentView 内容不再覆盖状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            //设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0x00000000);
        } else if (Build.VERSION.SDK_INT >= 19) {//19表示4.4
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Same approach for the navigation bar: transparent color on API 21 and above, translucent
     * flag on API 19 and 20.
     */
    protected void setNavigationbarTransparent() {
        if (Build.VERSION.SDK_INT >= 21) {//21表示5.0
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(0x00000000);
        } else if (Build.VERSION.SDK_INT >= 19) {//19表示4.4
            //虚拟键盘也透明
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }
    /**
     * Milliseconds since startT; for example, startT 1000 and a current time of 5000 give 4000.
     */
    private long costTime(){
        return System.currentTimeMillis()-startT;
    }
    /**
     * Sets "enable-accurate-seek" to 1 and "reconnect" to 5 on the GSYVideoManager singleton, so
     * the options apply to players set up after this call.
     */
    private void setPlayerOption(){
        VideoOptionModel videoOptionModel =
                new VideoOptionModel(4, "enable-accurate-seek", 1);
        VideoOptionModel videoOptionModel2 =
                new VideoOptionModel(4, "reconnect", 5);
        List<VideoOptionModel> optionModels = new ArrayList<>();
        optionModels.add(videoOptionModel);
        optionModels.add(videoOptionModel2);
        GSYVideoManager.instance().setOptionModelList(optionModels);
    }


}
