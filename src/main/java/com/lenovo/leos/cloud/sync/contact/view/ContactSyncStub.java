/*
 * Drives the contact sync screen inflated from a ViewStub. It asks the shared ContactViewModel to
 * start a task, starts the matching merge, restore or backup task through TaskHoldersManager, and
 * then receives that task's callbacks as its ProgressListener. The progress callbacks post their
 * view changes to the main handler. While the task runs, a rotating image spins and recently
 * synced contact names drift from its corners toward its center while fading out. The host must
 * call setup before start, and must forward pause, resume and saved state so the task listener is
 * unregistered, re-registered or replayed and the view is rebuilt after recreation.
 */
package com.lenovo.leos.cloud.sync.contact.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.EventProperty;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ExecuteProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class ContactSyncStub implements ProgressListener {

    private static final String TAG = "ContactSyncStub";

    private static final boolean DEBUG = false;

    /**
     * Baseline values passed to start and saved in state: 1 runs a sync task under id 11, 2 a
     * restore and 3 a backup, both under id 15.
     */
    private static final int BASELINE_MERGE = 1;
    private static final int BASELINE_COVER_LOCAL = 2;
    private static final int BASELINE_COVER_CLOUD = 3;

    /**
     * Caps the number of names taken per addDisplayName call at 5. The view checks use ">
     * ANIMATING", so up to 6 name views can be animating at once.
     */
    private static int ANIMATING = 5;

    private View cycleView;
    private ViewGroup viewGroup;
    private TextView process;
    private ViewStub viewStub;
    private ImageView complication;
    private SyncStubDelegate delegate;
    private MockTestThread mockTestThread;

    private Context mContext;
    private ContactViewModel viewModel;
    private int baseLine = 0;
    /**
     * Names queued for display, each kept once. Re-adding a name moves it to the end, and the list
     * is replayed when all name views have finished or the animation restarts.
     */
    private Vector<String> showingName = new Vector<>();
    private Random mRandom = new Random(System.currentTimeMillis());
    /**
     * Name views whose fly-in animation is running. It is cleared on start and end so counting
     * starts again.
     */
    private Vector<View> animationView = new Vector<>();
    private State mState = State.IDLE;
    /**
     * Counter that cycles the start corner tag through 1, 2, 3, 4 for successive names.
     */
    private AtomicInteger atomicInteger = new AtomicInteger(0);
    /**
     * Counter that cycles animation durations through 7 to 11 seconds.
     */
    private int currentIndex = 0;
    /**
     * Time of the last name refresh, used to throttle name updates to at most one per second.
     */
    private long lastNotify = 0;
    /**
     * Highest percent shown so far, so the progress text only changes when the percent grows.
     */
    private long lastProgress = -1;
    private boolean syncSuccess = false;
    /**
     * Delay of the currently posted end, or -1 when none is pending. onResume uses it to post a
     * dropped end again.
     */
    private int endDelay = -1;

    /**
     * Callbacks into the hosting screen. They supply the lifecycle and view-model owners that
     * setup needs and receive the finish, quit and back-button events.
     */
    public interface SyncStubDelegate {
        LifecycleOwner getLifecycleOwner();
        ViewModelStoreOwner getViewModelStoreOwner();
        void onSyncFinish();
        boolean isFirstIn();
        void quitWithNoReason();
        void onLeftBtnClick();
        boolean needLeftBtn();
    }

    /**
     * Stores the context and the stub only. Views are inflated later, by start or
     * onRestoreSavedState.
     */
    public ContactSyncStub(Context context, ViewStub viewStub){
        this.mContext = context;
        this.viewStub = viewStub;
    }

    /**
     * Runs on the main handler after a delay. Resetting endDelay first stops onResume from posting
     * this end again once it has run.
     */
    private Runnable pendingEnd = new Runnable() {
        @Override
        public void run() {
            endDelay = -1;
            if (delegate != null) {
                delegate.onSyncFinish();
            }
        }
    };

    @Override
    public void onStart(final Bundle bundle) {
        // onStart may be called off the main thread, so the text change and the animation start
        // are posted.
        runOnUIThread(() -> {
            process.setText(mContext.getString(R.string.v52_contact_sync_process_start));
            startAnimation();
        });
    }

    @Override
    public void onProgress(long position, long total, Bundle subTaskBundle) {
        // Worked example: position 25 of total 50 gives 25 * 100 / 50 = 50, so the text reads 50%.
        // A percent at or below lastProgress is skipped, so the text never moves backwards.
        int percent = (int) (position * 100.0f / total);
        if (percent > lastProgress) {
            runOnUIThread(() -> process.setText(mContext.getString(R.string.v52_contact_sync_process, String.format(Locale.getDefault(), "%d%%", percent))));
            lastProgress = percent;
        }
        // Names are refreshed at most once every 1000 ms, whatever the progress rate. The name
        // list is read from the bundle inside the posted runnable.
        if (System.currentTimeMillis() - lastNotify > 1000) {
            lastNotify = System.currentTimeMillis();
            runOnUIThread(() -> {
                ArrayList<String> showingNames = subTaskBundle.getStringArrayList("CONTACT_NAME_LIST");
                if (showingNames != null) {
                    addDisplayName(showingNames.toArray());
                }
            });
        }
    }

    @Override
    public void onSubProgress(long position, long fileSize, Bundle subTaskBundle) {
    }

    @Override
    public void onFinish(Bundle bundle) {
        if (null != bundle) {
            // A result of 0 counts as success. Any other value, or a missing key read as 0, is
            // handled by the two branches here.
            if (0 == bundle.getInt("result")) {
                runOnUIThread(() -> {
                    if (mContext != null) {
                        int contactMergeCount = bundle.getInt("CONTACT_CLOUD_MERGE", 0);
                        int contactIgnoreCount = bundle.getInt("CONTACT_CLOUD_IGNORED", 0);
                        // Toasts only when cloud entries were merged or ignored. For example,
                        // merge 3 and ignored 0 picks the merged-only message with 3.
                        if (contactMergeCount > 0 || contactIgnoreCount > 0) {
                            if (contactIgnoreCount > 0 && contactMergeCount > 0) {
                                ToastUtil.showMessage(mContext, mContext.getString(R.string.v53_local_cover_cloud_warning_ignored_and_merged, contactMergeCount, contactIgnoreCount));
                            } else if (contactMergeCount > 0) {
                                ToastUtil.showMessage(mContext, mContext.getString(R.string.v53_local_cover_cloud_warning_merged, contactMergeCount));
                            } else {
                                ToastUtil.showMessage(mContext, mContext.getString(R.string.v53_local_cover_cloud_warning_ignored, contactIgnoreCount));
                            }
                        }
                    }

                    // The result view is set before the state becomes FINISH and the name views
                    // are removed. This keeps onResume from replaying the result a second time.
                    setFinishStateView(true);
                    finish();
                    endAnimation();
                });
            } else {
                runOnUIThread(() -> {
                    setFinishStateView(false);
                    finish();
                    endAnimation();
                });
            }
        }
        // The delegate is told to finish one second later, even when the bundle is null and no
        // result view was shown.
        pendingEnd(1000);
    }

    /**
     * Swaps the spinner for the success or failure icon and stores the outcome for onSaveState.
     */
    private void setFinishStateView(boolean success) {
        process.setText(success ? R.string.v52_contact_sync_success : R.string.v52_contact_sync_failed);
        complication.setVisibility(View.VISIBLE);
        complication.setImageResource(success ? R.drawable.complication : R.drawable.fail);
        cycleView.setVisibility(View.INVISIBLE);
        syncSuccess = success;
    }

    /**
     * Must run before start, because start uses viewModel. Exec-proxy results are delivered
     * through LiveData to onProxyResult while the delegate's lifecycle owner is active.
     */
    public void setup(SyncStubDelegate delegate) {
        this.delegate = delegate;
        this.viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get()
                , delegate.getViewModelStoreOwner()
                , JvmClassMappingKt.getKotlinClass(ContactViewModel.class)
                , null, null);
        this.viewModel.getExecProxy().observe(delegate.getLifecycleOwner(), exec -> onProxyResult(exec));
    }

    /**
     * Inflates the stub once and binds the views. It returns false when the stub has no parent,
     * which means it was already inflated, and then start does nothing. The baseline argument is
     * not read here.
     */
    private boolean initView(int baseLress) {
        if (null == viewStub) {
            throw new RuntimeException("ContactSyncStub viewStub cannot be null");
        }

        // the stub has already been inflated or detached
        if (viewStub.getParent() == null ) {
            return false;
        }
        View view = viewStub.inflate();

        View actionBar = view.findViewById(R.id.action_bar);
        actionBar.setVisibility(View.VISIBLE);
        // On devices where is_pad is false the action bar is hidden. Its back icon is shown only
        // when the delegate asks for a left button.
        if(!mContext.getResources().getBoolean(R.bool.is_pad)){
            actionBar.setVisibility(View.GONE);
        }
        actionBar.findViewById(R.id.skip_button).setVisibility(View.GONE);
        TextView title = actionBar.findViewById(R.id.center_title);
        title.setText(R.string.sync_contact);
        View homeIcon = actionBar.findViewById(R.id.home_icon);
        homeIcon.setOnClickListener((v) -> onBackPressed());
        homeIcon.setVisibility(delegate != null && delegate.needLeftBtn()? View.VISIBLE: View.GONE);

        cycleView = view.findViewById(R.id.center_image);
        process = view.findViewById(R.id.sync_process_text);
        viewGroup = view.findViewById(R.id.base_line_sync_content);
        complication = view.findViewById(R.id.sync_complication);
        complication.setVisibility(View.GONE);

        // Every view used later by the animation and result code must exist in the layout,
        // otherwise construction fails here.
        if(cycleView ==null||process==null||viewGroup==null||complication==null){
            throw new RuntimeException("is there (R.id.center_image) for imageView or (R.id.sync_process_text) for textView or (R.id.base_line_sync_content) for viewGroupor (R.id.sync_complication) for imageView");
        }
        // On non-pad layouts the rotating image is resized on its first layout pass and the
        // listener removes itself afterwards. Example: a 1080x1500 parent in portrait gives min
        // 1080 * 0.8 = 864 px for both width and height.
        if(!mContext.getResources().getBoolean(R.bool.is_pad)){
            // size the rotating image once, relative to its parent
            cycleView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if(cycleView.getParent() != null && cycleView.getParent() instanceof View){
                        int width = ((View)cycleView.getParent()).getMeasuredWidth();
                        int height = ((View)cycleView.getParent()).getMeasuredHeight();
                        int parentSize = Math.min(height, width);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cycleView.getLayoutParams();
                        int orientation = mContext.getResources().getConfiguration().orientation;
                        float ratio = orientation == Configuration.ORIENTATION_PORTRAIT ? 0.8f : 0.4f;
                        if (params != null) {
                            params.width = params.height = (int) (parentSize * ratio);
                            cycleView.setLayoutParams(params);
                        }
                    }
                    cycleView.removeOnLayoutChangeListener(this);
                }
            });
        }
        return true;
    }

    /**
     * Handles the view model's answer to the StartTask request. A nonzero result stops the screen
     * and shows the failed state. A zero result must carry an Integer extra, which is used as the
     * baseline for startTask.
     */
    private void onProxyResult(ContactViewModel.ProxyExec transfer) {
        try {
            if (null != transfer
                    && "StartTask".equals(transfer.getAction())){
                if (transfer.getResult() != 0) {
                    // Result 4 means the cloud space is full. On a first visit this shows a toast
                    // and ends after one second, otherwise a full-space tip is shown, which needs
                    // the context to be a DialogHelper.
                    if (transfer.getResult() == 4) {
                        if (delegate != null && delegate.isFirstIn()) {
                            ToastUtil.showMessage(mContext, R.string.photo_backup_no_space);
                            pendingEnd(1000);
                        } else {
                            ExecuteProxy.INSTANCE.showSpaceFullTip(mContext, (DialogHelper) mContext, 140L, "FullSpace");
                        }
                    } else {
                        ToastUtil.showMessage(mContext, R.string.v53_network_error_when_sync);
                    }
                    finish();
                    endAnimation();
                    setFinishStateView(false);
                    return;
                }
                Object obj = transfer.getExtra();
                if (!(obj instanceof Integer)) {
                    throw new IllegalArgumentException("executeProxy must with extra");
                }
                startTask((Integer) obj);
            }
        } finally {
            LiveDataKt.clear(viewModel.getExecProxy(), delegate.getLifecycleOwner());
            ContactSyncStub me = this;
            viewModel.getExecProxy().observe(delegate.getLifecycleOwner(), exec -> me.onProxyResult(exec));
        }
    }

    /**
     * The negative button ends the screen after 10 ms. The positive button opens the space
     * purchase page with from=5 and quits through the delegate. The dialog is dismissed in every
     * case.
     */
    private void onFullDialogClick(DialogFragment fragment, int which) {
        if (delegate != null && which == DialogInterface.BUTTON_NEGATIVE) {
            pendingEnd(10);
        } else if (delegate != null && which == DialogInterface.BUTTON_POSITIVE) {
            IntentUtil.onClickGoTarget(mContext, Config.getSpaceBuyUrl() + "?from=5");
            delegate.quitWithNoReason();
        }
        fragment.dismiss();
    }

    /**
     * Returns false without requesting anything when the views were already inflated. Otherwise it
     * requests StartTask with the baseline, plus a 4 for cover-local (restore) and 0 for the other
     * baselines. The task itself starts later, in onProxyResult.
     */
    public boolean start(int baseline) {
        if (!initView(baseline)) {
            return false;
        }

        viewModel.executeProxy("StartTask", baseline, baseline == BASELINE_COVER_LOCAL ? 4 : 0);

        process.setText(mContext.getString(R.string.v52_contact_sync_process_start));

        return true;
    }

    private void mockTask() {
        mockTestThread = new MockTestThread(this);
        mockTestThread.start();
    }

    /**
     * Records the baseline that onPause, onResume, cancel and onSaveState use to pick the task id.
     * A baseline other than 1, 2 or 3 starts nothing.
     */
    private void startTask(int baseline) {
        this.baseLine = baseline;
        SettingTools.saveInt("CONTACT_SYNC_TASK_TYPE", 1);
        switch (baseLine) {
            case BASELINE_MERGE:
                TaskHoldersManager.startSync(11, this, new EventProperty("EsbaseLine", baseLine));
                break;
            case BASELINE_COVER_LOCAL:
                TaskHoldersManager.startRestore(15, this, new EventProperty("EsbaseLine", baseLine));
                break;
            case BASELINE_COVER_CLOUD:
                TaskHoldersManager.startBackup(15, this, new EventProperty("EsbaseLine", baseLine));
                break;
        }
    }

    public void onPause() {
        // The pending end is dropped so the delegate is not told to finish while paused. onResume
        // replays the result if the task ended meanwhile, or posts the dropped end again.
        HandlerHelper.getMainHandler().removeCallbacks(pendingEnd);
        if (mState == State.RUNNING) {
            endAnimation();
            mState = State.PAUSE;
        }
        if (BASELINE_MERGE == baseLine) {
            TaskHoldersManager.unRegisterListener(11);
        } else if (BASELINE_COVER_CLOUD == baseLine || BASELINE_COVER_LOCAL == baseLine) {
            TaskHoldersManager.unRegisterListener(15);
        }
    }

    public void onResume() {
        // Posts again the end that onPause dropped, if an end was pending when the screen paused.
        if (endDelay >= 0 && mState == State.FINISH) {
            HandlerHelper.getMainHandler().removeCallbacks(pendingEnd);
            runOnUIThread(pendingEnd, endDelay);
        }
        if (BASELINE_MERGE == baseLine) {
            // If the task ended while paused and no result was shown yet, its stored bundle is
            // replayed through onFinish. If it is still running, this stub registers again for its
            // callbacks.
            if (!TaskHoldersManager.isTaskRunning(11)) {
                TaskStatusManager.TaskStatus taskStatus = TaskHoldersManager.getState(11);
                if (taskStatus != null && mState!= State.FINISH) {
                    onFinish(taskStatus.bundle);
                }
            } else {
                TaskHoldersManager.registerListener(11, this);
            }
        } else if (BASELINE_COVER_CLOUD == baseLine || BASELINE_COVER_LOCAL == baseLine) {
            if (!TaskHoldersManager.isTaskRunning(15)) {
                TaskStatusManager.TaskStatus taskStatus = TaskHoldersManager.getState(15);
                if (taskStatus != null && mState!= State.FINISH) {
                    onFinish(taskStatus.bundle);
                }
            } else {
                TaskHoldersManager.registerListener(15, this);
            }
        }
        // startAnimation switches PAUSE back to RUNNING and re-queues the saved names.
        if (mState == State.PAUSE) {
            startAnimation();
        }
    }

    /**
     * Cancels the task for the current baseline. The cancel text is posted, so it lands after any
     * view update already queued.
     */
    public void cancel() {
        if (BASELINE_MERGE == baseLine) {
            TaskHoldersManager.cancelTask(11);
        } else if (BASELINE_COVER_CLOUD == baseLine || BASELINE_COVER_LOCAL == baseLine) {
            TaskHoldersManager.cancelTask(15);
        }
        runOnUIThread(() -> process.setText(R.string.v52_contact_sync_cancel), 0);
    }

    /**
     * The optional delay defaults to 0. The runnable is always posted, so it runs later even when
     * the caller is already on the main thread.
     */
    private void runOnUIThread(Runnable runnable, int... delay) {
        int d = (null == delay || delay.length <= 0)? 0: delay[0];
        HandlerHelper.getMainHandler().postDelayed(runnable, d);
    }

    /**
     * Stops the feeding thread if there is one and remembers the delay so onResume can post the
     * end again.
     */
    private void pendingEnd(int delay) {
        if (mockTestThread != null) {
            mockTestThread.destroyT();
        }
        endDelay = delay;
        runOnUIThread(pendingEnd, delay);
    }

    /**
     * Needs initView to have run first. A FINISH state is kept so a restored finished screen is
     * not marked running again. Queued names are taken out and re-added so they start fresh
     * animations.
     */
    private void startAnimation() {
        if (cycleView == null) {
            throw new RuntimeException("must execute start before startAnimation");
        }
        if (mState != State.FINISH) {
            mState = State.RUNNING;
        }
        cycleView.setVisibility(View.VISIBLE);
        complication.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.repeat_rotation);
        cycleView.startAnimation(animation);
        Object[] renames = showingName.toArray();
        showingName.clear();
        animationView.clear();
        addDisplayName(renames);
    }

    private void addDisplayName(Object[] showingNames) {
        if (showingNames != null && showingNames.length > 0) {
            // Takes at most the first ANIMATING names. Removing and re-adding each one keeps the
            // queue free of duplicates, and the tag gives each name the next corner in turn.
            for (int i = 0; i < showingNames.length && i < ANIMATING; i++) {
                Object showingName1 = showingNames[i];
                if (showingName1 instanceof String) {
                    showingName.remove(showingName1);
                    showingName.add((String) showingName1);
                    addAnimName(obtainView((String) showingName1), atomicInteger.getAndIncrement() % 4 + 1);
                }
            }
        }
    }

    private void finish() {
        mState = State.FINISH;
    }


    /**
     * True while RUNNING or PAUSE. IDLE and FINISH both count as not running.
     */
    public boolean isRunning(){
        return mState!=State.FINISH&&mState!=State.IDLE;
    }

    private void endAnimation() {
        if (cycleView == null || viewGroup == null) {
            throw new RuntimeException("must execute start before endAnimation");
        }
        cycleView.clearAnimation();
        // Keeps the first three children of the content group and removes every view added after
        // them, which includes the name views appended by addAnimName.
        if (viewGroup.getChildCount() > 3) {
            viewGroup.removeViews(3, viewGroup.getChildCount() - 3);
        }
        animationView.clear();
    }

    private TextView obtainView(String name) {
        // Returns null when more than ANIMATING views are animating, and addAnimName then skips
        // the name.
        if (animationView.size() > ANIMATING) {
            return null;
        }
        TextView nameView = new TextView(mContext);
        nameView.setTextColor(mContext.getResources().getColor(R.color.new_style_color));
        nameView.setTextSize(18);
        nameView.animate().cancel();
        nameView.setText(name);
        return nameView;
    }

    /**
     * Called when a name's animation ends. Once the last view is gone and the state is still
     * RUNNING, the queued names are replayed so names keep flowing.
     */
    private void recycleView(View rename) {
        animationView.remove(rename);
        if (rename != null && rename.getParent() != null && rename.getParent() instanceof ViewGroup) {
            ((ViewGroup) rename.getParent()).removeView(rename);
        }

        if (mState == State.RUNNING && animationView.isEmpty()) {
            addDisplayName(showingName.toArray());
        }
    }

    private void addAnimName(final View view, int tag) {

        // Existing layout params are stripped of their old alignment rules so a reused view can
        // take a new corner. Before API 17, where removeRule is missing, new params are made
        // instead.
        if (animationView.size() > ANIMATING || view == null) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.removeRule(RelativeLayout.ALIGN_TOP);
                layoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM);
                layoutParams.removeRule(RelativeLayout.ALIGN_LEFT);
                layoutParams.removeRule(RelativeLayout.ALIGN_RIGHT);
            } else {
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
        }
        final AnimatorSet set = new AnimatorSet();

        // Margins are random within half of the image's measured size, so each name starts inside
        // one quadrant of the image.
        int rotWidh = cycleView.getMeasuredWidth() / 2;
        int rockHeight = cycleView.getMeasuredHeight() / 2;
        int sourceCenterX = cycleView.getRight() - cycleView.getWidth() / 2;
        int sourceCenterY = cycleView.getBottom() - cycleView.getHeight() / 2;
        // tag picks the corner of the center image the name starts from
        if (tag == 1 || tag == 4) {
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.center_image);
            layoutParams.topMargin = (int) (mRandom.nextFloat() * rockHeight);
            if (tag == 4) {
                layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.center_image);
                layoutParams.leftMargin = (int) (mRandom.nextFloat() * rotWidh);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.center_image);
                layoutParams.rightMargin = (int) (mRandom.nextFloat() * rotWidh);
            }
        } else if (tag == 2 || tag == 3) {
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.center_image);
            if (tag == 3) {
                layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.center_image);
                layoutParams.leftMargin = (int) (mRandom.nextFloat() * rotWidh);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.center_image);
                layoutParams.rightMargin = (int) (mRandom.nextFloat() * rotWidh);
            }
            layoutParams.bottomMargin = (int) (mRandom.nextFloat() * rockHeight);
        }

        // Despite the names, targetTop holds the start x and targetBottom the start y of the name,
        // taken from the image edges and the chosen margins.
        int targetTop = 0;
        int targetBottom = 0;
        switch (tag) {
            case 2:
                targetBottom = cycleView.getBottom() - layoutParams.bottomMargin;
                targetTop = cycleView.getRight() - layoutParams.rightMargin;
                break;
            case 3:
                targetBottom = cycleView.getBottom() - layoutParams.bottomMargin;
                targetTop = cycleView.getLeft() + layoutParams.leftMargin;
                break;
            case 4:
                targetTop = cycleView.getLeft() + layoutParams.leftMargin;
                targetBottom = cycleView.getTop() + layoutParams.topMargin;
                break;
            case 1:
                targetTop = cycleView.getRight() - layoutParams.rightMargin;
                targetBottom = cycleView.getTop() + layoutParams.topMargin;
                break;
        }

        // d is the distance from the image center to its top-left corner, and dis is the distance
        // from the name's start to the center. Example: a 200x200 image at 0,0 gives d = 141. Tag
        // 1 with margins of 50 starts at 150,50, so dis = 70.7 and the alpha is about 0.5. Names
        // farther out start more opaque.
        int d = (int) Math.sqrt(Math.pow(cycleView.getTop() - sourceCenterY, 2) + Math.pow(cycleView.getLeft() - sourceCenterX, 2));
        float dis = (float) Math.sqrt(Math.pow(targetTop - sourceCenterX, 2) + Math.pow(targetBottom - sourceCenterY, 2));
        view.setAlpha(dis / d);
        view.setTranslationY(0);
        view.setTranslationX(0);
        if (view.getParent() == null) {
            viewGroup.addView(view, layoutParams);
        } else {
            view.setLayoutParams(layoutParams);
        }
        // Each name fades to nearly transparent while moving from its start point to the image
        // center. The three animators run together.
        ObjectAnimator lna = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0.01f);
        ObjectAnimator lnt = ObjectAnimator.ofFloat(view, "translationX", 0, sourceCenterX - targetTop);
        ObjectAnimator lny = ObjectAnimator.ofFloat(view, "translationY", 0, sourceCenterY - targetBottom);
        // Durations cycle through 7, 8, 9, 10 and 11 seconds, so names arrive at different times.
        set.setDuration((currentIndex++ % 5 + 7) * 1000);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                recycleView(view);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        set.play(lna).with(lnt).with(lny);
        animationView.add(view);
        set.start();
    }

    private void onBackPressed() {
        if (delegate != null) {
            delegate.onLeftBtnClick();
        }
    }

    /**
     * IDLE before any start, RUNNING while animating, PAUSE after onPause stopped a running
     * animation, FINISH once a result has been shown.
     */
    enum State {
        IDLE,
        RUNNING,
        PAUSE,
        FINISH
    }

    /**
     * Saves the baseline, state, result and queued names in a nested bundle under SyncStub so
     * onRestoreSavedState can rebuild the screen.
     */
    public void onSaveState(Bundle saveInstanceState) {
        if (null != saveInstanceState) {
            Bundle bundle = new Bundle();
            bundle.putInt("BASE_LINE_TYPE", baseLine);
            bundle.putString("State", mState.name());
            bundle.putBoolean("SYNC_RESULT", syncSuccess);
            bundle.putStringArray("Names", showingName.toArray(new String[]{}));
            saveInstanceState.putBundle("SyncStub", bundle);
        }
    }

    public void onRestoreSavedState(Bundle saveInstanceState) {
        Bundle bundle = null;
        if (null != saveInstanceState) {
            bundle = saveInstanceState.getBundle("SyncStub");
        }
        if (null != bundle) {
            int baseLin = bundle.getInt("BASE_LINE_TYPE", 0);
            // A saved state name is restored as-is. A saved PAUSE becomes RUNNING once
            // startAnimation runs below.
            this.mState = State.valueOf(bundle.getString("State", State.IDLE.name()));
            String[] names = bundle.getStringArray("Names");
            syncSuccess = bundle.getBoolean("SYNC_RESULT", false);
            if (names != null) {
                showingName.addAll(Arrays.asList(names));
            }
            // A baseline of 0 means nothing had started, so the view stays uninflated. A finished
            // screen shows its stored result again and ends after one second.
            if (baseLin > 0) {
                initView(baseLin);
                baseLine = baseLin;
                process.setText(mContext.getString(R.string.v52_contact_sync_process_start));
                startAnimation();
                if (mState == State.FINISH) {
                    endAnimation();
                    setFinishStateView(syncSuccess);
                    pendingEnd(1000);
                }
            }
        }
    }

    /**
     * Feeds invented progress into a stub on its own thread: onStart first, then onProgress steps
     * 1 to 50 of 50 with random names, and onFinish with result 0 at step 50. Only a weak
     * reference to the stub is held, so the thread does not keep the stub alive.
     */
    private static class MockTestThread extends Thread {
        private static final String whatEver = "阿里山的发过来撒不改了多少部分是离开办公室大部分u是的办公室里的本公司的方式登记本公司是否";
        private int process;
        private boolean running = true;
        private Bundle bundle = new Bundle();
        private ArrayList<String> showingName1 = new ArrayList<>();
        private WeakReference<ContactSyncStub> reference;
        private Random mRandom = new Random(System.currentTimeMillis());

        MockTestThread(ContactSyncStub stub) {
            this.reference = new WeakReference<>(stub);
        }

        /**
         * Appends size two-character slices taken from start positions 0 to 42. The list is
         * cleared once it holds more than 10 entries.
         */
        private void mockDisplayName(int size) {
            if (showingName1.size() > 10) {
                showingName1.clear();
            }
            for (int i = 0; i < size; i++) {
                int index = mRandom.nextInt(43);
                int end = index + 2;
                if (end > whatEver.length()) {
                    end = whatEver.length();
                }
                showingName1.add(whatEver.substring(index, end));
            }
        }

        /**
         * Clears the loop flag and interrupts, which wakes the thread from its sleep. onFinish
         * reaches this through pendingEnd, so the loop stops after step 50.
         */
        void destroyT() {
            running = false;
            try {
                interrupt();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            super.run();
            // Steps every 80 ms. When the stub has been collected, nothing is sent and the step
            // does not advance.
            while (running) {
                ContactSyncStub contactSyncStub = reference.get();
                if (contactSyncStub != null) {
                    bundle.clear();
                    if (process == 0) {
                        contactSyncStub.onStart(bundle);
                    } else {
                        mockDisplayName(mRandom.nextInt(10));
                        bundle.putStringArrayList("CONTACT_NAME_LIST", showingName1);
                        contactSyncStub.onProgress(process, 50, bundle);
                        if (process == 50) {
                            bundle.putInt("result", 0);
                            contactSyncStub.onFinish(bundle);
                        }
                    }
                    process++;
                }
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
