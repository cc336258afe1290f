/*
 * Shows the upload or download list of cloud-disk sync items and turns a tap on a row into an
 * action on that item's transfer. initView builds the adapter for the direction given to
 * setIsUpload, so that setter must be called before the view is created. A tap toggles selection,
 * opens a finished download, or pauses, resumes or retries the item. Database writes and task
 * starts run as Job steps off the UI thread, and list refreshes run on it. onResume and onPause
 * attach and detach progressListener on DiskTaskHolder, while the progress callbacks and
 * handleMessage update rows, report finished tasks and offer to continue over a mobile network.
 */
package com.lenovo.leos.cloud.sync.disk.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v4.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.common.pipeline.IoJobStep;
import com.lenovo.leos.cloud.sync.common.pipeline.Job;
import com.lenovo.leos.cloud.sync.common.pipeline.UiJobStep;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.FileOpenUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.disk.manager.impl.CloudDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.mode.SyncItem;
import com.lenovo.leos.cloud.sync.disk.mode.YPUserInfo;
import com.lenovo.leos.cloud.sync.disk.persist.DiskDownloadItemDBUtil;
import com.lenovo.leos.cloud.sync.disk.persist.DiskUploadItemDBUtil;
import com.lenovo.leos.cloud.sync.disk.task.DiskSyncDataChooser;
import com.lenovo.leos.cloud.sync.disk.task.DiskTaskHolder;
import com.lenovo.leos.cloud.sync.disk.task.v2.DiskSyncTask;
import com.lenovo.leos.cloud.sync.disk.view.DiskSyncListAdapter;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;

public class DiskSyncListFragment extends BaseFragment implements Handler.Callback {
    private DiskSyncListAdapter mAdapter;
    private boolean mIsUpload;
    private ListView mSyncList;
    private View mBlank;
    /**
     * Static, so one flag is shared by every instance of this fragment, upload and download alike;
     * progress sets it and showing the mobile-network dialog clears it, so that dialog appears at
     * most once per stretch of progress.
     */
    private static boolean mIsShowPauseReason = false;
    private final int MSG_PROGRESS = 1;
    private final int MSG_FINISH = 2;
    private final int MSG_PAUSE = 3;
    /**
     * The fragment is its own Handler.Callback, so messages sent to this Handler arrive in
     * handleMessage on the Looper of the thread that constructs the fragment.
     */
    private Handler mHandler = new Handler(this);
    private Runnable mOnInitListener;
    /**
     * True between onResume and onPause; delayed registerListener calls check it so they stop once
     * the fragment is paused.
     */
    private boolean listen;

    public interface OnTaskRunningStateListener {
        public void onTaskFinish();
    }

    private OnTaskRunningStateListener mOnTaskRunningStateListener = null;

    /**
     * Called from handleMessage on MSG_FINISH; while it is null, finished tasks are not reported
     * to anyone.
     */
    public void setmOnTaskRunningStateListener(OnTaskRunningStateListener mOnTaskRunningStateListener) {
        this.mOnTaskRunningStateListener = mOnTaskRunningStateListener;
    }

    /**
     * Must be set before initView runs, since the empty-state text and the adapter's direction are
     * fixed there; changing it later does not rebuild the adapter.
     */
    public void setIsUpload(boolean isUpload) {
        this.mIsUpload = isUpload;
    }

    public boolean getIsUpload() {
        return mIsUpload;
    }

