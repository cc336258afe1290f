/*
 * Runs a draggable floating bubble, added straight to the WindowManager, that sums up the state of
 * all sync tasks. Public calls only post messages to mHandler, which does every add, remove and
 * view change on its Looper's thread. While the bubble is shown, a monitor thread posts a
 * visibility check every 500 ms. The check hides the bubble when another app, or the password
 * protection screen, is in front. A TaskHoldersManager listener passes task lists to
 * checkTaskStatus. That method picks the running, failed or success look, or closes the bubble,
 * and then sends a progress percentage.
 */
package com.lenovo.leos.cloud.sync.common.view.v3;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.TaskStatusListActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.settings.activity.PasswordProtectActivity;

import java.util.List;

public class SyncTaskWindow implements View.OnTouchListener {

    /**
     * Message codes handled by mHandler's switch.
     */
    private final int MSG_UPDATE_PROGRESS = 0;
    private final int MSG_SHOW_TASK_WINDOW = 1;
    private final int MSG_CLOSE_TASK_WINDOW = 2;
    private final int MSG_UPDATE_WINDOW_VISIBILITY = 3;
    private final int MSG_SET_WINDOW_VISIBILITY = 4;

    /**
     * STATE_INIT never comes out of checkTaskStatus, so after initUI resets to it, the first
     * computed state always gets applied.
     */
    private final int STATE_INIT = -1;
    private final int STATE_NORMAL = 1;
    private final int STATE_SUCCESS = 2;
    private final int STATE_FAILED = 3;
    private int mCurState = STATE_INIT;

    // 启动更新状态间隔
    private final long START_TIME = 500;
    // 停止更新状态间隔
    private final long STOP_TIME = Long.MAX_VALUE;

    private Context mContext = null;
    private WindowManager mWindowManager = null;
    private WindowManager.LayoutParams mWmLayoutParams = null;

    /**
     * mIsRun keeps the monitor loop going. mIsShow is true from initUI until close. mIsVisible is
     * the visibility the caller asked for through updateVisibility.
     */
    private boolean mIsRun;
    private boolean mIsShow;
    private boolean mIsVisible;

    private View mRootView;

    // 同步任务状态View
    private ImageView mSyncTaskState;
    // 同步提示信息
    private TextView mSyncTips;
    // 同步进度View
    private View mProgressView;
    // 异常信息
    private ImageView mSyncExceptionImg;

    private Thread mThread;
    /**
     * The monitor thread reads this before each sleep. updateDeskThreadStatus changes it and then
     * interrupts the thread so the new value takes effect at once.
     */
    private long waitTime = START_TIME;

    /**
     * mTouchX/mTouchY are the grab offset inside the bubble, and mScreenX/mScreenY are the latest
     * raw screen coordinates.
     */
    private float mTouchX, mTouchY, mScreenX, mScreenY;
    private int mLeft, mTop;

    /**
     * Built without an explicit Looper, so it uses the Looper of the thread that constructs this
     * object, and all window and view changes run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    if (mIsShow == false) {
                        return;
                    }
                    // Once the failed state has set its text, percentages no longer overwrite it.
                    // For example, arg1 45 becomes "45%" with the "%" at 0.7 size.
                    if (mSyncTips != null && mCurState != STATE_FAILED) {
                        String str = msg.arg1 + "%";
                        SpannableString ss = new SpannableString(str);
                        RelativeSizeSpan sizeSpan1 = new RelativeSizeSpan(0.7f);

                        // 调整百分数字号大小
                        ss.setSpan(sizeSpan1, ss.length() - 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mSyncTips.setText(ss);
                    }
                    break;
                case MSG_SHOW_TASK_WINDOW:// 显示任务状态窗口
                    // The guard stops a second show from adding the root view to the window twice.
                    if (mIsShow == false) {
                        initUI();
                    }
                    break;
                case MSG_CLOSE_TASK_WINDOW:// 关闭任务状态窗口

                    try {
                        // Clearing the view fields makes the next initUI inflate a fresh view and
                        // look up its children again.
                        if (mIsShow && mWindowManager != null && mRootView != null) {
                            mWindowManager.removeView(mRootView);
                            mRootView = null;
                            mSyncTaskState = null;
                            mSyncTips = null;
                            mSyncExceptionImg = null;
                            mProgressView = null;
                        }
                    } catch (Exception e) {
                    	LogUtil.e(e);
                    } finally {
                        // The finally block stops the monitor even when removeView throws. Setting
                        // mIsRun false and then interrupting through updateDeskThreadStatus wakes
                        // the sleeping thread so it leaves its loop. updateDeskThreadStatus has to
                        // run before mThread is cleared, or it would return without interrupting.
                        mIsShow = false;
                        mIsVisible = false;
                        mIsRun = false;
                        updateDeskThreadStatus(false);
                        TaskHoldersManager.unRegisterMasterListener();
                        mThread = null;
                    }
                    break;
                case MSG_UPDATE_WINDOW_VISIBILITY:
                    updateTaskWindowVisiblity();
                    break;
                case MSG_SET_WINDOW_VISIBILITY:
                    if (!mIsShow) {
                        return;
                    }
                    // An explicit visibility from updateVisibility wins here.
                    // updateTaskWindowVisiblity only acts while mIsVisible is true, so a requested
                    // GONE stays in place.
                    setViewVisibility(mRootView, mIsVisible ? View.VISIBLE : View.GONE);
                    break;
            }
        }
    };

    /**
     * Only prepares the window service and layout params. Nothing appears until show().
     */
    public SyncTaskWindow(Context context) {
        mContext = context;
        init();
    }

