/*
 * Displays one row per sync task (SMS, call log, app, photo, contact), showing live progress while
 * a task runs and a summary message with its finish time once it ends. setTaskStatus installs a
 * list, sorts it by finish time and refreshes the view. getView binds a row through initItem and,
 * while setIsShowing(true) is in force, registers a ProgressListener for the row's module with
 * TaskHoldersManager. Listener callbacks and finish rendering pass their view changes to
 * ThreadUtil.runOnUiThread, and read counts and result codes from Bundle keys such as
 * "taskTypeKey", "countOfTotal", "countOfAdd" and "result". The photo row shares the mCurImgInfoId
 * field to decide which image's thumbnail and progress it currently shows.
 */
package com.lenovo.leos.cloud.sync.common.view.v4;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.DeviceUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.holder.AppDataV2TaskHolder;
import com.lenovo.leos.cloud.sync.appv2.util.icon.AsyncImageLoader;
import com.lenovo.leos.cloud.sync.common.activity.TaskStatusListActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.compnent.v4.TitleBorderLayout;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.photo.mode.ImageLoadCallBack;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TaskStatusListAdapter extends BaseAdapter {
    /**
     * Replaced wholesale by setTaskStatus; a non-empty list passed in is kept by reference and
     * sorted in place, so the caller's list order changes too.
     */
    private List<TaskInfo> taskList;
    /**
     * Bundle key that carries the finish timestamp into showFinishView, both from a stored
     * TaskInfo and from the extras of a listener's onFinish.
     */
    private static final String KEY_FINISH_TIME = "KEY_SYNC_ADAPTER_FINISH_TIME";

    private Activity context;
    private Resources resources;
    /**
     * When false, initItem hides the arrow on every row, overriding the per-module choice.
     */
    private boolean showArrows = true;
    /**
     * Shared formatter for the finish-time line: year-month-day and hour:minute:second in the
     * device's default locale.
     */
    private static final SimpleDateFormat DATA_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Separator cached on first use by getComma: ", " for English, a full-width comma otherwise.
     * Its length also decides how much is trimmed off the end of the contact summary.
     */
    private String comma;

    /**
     * Read again from AppDataV2TaskHolder on construction and in every setTaskStatus call; it
     * picks the app-and-data title and icon for module 3.
     */
    private boolean isAppDataTask;
    /**
     * Placeholder bitmap handed to AsyncImageLoader while a per-app icon loads; setTaskStatus
     * swaps it for the app-data variant when the flag is set.
     */
    private Bitmap iconApp;
    private TaskStatusListActivity.TaskFinishCallBack callBack;
    /**
     * Gates listener registration in getView; it starts false, so rows bound before
     * setIsShowing(true) get no live updates.
     */
    private boolean isShowing;
    /**
     * Id of the image whose progress the photo row is tracking; null means the next reported image
     * may take over the row.
     */
    private Long mCurImgInfoId;

    /**
     * Reads the app-data flag and decodes the plain app icon up front; getComma is called only to
     * fill the separator cache.
     */
    public TaskStatusListAdapter(Activity context) {
        this.context = context;
        resources = context.getResources();
        isAppDataTask = AppDataV2TaskHolder.getInstance(context).isAppData();
        this.iconApp = BitmapFactory.decodeResource(context.getResources(), R.drawable.v4_task_icon_app);
        getComma();
    }

    public void setShowArrows(boolean showArrows) {
        this.showArrows = showArrows;
    }

    private String getComma() {
        if (this.comma == null) {
            this.comma = (DeviceUtil.isEnglishLanguage() ? ", " : "，");
        }
        return this.comma;
    }

    public void setTaskFinishCallBack(TaskStatusListActivity.TaskFinishCallBack callBack) {
        this.callBack = callBack;
    }

    private String getString(int id) {
        return resources.getString(id);
    }

    /**
     * Null or empty input becomes a fresh empty list, so getCount then returns 0. The placeholder
     * bitmap is decoded again on each call to match the current app-data flag before the list is
     * sorted and the view refreshed.
     */
    public void setTaskStatus(List<TaskInfo> taskList) {
        isAppDataTask = AppDataV2TaskHolder.getInstance(context).isAppData();
        if (isAppDataTask){
            this.iconApp = BitmapFactory.decodeResource(context.getResources(), R.drawable.v4_task_icon_app_data);
        }else{
            this.iconApp = BitmapFactory.decodeResource(context.getResources(), R.drawable.v4_task_icon_app);
        }
        if (taskList == null || taskList.size() == 0) {
            this.taskList = new ArrayList<>();
        } else {
            this.taskList = taskList;
        }

        /**
         * show in the order of finish time.
         */
        sortTaskList();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (taskList == null)
            return -1;
        return taskList.size();
    }

    @Override
    public TaskInfo getItem(int position) {
        if (taskList == null)
            return null;
        return taskList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The module code serves as the row id, so two rows of the same module report the same id.
        return taskList.get(position).taskModule;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            // Inflated without a parent, so layout params declared on the item's root are not
            // applied; the Holder is stored in the tag so recycled rows skip the lookups.
            convertView = LayoutInflater.from(context).inflate(R.layout.v4_task_status_list_item, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final TaskInfo taskInfo = getItem(position);

        // finished tasks show their result right away
        if (taskInfo.status == 2) {
            // This overload packs the stored TaskInfo fields into a Bundle under the same keys the
            // listener's onFinish extras use, so both paths share one renderer.
            this.showFinishView(holder, taskInfo);
        }

        if(taskInfo != null)
        {
            initItem(holder, taskInfo);
            // Each bind while showing hands TaskHoldersManager a new listener keyed by module and
            // tied to the holder that was just bound.
            if (isShowing) {
                registerProgressListener(holder, taskInfo);
            }
        }
        return convertView;
    }

    /**
     * Maps the module code to a title and an icon; only app (3) and photo (4) show the arrow. An
     * unknown code returns early and leaves the recycled row's earlier title, icon and progress
     * untouched. Known modules also reset the progress bar to 0.
     */
    private void initItem(Holder holder, TaskInfo taskInfo) {
        int title = -1;
        int icon = -1;
        switch (taskInfo.taskModule) {
        case 1: // sms
            holder.arrows.setVisibility(View.INVISIBLE);
            title = R.string.navigation_sms;
            icon = R.drawable.v4_task_icon_sms;
            break;
        case 2: // call log
            holder.arrows.setVisibility(View.INVISIBLE);
            title = R.string.head_calllog;
            icon = R.drawable.v4_task_icon_callog;
            break;
        case 3: // app
            holder.arrows.setVisibility(View.VISIBLE);
            // get if appData task
            if (isAppDataTask){
                title = R.string.app_and_data;
                icon = R.drawable.v4_task_icon_app_data;
            }else{
                title = R.string.navigation_app;
                icon = R.drawable.v4_task_icon_app;
            }
            break;
        case 4: // photo
            holder.arrows.setVisibility(View.VISIBLE);
            title = R.string.navigation_photo;
            icon = R.drawable.v4_task_icon_photo;
            break;
        case 11: // contact
            holder.arrows.setVisibility(View.INVISIBLE);
            title = R.string.navigation_contact;
            icon = R.drawable.v4_task_icon_contact;
            break;
        default:
            return;
        }

        // Applied after the switch so that it overrides the VISIBLE set for app and photo rows.
        if (!showArrows)
            holder.arrows.setVisibility(View.INVISIBLE);

        holder.layout.setTitle(getString(title));
        holder.icon.setImageResource(icon);
        holder.progressBar.setProgress(0);
    }

    /**
     * The listener captures this holder and task, and onStart does nothing. Sub-progress events
     * drive app and photo rows; progress events drive SMS, call log and contact rows; onFinish
     * switches the row to its result.
     */
    private void registerProgressListener(final Holder holder,
            final TaskInfo taskInfo) {
        ProgressListener listener = new ProgressListener() {
            @Override
            public void onStart(Bundle extra) {
            }

            @Override
            public void onSubProgress(long progress, long max, Bundle extra) {
                TaskStatusListAdapter.this.showOnSubProgressView(holder,
                        taskInfo, progress, max, extra);
            }

            @Override
            public void onProgress(long progress, long max, Bundle extra) {
                TaskStatusListAdapter.this.showOnProgressView(holder, taskInfo,
                        progress, max, extra);
            }

            @Override
            public void onFinish(Bundle extra) {
                // Stamps the in-memory TaskInfo only when it has no finish time yet, so the
                // displayed time and any later sort use the same value.
                if (taskInfo.finishTime <= 0) {
                    taskInfo.finishTime = System.currentTimeMillis();
                }
                // Writing the time into the task's own extras lets showFinishView read it under
                // KEY_FINISH_TIME, just as it does for stored tasks.
                extra.putLong(KEY_FINISH_TIME, taskInfo.finishTime);
                // Puts back the module icon, replacing any per-app icon or photo thumbnail shown
                // during the run.
                initItemIcon(holder, taskInfo);
                TaskStatusListAdapter.this.showFinishView(holder, extra);
                // Tells the activity, when a callback is set, that a task finished; it runs after
                // the finish view has been handed to runOnUiThread.
                if (callBack != null)
                    callBack.onCallBack();
            }
        };

        TaskHoldersManager.registerListener(taskInfo.taskModule, listener);
    }

    private void sortTaskList() {
        // Orders rows by finish time, newest first; for example 2000 comes before 1000. A task
        // with no finish time (<= 0) sorts ahead of finished ones, and two such tasks compare equal.
        Collections.sort(taskList, new Comparator<TaskInfo>() {

            @Override
            public int compare(TaskInfo lhs, TaskInfo rhs) {
                if(lhs.finishTime <= 0 && rhs.finishTime <= 0)
                    return 0;
                if(lhs.finishTime <= 0)
                    return -1;
                if(rhs.finishTime <= 0)
                    return 1;
                // Swapping the arguments to Long.compare gives descending order.
                return Long.compare(rhs.finishTime, lhs.finishTime);
            }
        });
    }

    /**
     * Only app and photo rows change their icon during a run, so only they are reset; other
     * modules keep the icon that initItem set.
     */
    private void initItemIcon(final Holder holder, final TaskInfo taskInfo) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (taskInfo.taskModule) {
                case 3: // app
                    // get if appData task
                    if (isAppDataTask){
                        holder.icon.setImageResource(R.drawable.v4_task_icon_app_data);
                    }else{
                        holder.icon.setImageResource(R.drawable.v4_task_icon_app);
                    }
                    break;
                case 4: // photo
                    holder.icon.setImageResource(R.drawable.v4_task_icon_photo);
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Only SMS, call log and contact rows react here, because app and photo progress arrives as
     * sub-progress instead. max is not used: progress is cast straight to int, so it must already
     * be on the bar's scale. taskType 1 shows the backing-up label, 2 the restoring label, and
     * anything else the sync label.
     */
    private void showOnProgressView(final Holder holder,
            final TaskInfo taskInfo, long progress, long max, Bundle extra) {
        switch (taskInfo.taskModule) {
        case 1: // sms
        case 2: // call log
        case 11: // contact
            ThreadUtil.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    holder.finishTxt.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressTxt.setVisibility(View.VISIBLE);
                    if (taskInfo.taskType == 1) {
                        holder.progressTxt.setText(R.string.during_back_up);
                    } else if (taskInfo.taskType == 2) {
                        holder.progressTxt.setText(R.string.during_restore);
                    } else {
                        holder.progressTxt.setText(R.string.during_sync);
                    }
                    holder.progressBar.setProgress((int) progress);
                }
            });
            break;
        default:
            break;
        }
    }

    /**
     * Handles app (3) and photo (4) rows; every other module ignores sub-progress. In both cases
     * the label is built from the counts in extra, with isFinish false.
     */
    private void showOnSubProgressView(final Holder holder,
            final TaskInfo taskInfo, long progress, long max,
            final Bundle extra) {
        // Narrowed to int once and captured by both runnables.
        final int currentProgress = (int) progress;
        switch (taskInfo.taskModule) {
        case 3: // app
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    holder.finishTxt.setVisibility(View.GONE);
                    holder.progressTxt.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressTxt.setText(getProgressTxt(extra, false));
                    holder.progressBar.setProgress(currentProgress);
                    // When the extras carry an AppInfo under "currentApp", the row icon switches
                    // to that app's icon.
                    AppInfo appInfo = extra.getParcelable("currentApp");
                    if (appInfo != null) {
                        loadAppIcon(holder.icon, appInfo);
                    }
                }
            });
            break;
        case 4: // photo
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    holder.finishTxt.setVisibility(View.GONE);
                    holder.progressTxt.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressTxt.setText(getProgressTxt(extra, false));
                    // Example trace: image A reports 40 while mCurImgInfoId is null, so the bar
                    // shows 40 and loadPhotoIcon adopts A. A then reports 100, which matches, so
                    // the bar shows 100 and the id is cleared. Image B reports next and is
                    // adopted. If B had reported while A was still below 100, B's bar update and
                    // thumbnail would both be skipped.
                    ImageInfo info = (ImageInfo) extra
                            .getSerializable("currentImage");
                    if (info != null) {
                        if (mCurImgInfoId != null
                                && mCurImgInfoId == info._id) {
                            holder.progressBar.setProgress(currentProgress);
                            if (currentProgress == 100) {
                                mCurImgInfoId = null;
                            }
                        } else {
                            if (mCurImgInfoId == null) {
                                holder.progressBar
                                        .setProgress(currentProgress);
                                loadPhotoIcon(holder.icon, info,
                                        taskInfo.taskType);
                            }
                        }
                    }
                }
            });
            break;
        default:
            break;
        }
    }

    /**
     * Records the image id in mCurImgInfoId and in the ImageView's tag. For taskType 1 the
     * thumbnail comes from the local loader, for any other type from the cloud loader. An id that
     * is already tracked returns early, so the same image is not loaded twice.
     */
    private void loadPhotoIcon(ImageView imageView, ImageInfo info,
            int taskType) {
        if (mCurImgInfoId != null && mCurImgInfoId == info._id) {
            return;
        }
        imageView.setTag(mCurImgInfoId = info._id);
        (taskType == 1 ? TaskFactory.getLocalImageLoadTask(context)
                : TaskFactory.getCloudImageLoadTask(context))
                .loadThumbnail(info, new ImageLoadCallBack(imageView, info._id),
                        imageView);
    }

    /**
     * Runs on a new thread. The "package#version" tag (for example "com.example#3") prevents
     * repeated sub-progress for the same app from starting another load into the same ImageView.
     */
    private void loadAppIcon(final ImageView icon, final AppInfo info) {
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                String iconName = info.getPackageName() + "#"
                        + info.getAppVersion();
                if (!iconName.equals(icon.getTag())) {
                    icon.setTag(iconName);
                    AsyncImageLoader.getInstance(context).loadImage(info, icon,
                            iconApp);
                }
            }
        });
    }

    /**
     * Copies the persisted type, counts, module, result code and finish time into a Bundle laid
     * out like the listener's extras.
     */
    private void showFinishView(final Holder holder, TaskInfo taskInfo) {
        final Bundle bundle = new Bundle();
        bundle.putInt("taskTypeKey", taskInfo.taskType);
        bundle.putInt("countOfTotal", taskInfo.totalCount);
        bundle.putInt("countOfAdd", taskInfo.successCount);
        bundle.putInt("taskModIntKey", taskInfo.taskModule);
        bundle.putInt("result", taskInfo.resultCode);
        bundle.putLong(KEY_FINISH_TIME, taskInfo.finishTime);
        this.showFinishView(holder, bundle);
    }

    /**
     * Result and module are read before posting; the Bundle itself is still read inside the
     * runnable. A failed app or photo row keeps its progress text, reset to the finish tip with
     * counts, and its arrow. Any other failure, and every success, hides the arrow.
     */
    private void showFinishView(final Holder holder, final Bundle extra) {
        final int result = extra.getInt("result");
        final int taskModule = extra.getInt("taskModIntKey");
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                holder.progressBar.setVisibility(View.GONE);
                holder.progressTxt.setVisibility(View.GONE);
                if (!isTaskOk(result)) {
                    switch (taskModule) {
                    case 4: // photo
                    case 3: // app
                        holder.progressTxt.setVisibility(View.VISIBLE);
                        holder.progressTxt.setText(getProgressTxt(extra, true));
                        break;
                    default:
                        holder.arrows.setVisibility(View.INVISIBLE);
                        break;
                    }
                } else {
                    holder.arrows.setVisibility(View.INVISIBLE);
                }
                holder.finishTxt.setVisibility(View.VISIBLE);
                holder.finishTxt.setText(getFinishMsg(extra));
                holder.ftimeTxt.setVisibility(View.VISIBLE);
                /**
                 * fall back to the current time when no finish time was saved.
                 */
                long time = extra.getLong(KEY_FINISH_TIME);
                if (time <= 0) {
                    time = System.currentTimeMillis();
                }
                holder.ftimeTxt.setText(DATA_FORMAT.format(new Date(time)));
            }
        });
    }

    /**
     * Keys missing from the Bundle read as 0, since Bundle.getInt returns 0 for an absent key.
     */
    private CharSequence getProgressTxt(Bundle extra, boolean isFinish) {
        int taskType = extra.getInt("taskTypeKey");
        int countOfTotal = extra.getInt("countOfTotal");
        int countOfAddOnCloud = extra.getInt("countOfAdd");
        return getProgressTxt(taskType, countOfTotal, countOfAddOnCloud,
                isFinish);
    }

    private CharSequence getProgressTxt(int taskType, int countOfTotal,
            int countOfAddOnCloud, boolean isFinish) {
        // Failed = total minus added; for example, total 10 and added 7 give format arguments 7
        // and 3. taskType 1 picks the backup strings; every other type, sync included, picks the
        // restore strings.
        int countOfFailed = countOfTotal - countOfAddOnCloud;
        if (taskType == 1) {
            return context.getString(isFinish ? R.string.task_finish_backup_tip
                    : R.string.task_backup_tip, countOfAddOnCloud, countOfFailed);
        } else {
            return context.getString(isFinish ? R.string.task_finish_restore_tip
                    : R.string.task_restore_tip, countOfAddOnCloud, countOfFailed);
        }
    }

    /**
     * Contact successes (module 11) get a per-side breakdown, other successes a single added
     * count, and any result that isTaskOk rejects goes to the error builder.
     */
    private CharSequence getFinishMsg(Bundle extra) {
        int taskMod = extra.getInt("taskModIntKey");
        boolean isBackup = extra.getInt("taskTypeKey") == 1;
        int taskType = extra.getInt("taskTypeKey");
        int result = extra.getInt("result");
        CharSequence finishMsg;
        if (isTaskOk(result)) {
            if (taskMod == 11) {
                finishMsg = getContactFinishOkMsg(extra, taskType);
            } else {
                finishMsg = getFinishOkMsg(taskMod, extra, isBackup);
            }
        } else {
            finishMsg = getFinishErrorMsg(taskMod, isBackup, result, extra);
        }
        return finishMsg;
    }

    /**
     * Backup (1) reads only the cloud counters, restore (2) only the local ones, and any other
     * type reads both; counters that are not read stay 0.
     */
    private CharSequence getContactFinishOkMsg(Bundle extra, int taskType) {
        StringBuilder sb = new StringBuilder();
        int cloudCount = 0;
        int cloudAdd = 0;
        int cloudDiff = 0;
        int cloudDel = 0;
        int localCount = 0;
        int localAdd = 0;
        int localDiff = 0;
        int localDel = 0;
        if (taskType == 1) {
            cloudAdd = extra.getInt("CONTACT_CLOUD_ADD");
            cloudDel = extra.getInt("CONTACT_CLOUD_DELETE");
            cloudDiff = extra.getInt("CONTACT_CLOUD_DIFF");
        } else if (taskType == 2) {
            localAdd = extra.getInt("CONTACT_LOCAL_ADD");
            localDel = extra.getInt("CONTACT_LOCAL_DELETE");
            localDiff = extra.getInt("CONTACT_LOCAL_DIFF");
        } else {
            cloudAdd = extra.getInt("CONTACT_CLOUD_ADD");
            cloudDel = extra.getInt("CONTACT_CLOUD_DELETE");
            cloudDiff = extra.getInt("CONTACT_CLOUD_DIFF");
            localAdd = extra.getInt("CONTACT_LOCAL_ADD");
            localDel = extra.getInt("CONTACT_LOCAL_DELETE");
            localDiff = extra.getInt("CONTACT_LOCAL_DIFF");
        }
        Utility.appendLog(
                context,
                sb,
                taskType == 1 ? R.string.backup_dialog_succsee_title
                        : (taskType == 2 ? R.string.regain_dialog_succsee_title
                                : R.string.task_list_sync_contact_success));
        // Every segment, the title included, ends with the separator, so the final substring
        // removes exactly one trailing separator; for example, a title followed by a cloud add of
        // 3 ends with no comma.
        sb.append(getComma());
        cloudCount = cloudAdd + cloudDel + cloudDiff;
        localCount = localAdd + localDel + localDiff;
        // When both sides total zero, the no-need text follows the title and its separator, and
        // the builder is returned without trimming.
        if (cloudCount + localCount > 0) {
            if (cloudCount > 0) {
                Utility.appendLog(context, sb, R.string.contact_flag_cloud);
                if (cloudAdd > 0) {
                    Utility.appendLog(context, sb, R.string.contact_flag_add);
                    Utility.appendLog(context, sb, String.valueOf(cloudAdd))
                            .append(getComma());
                }
                if (cloudDiff > 0) {
                    Utility.appendLog(context, sb, R.string.contact_flag_modif);
                    Utility.appendLog(context, sb, String.valueOf(cloudDiff))
                            .append(getComma());
                }
                if (cloudDel > 0) {
                    Utility.appendLog(context, sb, R.string.contact_flag_del);
                    Utility.appendLog(context, sb, String.valueOf(cloudDel))
                            .append(getComma());
                }
            }
            if (localCount > 0) {
                Utility.appendLog(context, sb, R.string.contact_flag_local);
                if (localAdd > 0) {
                    Utility.appendLog(context, sb, R.string.contact_flag_add);
                    Utility.appendLog(context, sb, String.valueOf(localAdd))
                            .append(getComma());
                }
                if (localDiff > 0) {
                    Utility.appendLog(context, sb, R.string.contact_flag_modif);
                    Utility.appendLog(context, sb, String.valueOf(localDiff))
                            .append(getComma());
                }
                if (localDel > 0) {
                    Utility.appendLog(context, sb, R.string.contact_flag_del);
                    Utility.appendLog(context, sb, String.valueOf(localDel))
                            .append(getComma());
                }
            }
            return sb.length() > 0 ? sb.substring(0, sb.length() - getComma().length()) : "";
        } else {
            Utility.appendLog(context, sb, taskType == 1 ? R.string.task_no_need_backup
                    : (taskType == 2 ? R.string.task_no_need_restore
                            : R.string.task_no_need_sync));
            return sb.toString();
        }
    }

    /**
     * Builds the title and a separator, then either the no-need text when countOfAdd is 0, or the
     * cloud flag (backup) or local flag (restore) followed by the add flag and the count.
     */
    private CharSequence getFinishOkMsg(int taskMod, Bundle extra,
            boolean isBackup) {
        int count = extra.getInt("countOfAdd");
        StringBuilder sb = new StringBuilder();
        Utility.appendLog(context, sb,
                isBackup ? R.string.backup_dialog_succsee_title
                        : R.string.regain_dialog_succsee_title).append(getComma());
        if (count == 0) {
            Utility.appendLog(context, sb,
                    isBackup ? R.string.task_no_need_backup
                            : R.string.task_no_need_restore);
        } else {
            Utility.appendLog(context, sb,
                    isBackup ? R.string.contact_flag_cloud
                            : R.string.contact_flag_local);
            Utility.appendLog(context, sb, R.string.contact_flag_add);
            Utility.appendLog(context, sb, String.valueOf(count));
        }
        return sb.toString();
    }

    /**
     * Starts with the fail title, then adds a reason chosen by result code: 1 for cancelled, a
     * group of network codes, 7 for no local space, 11/403/11009 for the photo no-space text, and
     * an unknown error otherwise. Every reason except cancel also shows the code. App and photo
     * failures end with a continue-backup or continue-restore hint, and every result is prefixed
     * with an orange "! " through Html.fromHtml.
     */
    private CharSequence getFinishErrorMsg(int taskMod, boolean isBackup,
            int result, Bundle extra) {
        boolean needToShowResult = taskMod == 4
                || taskMod == 3;
        StringBuilder sb = new StringBuilder();
        Utility.appendLog(context, sb,
                isBackup ? R.string.backup_dialog_fail_title
                        : R.string.regain_dialog_fail_title);
        switch (result) {
        case 1: // cancelled
            sb.append(getComma());
            Utility.appendLog(context, sb, R.string.task_cancel);
            break;
        case 4:
        case 6:
        case 699:
        case 601:
        case 602:
        case 603:
        case 604:
        case 605:
        case 606:
        case 607:
            sb.append(getComma());
            Utility.appendLog(context, sb, R.string.tip_networ_error);
            sb.append(getComma());
            Utility.appendLog(context, sb, R.string.error_code);
            Utility.appendLog(context, sb, String.valueOf(result));
            break;
        case 7: // no local space left
            sb.append(getComma());
            Utility.appendLog(context, sb, R.string.no_enough_space_sdcard);
            sb.append(getComma());
            Utility.appendLog(context, sb, R.string.error_code);
            Utility.appendLog(context, sb, String.valueOf(result));
            if (needToShowResult) {
                sb.append(getComma());
                Utility.appendLog(context, sb, R.string.clear_and_try_again);
            }
            // Returns early, so case 7 ends with the clear-and-retry hint instead of the continue
            // hint added below.
            return Html.fromHtml("<font color='#f48a00'>! </font>"
                    + sb.toString());
        case 11:
        case 403:
        case 11009:
            sb.append(getComma());
            Utility.appendLog(context, sb, R.string.photo_backup_no_space);
            sb.append(getComma());
            Utility.appendLog(context, sb, R.string.error_code);
            Utility.appendLog(context, sb, String.valueOf(result));
            break;
        default:
            sb.append(getComma());
            Utility.appendLog(context, sb, R.string.unknown_error);
            sb.append(getComma());
            Utility.appendLog(context, sb, R.string.error_code);
            Utility.appendLog(context, sb, String.valueOf(result));
            break;
        }
        if (needToShowResult) {
            sb.append(getComma());
            Utility.appendLog(context, sb,
                    isBackup ? R.string.task_continue_backup
                            : R.string.task_continue_restore);
        }
        return Html.fromHtml("<font color='#f48a00'>! </font>"
                + sb.toString());
    }

    /**
     * Holds the row's child views so that findViewById runs once per inflated row rather than on
     * every bind.
     */
    private static class Holder {
        TitleBorderLayout layout;
        ImageView icon;
        ImageView arrows;
        TextView progressTxt;
        TextView finishTxt;
        ProgressBar progressBar;
        TextView ftimeTxt;

        Holder(View item) {
            layout = (TitleBorderLayout) item.findViewById(R.id.statusBg);
            icon = (ImageView) item.findViewById(R.id.icon);
            arrows = (ImageView) item.findViewById(R.id.arrows);
            progressTxt = (TextView) item
                    .findViewById(R.id.task_progress_txt);
            finishTxt = (TextView) item.findViewById(R.id.task_finish_txt);
            progressBar = (ProgressBar) item
                    .findViewById(R.id.task_progress_bar);
            ftimeTxt = (TextView) item.findViewById(R.id.ftime);
        }
    }

    /**
     * Affects only rows bound afterwards; nothing here registers or removes listeners for rows
     * already shown.
     */
    public void setIsShowing(boolean isShowing) {
        this.isShowing = isShowing;
    }

    /**
     * Result codes 0, 100 and 110 count as success; any other code renders the error message and,
     * for app and photo rows, keeps the progress text visible.
     */
    private boolean isTaskOk(int result) {
        return result == 0 || result == 100
                || result == 110;
    }
}