    public DiskSyncListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * The runnable runs once at the end of initView, after the adapter exists, so it can already
     * use getAdapter.
     */
    public void setOnInitListener(Runnable onListInitListener) {
        this.mOnInitListener = onListInitListener;
    }

    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_disk_sync_fragment, container, false);
    }

    @Override
    protected void initView(View view) {
        mSyncList = (ListView) view.findViewById(R.id.sync_list);
        mBlank = view.findViewById(R.id.common_list_empty_view);
        ImageView icon = (ImageView) view.findViewById(R.id.msg);
        icon.setImageResource(R.drawable.v4_disk_icon_none);
        TextView none_text = (TextView) view.findViewById(R.id.prompt);
        none_text.setText(mIsUpload ? R.string.disk_sync_upload_none : R.string.disk_sync_download_none);

        mAdapter = new DiskSyncListAdapter(applicationContext, mIsUpload);
        mSyncList.setAdapter(mAdapter);
        mAdapter.setActivity(this);
        mAdapter.initSelectManagement(mSyncList);
        mSyncList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows with no ViewHolder tag or no bound item are ignored.
                DiskSyncListAdapter.ViewHolder holder = (DiskSyncListAdapter.ViewHolder) view.getTag();
                if (null == holder) {
                    return;
                }
                final SyncItem item = holder.syncItem;
                if (null == item) {
                    return;
                }
                // In selection mode a tap only toggles the item's selection and never touches its
                // transfer.
                if (mAdapter.isSelectState()) {
                    if (mAdapter.isItemSelected(item)) {
                        mAdapter.deselectItem(item);
                    } else {
                        mAdapter.selectItem(item);
                    }
                } else {
                    // A download in state -100 opens its saved file, or shows a toast if nothing
                    // exists at getDownloadPath; either way no transfer action follows.
                    if(!mIsUpload && null != item
                            && item.state == -100) {//数据是否存在
                        File downFile = new File(item.getDownloadPath());
                        if(!downFile.exists()) {
                            ToastUtil.showMessage(getActivity(), R.string.disk_task_file_not_exits);
                            return;
                        }else {
                            FileOpenUtil.openFiles(getActivity(), item.getDownloadPath());
                            return;
                        }
                    }
//                  Resume a paused item
                    if (-102 == item.state) {
                        // -103 is set and drawn at once, before the Job runs, so the row changes
                        // as soon as it is tapped; the IO step then sets -98, writes it to the
                        // matching upload or download table and starts a task only if none is
                        // running, and the UI step redraws the list.
                        item.state = -103;
                        mAdapter.notifyDataSetChanged();
                      new Job().addFirstSetp(new IoJobStep<Object, Object>() {
                          @Override
                          public Object execute(Object o) {
                              item.state = -98;
                              if (mIsUpload) {
                                  DiskUploadItemDBUtil.getInstance().updateUploaddItemSate(item);
                                  DiskTaskHolder.getInstance().startBackupTaskIfNotRuning(Arrays.asList(item));
                              }else {
                                  DiskDownloadItemDBUtil.getInstance().updateDownloadItemSate(item);
                                  DiskTaskHolder.getInstance().startRestoreTaskIfNotRuning(Arrays.asList(item));
                              }
                              return null;
                          }
                      },null).addNextStep(new UiJobStep<Object,Object>(){
                          @Override
                          public Object execute(Object o) {
                              mAdapter.notifyDataSetChanged();
                              return null;
                          }
                      }).beginJob();
                    } else if (-98 == item.state || -101 == item.state || -104 == item.state) {
                        // The running item is stopped in DiskTaskHolder first, then marked -102
                        // and saved, so a later tap on it takes the resume branch above.
                        DiskTaskHolder.getInstance().stopTask(mIsUpload, item);
                        item.state = -102;
                        if (mIsUpload) {
                            DiskUploadItemDBUtil.getInstance().updateUploaddItemSate(item);
                        } else {
                            DiskDownloadItemDBUtil.getInstance().updateDownloadItemSate(item);
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                    else if (-99 == item.state || -98 < item.state) { // 失败的重新尝试
                        // This branch takes -99 and any state above -98, such as the 405 set
                        // below; -103 is set at once as in the resume branch, but the list is not
                        // redrawn until the later step.
                        item.state = -103;
                        if (mIsUpload) {
                            new Job().addFirstSetp(new IoJobStep<Object,Boolean>() {
                                @Override
                                public Boolean execute(Object o) {
                                    // A missing account or a negative quota skips the space check
                                    // and lets the retry go ahead; otherwise free space is quota
                                    // minus used, so quota 1000, used 900 and size 200 leave 100,
                                    // which is less than 200, and false is returned.
                                    YPUserInfo userinfo = CloudDiskMgrImpl.getInstance().getAccountInfo();
                                    if (null != userinfo && userinfo.getQuota() >= 0) {
                                        long fileSize = item.size;
                                        long freeSpace = userinfo.getQuota() - userinfo.getUsed();
                                        if (freeSpace < fileSize) // 剩余空间不足
                                            return false;
                                    }
                                    return true;
                                }
                            },null).addNextStep(new UiJobStep<Boolean,Void>() {
                                @Override
                                public Void execute(Boolean b) {
                                    // On success the item leaves the failed list and its finished
                                    // record is deleted before restartBackupTask, and isFinish is
                                    // cleared so the row shows as pending again; on failure state
                                    // 405 is kept and a one-button dialog reports the lack of
                                    // cloud space.
                                    if (b) {
                                        item.state = -98;
                                        DiskSyncDataChooser.getFailedList(mIsUpload).remove(item);
                                        DiskUploadItemDBUtil.getInstance().delFinishItem(item);
                                        DiskTaskHolder.getInstance().restartBackupTask(applicationContext,item);
                                        item.isFinish = false;
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    else
                                    {
                                        item.state = 405;
                                        DialogUtil.showTipDialog(getActivity(), getString(R.string.disk_file_delte_confirm_title),
                                        getString(R.string.disk_sync_error_no_cloud_space), getString(R.string.text_ok), null, false,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                DialogUtil.dismissDialog();
                                            }
                                        });
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    return null;
                                }
                            }).beginJob();
                        }else {
                            // Downloads skip the space check and restart at once on the UI thread,
                            // with the same steps as a successful upload retry.
                            item.state = -98;
                            DiskSyncDataChooser.getFailedList(mIsUpload).remove(item);
                            DiskDownloadItemDBUtil.getInstance().delFinishItem(item);
                            DiskTaskHolder.getInstance().restartRestoreTaskTask(applicationContext,item);
                            item.isFinish = false;
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });

        // Runs after the adapter is set, so the list or the empty view matches the current counts;
        // mOnInitListener runs last.
        checkShouldShowList();
        if (mOnInitListener != null)
            mOnInitListener.run();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mAdapter is null if onResume comes before initView; otherwise the rows are redrawn to
        // show state changes made while the fragment was away.
        if (null != mAdapter) {
            mAdapter.notifyDataSetChanged();
        }
        listen = true;
        registerListener(30);
    }

    /**
     * Registers progressListener on every call. Then, while no task in this direction is running
     * and timeLeft is not negative, it calls itself again after 3000 ms with timeLeft minus one.
     * Starting from 30, that is at most 32 registrations spread over 93 seconds. The loop stops
     * early once a task is running, or when onPause clears listen.
     */
    private void registerListener(final int timeLeft) {
        if (!listen)
            return;
        DiskTaskHolder.getInstance().registerListener(mIsUpload, progressListener);
        if (timeLeft < 0)
            return;
        if (!DiskTaskHolder.getInstance().isTaskRunning(mIsUpload)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    registerListener(timeLeft-1);
                }
            }, 3000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing listen before unregistering keeps a pending delayed registerListener call from
        // registering the listener again.
        listen = false;
        DiskTaskHolder.getInstance().unRegisterListener(mIsUpload);
    }

    public void checkShouldShowList() {
        // The list is shown when any running, succeeded or failed item exists for this direction;
        // with all three counts at zero the empty view is shown instead.
        int count = DiskSyncDataChooser.getRunningCount(mIsUpload)
                + DiskSyncDataChooser.getSuccessCount(mIsUpload)
                + DiskSyncDataChooser.getFailedCount(mIsUpload);
        if (count > 0) {
            showList(true);
        } else {
            showList(false);
        }
    }

    private void showList(boolean shouldShow) {
        if (shouldShow) {
            mSyncList.setVisibility(View.VISIBLE);
            mBlank.setVisibility(View.GONE);
        } else {
            mSyncList.setVisibility(View.GONE);
            mBlank.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each progress event re-arms the static pause-reason flag and updates the item's row through
     * updateProgress, with zero for the progress and flow arguments; a full redraw happens only
     * when stateChange is true.
     */
    public DiskSyncTask.ProgressListener progressListener = new DiskSyncTask.ProgressListener() {

        @Override
        public void onProgress(DiskSyncTask task, SyncItem item, boolean stateChange) {
            mIsShowPauseReason = true;

            mAdapter.updateProgress(0, item, 0, mSyncList);
            if (stateChange) {
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFinish(DiskSyncTask task, SyncItem item) {
        }

        @Override
        public void onMobileConnected() {
            // The dialog appears only if progress has arrived since it was last shown.
            showPauseReasonAndContinue();
        }
    };

    /**
     * The flag is cleared before the dialog is built, so repeated calls show one dialog until more
     * progress re-arms it; only the positive button asks DiskTaskHolder to continue, and this
     * listener does nothing for any other button.
     */
    private void showPauseReasonAndContinue() {
        if (!mIsShowPauseReason)
            return;
        mIsShowPauseReason = false;
        DialogUtil.showTipDialog(getActivity(), getString(R.string.dialog_coutesy_reminder),
                getString(R.string.disk_mobile_network_23g_continue_tip), getString(R.string.disk_mobile_network_continue),
                getString(R.string.disk_mobile_network_wait_wifi), false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            DiskTaskHolder.getInstance().tryContinueTask();
                        }
                    }
                });
    }

    @Override
    public boolean handleMessage(Message msg) {
        Bundle data;
        switch (msg.what) {
            case MSG_PROGRESS:
                // MSG_PROGRESS carries a Bundle with the item under key_file_item and a flow value
                // under key_per_flow, plus arg1 as the progress passed to updateProgress; the
                // pause-reason flag is re-armed even when obj is null.
                if (msg.obj != null) {
                    mAdapter.setPause(false);
                    data = (Bundle) msg.obj;
                    Serializable temp = data.getSerializable("key_file_item");
                    if (temp != null) {
                        SyncItem fileItem = (SyncItem) temp;
                        long perflow = data.getLong("key_per_flow");
                        mAdapter.updateProgress(msg.arg1, fileItem, perflow, mSyncList);
                    }
                }
                mIsShowPauseReason = true;
                break;
            case MSG_FINISH:
                if (mOnTaskRunningStateListener != null)
                    mOnTaskRunningStateListener.onTaskFinish();
                break;
            case MSG_PAUSE:
                if (msg.obj != null) {
                    data = (Bundle) msg.obj;
                    // Missing keys read as false and 0, so an incomplete Bundle unpauses the
                    // adapter and shows no dialog.
                    boolean paused = data.getBoolean("key_progress_paused");
                    int reason = data.getInt("key_progress_paused_reason");
                    mAdapter.setPause(paused);
                    mAdapter.notifyDataSetChanged();
                    // Pause reason 2: switched to a mobile network
                    if (reason == 2) {
                        showPauseReasonAndContinue();
                    }
                }
                break;
        }
        return true;
    }
}