    private void init() {
        mIsRun = false;
        mIsShow = false;

        if (mWindowManager == null) {
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        }

        if (mWmLayoutParams == null) {
            mWmLayoutParams = new WindowManager.LayoutParams();

            // 设置参数
            mWmLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;

            mWmLayoutParams.format = PixelFormat.TRANSLUCENT;
            // Not focusable, so key input still goes to the windows underneath.
            mWmLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            mWmLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            mWmLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner. initUI
            // and showLocation depend on that.
            mWmLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            mWmLayoutParams.token = null;
            mWmLayoutParams.x = 0;
            mWmLayoutParams.y = 0;
        }
    }

    /**
     * 网盘照片备份、备份应用、备份短信......<br/>
     * 同步进度、同步成功、同步失败
     */
    private void updateSyncTipState(int state) {
        // Progress callbacks arrive often, and this early return stops the same state from being
        // reapplied each time.
        if (mCurState == state) {
            return;
        }
        mCurState = state;
        // The Runnable reads mCurState when it runs, not when it is posted, so if the state
        // changes twice first, only the latest one is drawn.
        ThreadUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // STATE_INIT has no case and leaves the views unchanged.
                switch (mCurState) {
                    case STATE_NORMAL:
                    	// 显示同步中的进度条效果
                    	setViewVisibility(mProgressView, View.VISIBLE);
                    	setViewVisibility(mSyncTips, View.VISIBLE);
                    	setViewVisibility(mSyncExceptionImg, View.INVISIBLE);
                    	setViewVisibility(mSyncTaskState, View.INVISIBLE);
                    	if (mSyncTips != null) {
                            mSyncTips.setTextColor(mContext.getResources().getColor(R.color.white));
                        }
                        break;
                    case STATE_SUCCESS:
                    	setViewVisibility(mProgressView, View.INVISIBLE);
                    	setViewVisibility(mSyncTips, View.VISIBLE);
                    	setViewVisibility(mSyncExceptionImg, View.INVISIBLE);
                    	setViewVisibility(mSyncTaskState, View.VISIBLE);
                    	
                    	// 显示同步成功
                        if (mSyncTaskState != null) {
                            mSyncTaskState.setImageResource(R.drawable.v4_sync_task_bubble_success);
                        }

                        if (mSyncTips != null) {
                            mSyncTips.setTextColor(mContext.getResources().getColor(R.color.white));
                        }
                        break;
                    case STATE_FAILED:
                    	// 显示同步失败
                    	setViewVisibility(mProgressView, View.INVISIBLE);
                    	// The failed look writes result_failed into the tips text in pale red.
                    	// MSG_UPDATE_PROGRESS skips this state, so that text stays.
                    	setViewVisibility(mSyncTips, View.VISIBLE);
                    	setViewVisibility(mSyncExceptionImg, View.INVISIBLE);
                    	setViewVisibility(mSyncTaskState, View.VISIBLE);
                    	
                        if (mSyncTaskState != null) {
                            mSyncTaskState.setImageResource(R.drawable.v4_sync_task_bubble_failed);
                        }

                        if (mSyncTips != null) {
                            mSyncTips.setTextColor(mContext.getResources().getColor(R.color.pale_red));
                            mSyncTips.setText(R.string.result_failed);
                        }
                        break;
                }
            }
        });
    }

    /**
     * 检查任务执行状态
     */
    private void checkTaskStatus(List<TaskStatusManager.TaskStatus> taskStatusArray) {
        // Having no tasks to track closes the bubble.
        if (taskStatusArray == null || taskStatusArray.size() == 0) {
            close();
            return;
        }

        // 2 为结束状态，0为等待状态，1为正在运行状态
        int curState = STATE_SUCCESS;
        int failedCount = 0;
        int pendingCount = 0;
        int runningCount = 0;
        int totalCount = taskStatusArray.size();
        for (int i = 0; i < totalCount; i++) {
            TaskStatusManager.TaskStatus taskStatus = taskStatusArray.get(i);
            // A finished task counts as failed unless its bundle's "result" passes isTaskOk.
            if (taskStatus.taskStatus == 2) {
                Bundle b = taskStatus.bundle;
                int ret = b.getInt("result");
                if (!isTaskOk(ret)) {
                    failedCount++;
                }
            } else if (taskStatus.taskStatus == 0) {
                pendingCount++;
            } else if (taskStatus.taskStatus == 1) {
                runningCount++;
            }
        }
        // The bubble closes only when every task is still pending.
        if (pendingCount == totalCount) {
            close();
            return;
        }

        // Running beats failed, and failed beats success. For example, [finished ok, finished
        // failed, pending] has no running task and one failure, so it gives STATE_FAILED.
        // [finished ok, pending] gives STATE_SUCCESS.
        if (runningCount != 0) {
            curState = STATE_NORMAL;
        } else if (failedCount != 0) {
            curState = STATE_FAILED;
        }
        updateSyncTipState(curState);
    }

    private void initUI() {
        // Resetting to STATE_INIT lets the first checkTaskStatus after a reopen redraw the state.
        mCurState = STATE_INIT;
        mIsShow = true;
        mIsVisible = true;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // A root view that still exists is reused, and its listeners are attached only when it is
        // first inflated.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.v4_sync_task_bubble_window, null);
            mRootView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    gotoTaskList();
                }
            });
            mRootView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so releasing afterwards does not
                    // also trigger the click that opens the task list.
                    return true;
                }
            });
            mRootView.setOnTouchListener(this);
        }

        if (mSyncTips == null) {
            mSyncTips = (TextView) mRootView.findViewById(R.id.sync_task_tips);
        }

        if (mProgressView == null) {
            mProgressView = mRootView.findViewById(R.id.sync_task_progress);
        }

        if (mSyncTaskState == null) {
            mSyncTaskState = (ImageView) mRootView.findViewById(R.id.sync_task_state);
        }

        if (mSyncExceptionImg == null) {
            mSyncExceptionImg = (ImageView) mRootView.findViewById(R.id.sync_task_exception);
        }

        // The thread is created first so that updateDeskThreadStatus(true) can set the 500 ms
        // interval and wake it. The first visibility check runs right away, before the view is
        // added.
        createMonitorThread();
        updateDeskThreadStatus(true);
        updateTaskWindowVisiblity();
        registListener();

        // 调整位置
        mWmLayoutParams.x = ApplicationUtil.screenWidth;//x轴
        // Setting x to the screen width pushes the bubble toward the right edge, 50 dp down from
        // the top.
        mWmLayoutParams.y = ApplicationUtil.dip2px(mContext, 50);//y轴
        mWindowManager.addView(mRootView, mWmLayoutParams);
    }

    private void updateDeskThreadStatus(boolean run) {
        // Without a monitor thread there is nothing to reschedule.
        if (mThread == null) {
            return;
        }

        // 重新启动线程
        if (true == run) {
            waitTime = START_TIME;
        } else {
            // "一直wait"表示要停止线程
            waitTime = STOP_TIME;
        }
        // Interrupting cuts the current sleep short. With STOP_TIME the next sleep is effectively
        // endless, so the thread only ends because close already cleared mIsRun.
        mThread.interrupt();
    }

    private void createMonitorThread() {
        // mIsRun is set before the thread starts so the loop's first check passes. An existing
        // thread is kept, not duplicated.
        mIsRun = true;
        if (mThread == null) {
            mThread = new Thread() {
                @Override
                public void run() {
                    while (mIsRun) {
                        updateTaskWindowVisibilityDelay();
                        try {
                            // An interrupt is swallowed, and the loop goes on to check mIsRun
                            // again with the current waitTime.
                            Thread.sleep(waitTime);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            };
            mThread.start();
        }
    }

    public void updateTaskWindowVisibilityDelay() {
        // Only posts a message, so the monitor thread can call it.
        mHandler.sendEmptyMessage(MSG_UPDATE_WINDOW_VISIBILITY);
    }

    /**
     * Views may be null after close, so null is ignored. The visibility is set only when it
     * actually changes.
     */
    private void setViewVisibility(View view,int visibility){
    	if(view==null){
    		return;
    	}
    	if(view.getVisibility()!=visibility){
    		view.setVisibility(visibility);
    	}
    }
    public void updateTaskWindowVisiblity() {
        // This acts only while the bubble is shown and the caller wants it visible.
        if (mIsShow && mIsVisible) {
            boolean isBackground = isBackground();
            setViewVisibility(mRootView, isBackground ? View.GONE : View.VISIBLE);
        }
    }

    public void setProgress(int progress) {
        // Whatever int the caller passes is shown as a percentage. onFinish passes its fail count
        // here.
        Message msg = mHandler.obtainMessage(MSG_UPDATE_PROGRESS);
        msg.arg1 = progress;
        mHandler.sendMessage(msg);
    }

    public static void initSyncTaskWindow(Context context) {
    }

    public static void setSyncTaskWindowVisible(Context context, boolean visible) {
    }

    /**
     * The flag is stored at once, and the view change is applied later on the handler's thread.
     */
    public void updateVisibility(boolean visible) {
        mIsVisible = visible;
        mHandler.sendEmptyMessage(MSG_SET_WINDOW_VISIBILITY);
    }

    public static void openSyncTaskWindow(Context context) {
    }

    public void show() {
        mHandler.sendEmptyMessage(MSG_SHOW_TASK_WINDOW);
    }

    public static void closeSyncTaskWindow(Context context) {
    }

    public void close() {
        mHandler.sendEmptyMessage(MSG_CLOSE_TASK_WINDOW);
    }

    /**
     * Each callback does nothing while the bubble is hidden. Otherwise it re-evaluates the overall
     * state first and then posts the number it received.
     */
    private TaskHoldersManager.MasterHolderListener mHolderListener = new TaskHoldersManager.MasterHolderListener() {

        @Override
        public void onStart(List<TaskStatusManager.TaskStatus> taskstatus) {
            if (mIsShow) {
                checkTaskStatus(taskstatus);
                setProgress(0);
            }
        }

        @Override
        public void onProgress(int newUnit, List<TaskStatusManager.TaskStatus> taskstatus) {
            if (mIsShow) {
                checkTaskStatus(taskstatus);
                setProgress(newUnit);
            }
        }

        @Override
        public void onFinish(int failCount, List<TaskStatusManager.TaskStatus> taskstatus) {
            if (mIsShow) {
                checkTaskStatus(taskstatus);
                setProgress(failCount);
            }
        }
    };

    /**
     * Called from initUI. close unregisters the master listener again.
     */
    public void registListener() {
        TaskHoldersManager.registerMasterListener(mHolderListener);
    }

    private void gotoTaskList() {
        Intent intent = new Intent(mContext, TaskStatusListActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity. The broadcast
        // afterwards carries the "action_finish_task" action.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        Intent it = new Intent("action_finish_task");
        mContext.sendBroadcast(it);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();

        // Raw coordinates are screen positions, unlike getX/getY, which are relative to the
        // bubble.
        mScreenX = event.getRawX();
        mScreenY = event.getRawY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mTouchX = event.getX();
                // The grab offset is stored with an extra 25 dp on the vertical part. For example,
                // at density 2, raw y 400 and local y 20 put the window top at 400 − (20 + 50) =
                // 330.
                mTouchY = event.getY() + ApplicationUtil.dip2px(mContext, 25);
                showLocation();
                break;

            case MotionEvent.ACTION_MOVE:
                showLocation();
                break;
        }

        // Returning false lets the click and long-click listeners still receive the gesture.
        return false;
    }

    /**
     * 根据触摸位置计算窗口坐标
     */
    private void showLocation() {
        // After close the root view is null, so there is no window to move.
        if (mRootView == null) {
            return;
        }
        // Subtracting the grab offset keeps the touched point under the finger. For example, raw x
        // 300 with local x 40 gives window x 260.
        mLeft = (int) (mScreenX - mTouchX);
        mTop = (int) (mScreenY - mTouchY);

        // 更新窗口位置参数
        mWmLayoutParams.x = mLeft;
        mWmLayoutParams.y = mTop;
        mWindowManager.updateViewLayout(mRootView, mWmLayoutParams);
    }

    /**
     * 判断是否是后台
     * 
     * @return
     */
    private boolean isBackground() {
        ActivityManager actManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTask = null;
        try {
            // getRunningTasks may throw. The exception is logged, and the code then treats the app
            // as in the foreground.
            runningTask = actManager.getRunningTasks(1);
        } catch (Exception e) {
            LogUtil.w(e);
        }
        if (runningTask != null && !runningTask.isEmpty()) {
            ActivityManager.RunningTaskInfo task = runningTask.get(0);
            ComponentName componentName = task.topActivity;
            String packageName = componentName.getPackageName();
            String ownPackageName = mContext.getPackageName();
            // Another package's activity on top counts as background, so the bubble is hidden.
            if (!packageName.equals(ownPackageName)) {
                return true;
            }

            String className = componentName.getClassName();
            // The password protection screen is treated as background so the bubble does not show
            // over it.
            if (PasswordProtectActivity.class.getName().equals(className)) {
                return true;
            }
        }

        // When there is no task info, the method returns false and the bubble stays visible.
        return false;
    }

    // 判断是否为正常任务
    private boolean isTaskOk(int ret) {
        // Only these three result codes count as success. Any other value, for example 1, is
        // counted as a failure by checkTaskStatus.
        return ret == 0 || ret == 110 || ret == 100;
    }
}
