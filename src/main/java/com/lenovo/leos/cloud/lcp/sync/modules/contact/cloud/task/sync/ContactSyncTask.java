/*
 * Runs one contact sync as a fixed pipeline. startTask counts contacts on both sides and runs
 * contact, group and photo checksums, computing the contact checksum from local changes when the
 * cloud version is unchanged. It then asks the problem resolver whether to continue and in which
 * direction, and hands the checksum replies to the contact, group and photo performers in that
 * order, each only if the previous one left result at 0. The replies, both counts, result and
 * bDoDataChanged are shared fields that notifyFinish reads to record version, date and a snapshot.
 * Stage progress maps onto 0–100 by step and passes through a ProgressMocker.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync;

import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.CrcAdlerUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.PhotoChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactBackupPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChangeVerifyChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChecksumMocker;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChecksumPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactRestorePerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactSyncCloudPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactSyncLocalPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactSyncPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group.GroupBackupPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group.GroupRestorePerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group.GroupV2SyncCloudPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group.GroupV2SyncLocalPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group.GroupV2SyncPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.BasePhotoSyncPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct.PhotoBackupPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct.PhotoRestorePerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct.PhotoSyncCache;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct.PhotoSyncCloudPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct.PhotoSyncLocalPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct.PhotoSyncPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.progress.ProgressMocker;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.ContactPortrait;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactRuntimeCacheHolder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人同步任务类
 **/
public class ContactSyncTask extends CloudTask implements StepProgressListener, ProgressMocker.MockProgressListener {
    /**
     * Progress step ids. setProgressStep only moves to a larger id, so these values fix the order
     * of phases. notifyStepProgress maps each id to a slice of the overall bar: 2 covers 1–5, 10
     * covers 24–59 and 12 covers 65–100.
     */
    public static final int ONGOING_BEGIN_SYNC = 2;
    public static final int ONGOING_C_SYNC_CHECKSUM = 3;
    public static final int ONGOING_G_SYNC_CHECK_LOCAL = 4;
    public static final int ONGOING_G_SYNC_CHECK_SERVER = 5;
    public static final int ONGOING_P_SYNC_CHECK_LOCAL = 6;
    public static final int ONGOING_P_SYNC_CHECK_SERVER = 7;
    /**
     * The ENCRPYT and GZIP steps only move the bar after the checksums find changes. Nothing is
     * encrypted or compressed in this class.
     */
    public static final int ONGOING_SYNC_ENCRPYT = 8;
    public static final int ONGOING_SYNC_GZIP = 9;
    public static final int ONGOING_C_SYNC = 10; // 联系人同步
    public static final int ONGOING_GROUP_SYNC = 11; // 群组同步
    public static final int ONGOING_P_SYNC = 12; // 头像同步
    public static final String CONTACT_NAME_LIST = "CONTACT_NAME_LIST";
    /**
     * Bundle flag read in onStepProgress. When it is true, the performer's bundle goes out with
     * the last mock progress instead of being turned into a step fraction.
     */
    public static final String CONTACT_FORCE_NOTIFY = "CONTACT_FORCE_NOTIFY";
    public static final String CONTACT_LOCAL_MERGE = "CONTACT_LOCAL_MERGE";

    // 作为问题的主键
    public static final String PROBLEM_SYNC_RULE_LOCAL_EMPTY = "problemSyncEuleLocalEmpty";
    public static final String PROBLEM_SYNC_RULE_CLOUD_EMPTY = "problemSyncEuleCloudEmpty";

    // 同步规则 0:表示自动同步（在回调函数里无法获取到通讯录变化）;1:表示最后一次是本地覆盖;
    // 2:云端覆盖,表示最后一次操作是云端覆盖。此时做双向同步操作提交给回调函数，回调函数判断此时通讯录是否有变化
    public static final int CONTACT_RULE_AUTO = 0;
    /**
     * Values stored under the CONTACT_SYNC_RULE setting. checkLocalCloudData writes LOCAL or CLOUD
     * when one side is empty, and saveStatus resets the setting to AUTO after a successful sync.
     * The create*SyncPerformer factories and the first-backup branch of syncChecksum read it.
     */
    public static final int CONTACT_RULE_LOCAL = 1;
    public static final int CONTACT_RULE_CLOUD = 2;

    public static final int CONTACT_REAPER_TYPE_SYNC = 0;
    public static final int CONTACT_REAPER_TYPE_BACKUP = 1;
    public static final int CONTACT_REAPER_TYPE_RESTORE = 2;
    public static final int CONTACT_REAPER_TYPE_BACKUP_ONEKEY = 3;
    public static final int CONTACT_REAPER_TYPE_RESTORE_ONEKEY = 4;
    public static final int CONTACT_REAPER_TYPE_AUTO = 5;
    public static final int CONTACT_REAPER_TYPE_REMOTE = 6;

    /**回调函数判断用户选择的同步方向: 0：双向同步，1：覆盖手机，2：覆盖云端**/
    public static final int CONTACT_SYNC_TYPE_SYNC = 0;
    /**
     * Direction answered by the resolver for PROBLEM_SYNC_TYPE. resolveContactSyncType falls back
     * to CONTACT_SYNC_TYPE_SYNC, and every factory and validity check branches on these three
     * values.
     */
    public static final int CONTACT_SYNC_TYPE_BACKUP = 1;
    public static final int CONTACT_SYNC_TYPE_RESTORE = 2;

    /**
     * 0:表示自动同步（在回调函数里无法获取到通讯录变化）; 1:表示最后一次是本地覆盖;
     * 2:云端覆盖,表示最后一次操作是云端覆盖。此时做双向同步操作提交给回调函数，回调函数判断此时通讯录是否有变化
     **/
    public static final String PROBLEM_SYNC_RULE = "problemSyncRule";
    /**上一次操作是本地覆盖还是云端覆盖**/
    public static final String PROBLEM_REAPER_TYPE = "problemReaperType";
    /**
     * Resolver key asked in checkIfContinueAndSyncRule when 20 or more deletions are pending on
     * either side; a Boolean answer decides whether to go on.
     */
    public static final String PROBLEM_SYNC_RULE_CONTINUE = "problemSyncRuleContinue";
    /**
     * Resolver key whose Integer answer gives the sync direction. It is asked again on every
     * resolveContactSyncType call.
     */
    public static final String PROBLEM_SYNC_TYPE = "problemSyncType";
    /**
     * Resolver keys sent around the status save: BEGIN from asyncSaveStatus before saving, END
     * from saveStatus after private data is persisted, which may be on a background thread.
     */
    public static final String PROBLEM_SYNC_CONTACT_SAVE_STATUS_BEGIN = "problemSyncContactSaveStatusBegin";
    public static final String PROBLEM_SYNC_CONTACT_SAVE_STATUS_END = "problemSyncContactSaveStatusEnd";
    /**
     * Static flag shared by every instance. It is true while saveStatusInBackground runs and is
     * read through isDoingSnapshot.
     */
    private static boolean bDoingSnapshot = false;
    /**
     * Filled by loadAllGroup from the device groups. The cid-to-title map turns membership rows
     * into group titles for the group checksum request. When a title repeats, the title-to-cid map
     * keeps the last cid visited.
     */
    private Map<Integer, String> groupCid2TitleMap = new HashMap<Integer, String>();
    private Map<String, Integer> groupTitle2CidMap = new HashMap<String, Integer>();
    public static final String PROBLEM_SYNC_CONTACT_PHOTO = "problemSyncContactPhoto";
    /**
     * Per-stage bundles taken from performers after they finish. getParams merges them and sums
     * their real_flow and gzip_flow counters. They are assigned under synchronized(this), the same
     * lock the synchronized getParams holds.
     */
    private Bundle contactChecksumBundle;
    /**
     * Group checksum reply, parsed from v5/checksum.action or, on the first-backup path, built
     * from a JSON object holding only result 0. isGroupChecksumSync reads it, and the group
     * performer receives it.
     */
    private SyncChecksumResponse groupChecksumRespnse;
    private Bundle groupBundle;
    private Bundle contactBundle;
    /**
     * Contact checksum reply. It comes from one of three sources: ContactChecksumPerformer,
     * ContactChecksumMocker working on local changes, or a reply built from result 0 with sync
     * type 1. Its add, delete and diff lists drive the continue check, change detection, the photo
     * change test and the progress estimate.
     */
    private SyncChecksumResponse contactChecksumResponse;
    /**
     * Kept so the chosen contact performer receives its request and reply, and so cancel() can
     * stop it.
     */
    private ContactChecksumPerformer checksumPerformer;
    /**
     * Current contact performer, cancelled by cancel(). createContactSyncPerformer also assigns
     * it.
     */
    ContactSyncPerformer contactPerformer;
    /**
     * Photo checksum reply. It stays null when no photo checksum ran, and isProtraitChecksumSync
     * treats null as no change.
     */
    private PhotoChecksumResponse portraitChecksumResponse;
    private Bundle photoBundle;
    private Bundle numberBundle;
    /**
     * Built in startTask from the user id and the thread name, then passed as the trace key in
     * saveContactChecksumValue.
     */
    private String taskId;  //作为V5统计主键

    /**
     * Registers the task with the base class under the contact sync id.
     */
    public ContactSyncTask() {
        super(TaskID.SyncTaskID.CONTACT);
    }

    /**
     * Last value from onMockProgress. onStepProgress reuses it when a performer forces a
     * notification.
     */
    private int curMockProgress;

    /**
     * Server and device contact counts taken in checkLocalCloudData. They select the first-backup
     * path and the per-direction validity check. validateLocalCloudStatus refreshes them, and
     * getChangeNumber reports the cloud count.
     */
    private int cloudContactCount, localContactCount;

    // 数据是否发生变化的标记
    private boolean bDoDataChanged = true;

    /**
     * Server version fetched in syncChecksum. saveLastestSyncInfo stores it as the last synced
     * version, first replacing it with a fresh server value when data changed.
     */
    private long currentCloudVersion;

    /**
     * Drops the stored server ids and raw contact versions for this user. The fast path in
     * syncChecksum requires stored server ids.
     */
    private void clearContactPrivateData() {
        long b = System.currentTimeMillis();
        PrivateContactData.clearContactSid(getUserName());
        PrivateContactData.clearRawContactVersion(getUserName());
        LogUtil.d("DEBUG_TAG", "clearContactPrivateData:"
                + (System.currentTimeMillis() - b));
    }

    @Override
    protected void startTask() throws BusinessException, IOException {
        // The mocker starts before any network work, so the early steps already animate;
        // notifyFinish ends it.
        progressMocker.startProgress();
        taskId = LsfWrapper.getUserId() + Thread.currentThread().getName();
        // 校验本地数据、云端数据，并决定是否是否有必要同步
        if (!checkLocalCloudData()) {
            // Each gate below returns without throwing and leaves result as set so far.
            // Cancellation between gates throws CancellationException instead.
            LogUtil.d("DEBUG_TAG", "本地、云端数据为空，退出同步");
            return;
        }
        if (isCancelled()) {
            throw new CancellationException("user cancel1");
        }
        // || 校验通讯录是否可以同步
        if (syncChecksum() != 0) {
            // A non-zero checksum result ends the task here, and the value stays in result.
            LogUtil.d("DEBUG_TAG", "Checksum校验错误，退出同步");
            return;
        }
        if (isCancelled()) {
            throw new CancellationException("user cancel2");
        }
        // || 判断是否合理通讯录数量→由用户决定是否继续同步
        long thinkTimeBegin1 = System.currentTimeMillis();
        // The user is asked only when 20 or more deletions are pending on one side. A refusal sets
        // result to 10002 or 10003.
        if (!checkIfContinueAndSyncRule()) {
            LogUtil.d("DEBUG_TAG", "用户取消或者删除联系人数量过大，退出同步");
            return;
        }
        if (isCancelled()) {
            throw new CancellationException("user cancel3");
        }
        // 判断本地与云端数据是否一致,若无变化,则不继续同步,直接退出
        if (!checkIfDataChanged()) {
            // Stops when no contact, group or photo list shows a difference. bDoDataChanged is
            // then false, so saveStatus skips the snapshot unless no checksum map is stored yet.
            LogUtil.d("DEBUG_TAG", "没有数据变化，退出同步");
            return;
        }
        if (isCancelled()) {
            throw new CancellationException("user cancel4");
        }


        // Refuses a restore with an empty cloud or a backup with an empty device; two-way sync
        // always passes. result is left unchanged here.
        if (!checkIfValidSyncType()) {
            LogUtil.d("DEBUG_TAG", "用户取消或者删除联系人数量过大，退出同步");
            return;
        }
        LogUtil.d("DEBUG_TAG", "user choose Think####:"
                + (System.currentTimeMillis() - thinkTimeBegin1));
        if (isCancelled()) {
            throw new CancellationException("user cancel5");
        }
        // Hands the checksum replies to the mocker so it can estimate the transfer stages. The
        // stages then run contact, group, photo, each only if the previous one left result at 0.
        startSyncProgressSimulation();

        // && 同步联系人
        if (syncContact() == 0) {
            if (isCancelled()) {
                throw new CancellationException("user cancel6");
            }
            // &&  同步群组信息
            if (syncGroup() == 0) {
                // 是否判断要进行同步头像
                if (isDoSyncPhoto()) {
                    if (isCancelled()) {
                        throw new CancellationException("user cancel7");
                    }
                    // && 同步头像
                    syncPhoto();
                }
            }
        }
    }

    /**
     * Fetches the server version and picks one of three ways to fill the checksum fields, then
     * returns result, which is 0 on success.
     */
    protected int syncChecksum() throws IOException, BusinessException,
            UserCancelException {
        checkCancelOperation();
        long beginChecksum = System.currentTimeMillis();
        // 1.校验版本号
        currentCloudVersion = doFetchServerVersion();
        long lastSyncVirsion = ContactDButil.readLastServerVersion();
        checkCancelOperation();
        setProgressStep(ONGOING_C_SYNC_CHECKSUM);
        // This rule may have been written moments earlier by checkLocalCloudData in the same run,
        // when one side was empty.
        int ruleType = SettingTools.readInt("CONTACT_SYNC_RULE", 0);
        // 2.版本号没有发生变化，进入快速同步
        if (currentCloudVersion == lastSyncVirsion
                && SettingTools.readBoolean(
                "CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED",
                false)
                && PrivateContactData.containsContactSid(getUserName())) {
            // Fast path. It is taken when the cloud version equals the last synced one, the
            // previous sync left equal counts (validateLocalCloudStatus sets the allowed flag) and
            // server ids are stored. Otherwise an empty cloud with local contacts under the LOCAL
            // rule takes the first-backup path, and every other case runs a full server checksum.
            this.checksumWhenCloudNoChange(isDoSyncPhoto());
        } else
            // 3.如果服务器端没有数据，本地有备份数据，规则为本地覆盖，云端进入首次备份
            if (cloudContactCount == 0
                    && localContactCount > 0
                    && ruleType == CONTACT_RULE_LOCAL) {// 首次备份
                // 进入首次备份
                this.checksumFirstBackupCloudNoData(isDoSyncPhoto());
            } else {
                // 正常同步
                this.checksumWhenCloudChange(isDoSyncPhoto());
            }
        LogUtil.d("DEBUG_TAG", "endChecksum:"
                + (System.currentTimeMillis() - beginChecksum));
        // The chosen checksum path set result. Exceptions thrown there skip this return.
        return result;
    }

    /**
     * 1.同步完成之后, sync type == 1，同步之后记录CONTACT_SYNC_TYPE记录为true，记录同步时间<br>
     * 2.同步完成之后, sync type == 2，记录CONTACT_SYNC_TYPE为false，然后同步时间<br>
     */
    @Override
    protected void notifyFinish() {
        // Runs when the pipeline ends or stops early. The date, version and snapshot helpers check
        // result == 0 themselves. The local change reset, the cache clear and the persist inside
        // saveStatus run in every case.
        recordSyncTime();
        // 重置为默认值
        ContactMetadataManagerImpl.getInstance().resetLastestLocalChange();
        ContactRuntimeCacheHolder.getInstance().clearCache();
        saveLastestSyncInfo();
        asyncSaveStatus();
        progressMocker.endProgress();
        // Moving to Integer.MAX_VALUE makes notifyStepProgress report 100, whatever step came
        // before.
        setProgressStep(Integer.MAX_VALUE);
        // thinkTime is the resolver wait measured in checkIfContinueAndSyncRule, so the second
        // figure leaves out time spent waiting on the user.
        LogUtil.d("DEBUG_TAG", "++++++++++++++++++TotalTime:"
                + (System.currentTimeMillis() - startTime));
        LogUtil.d("DEBUG_TAG", "++++++++++++++++++SyncTime = TotalTime - ThinkTime:"
                + (System.currentTimeMillis() - startTime - thinkTime));
        super.notifyFinish();
    }

    /**
     * For backup, any contact in the server delete list also forces the photo stage, even when no
     * photo changed. For restore and two-way sync, only the photo reply's own flag decides.
     */
    private boolean isPhotoChanged() {
        int syncType = resolveContactSyncType();
        boolean hasChange = false;
        if (CONTACT_SYNC_TYPE_BACKUP == syncType) {
            //备份场景，联系人未删除并且头像没有修改，不用同步头像
            List<Long> delList = contactChecksumResponse.getContactSDel();
            hasChange = portraitChecksumResponse.isPhotoChanged() || delList.size() > 0;
        } else {
            hasChange = portraitChecksumResponse.isPhotoChanged();
        }
        return hasChange;
    }


    /**
     * 校验同步类型是否有效
     *
     * @return true:有效，false:无效
     */
    private boolean checkIfValidSyncType() {
        //检测是否有效的同步操作
        //备份的时候备份区为0，还原的时候还原区为0
        int syncType = resolveContactSyncType();
        // Example: a restore with cloudContactCount 0 returns false, so startTask stops before any
        // performer runs.
        if (CONTACT_SYNC_TYPE_RESTORE == syncType) {
            return cloudContactCount > 0 ? true : false;
        } else if (CONTACT_SYNC_TYPE_BACKUP == syncType) {
            return localContactCount > 0 ? true : false;
        } else {
            return true;
        }
    }

    /**
     * Gives the mocker both replies before the transfer stages start, so its estimate can use the
     * sizes of the changed lists.
     */
    private void startSyncProgressSimulation() {
        progressMocker.setContactChecksum(contactChecksumResponse);
        progressMocker.setPortraitChecksum(portraitChecksumResponse);
        progressMocker.estimateProgress();
    }

    /**
     * Only backup and restore record the date, formatted yyyy-MM-dd, and set CONTACT_SYNC_TYPE:
     * true for backup, false for restore. Two-way sync and failed runs leave both settings
     * untouched.
     */
    private void recordSyncTime() {
        // 约定备份/还原 没有提示框问题
        if (result == 0) {
            int syncType = resolveContactSyncType();
            if (CONTACT_SYNC_TYPE_BACKUP == syncType) {
                SettingTools.saveString("CONTACT_SYNC_TIME",
                        new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()));
                SettingTools.saveBoolean("CONTACT_SYNC_TYPE", true);
            } else if (CONTACT_SYNC_TYPE_RESTORE == syncType) {
                SettingTools.saveString("CONTACT_SYNC_TIME",
                        new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()));
                SettingTools.saveBoolean("CONTACT_SYNC_TYPE", false);
            }
        }
    }

    // *******************************************************************************************
    // *******************************************************************************************
    //
    // 检查其它功能,如checksum,检查合法性等
    //
    // *******************************************************************************************
    // *******************************************************************************************

    private RawContactDao contactDao = BizFactory.newRawContactDao();

    private GroupDaoImpl groupDao = new GroupDaoImpl(getUserName());

    /**
     * Receives the overall percentage through onTaskUpdateProgress and calls back onMockProgress
     * with the smoothed value. pauseProgress and resumeProgress bracket the user prompt.
     */
    private ProgressMocker progressMocker = new ProgressMocker(this);

    /**
     * 根据联系人、群组、头像的checksum结果判断本地与云端数据是否有变化
     *
     * @return true表示需继续进行同步
     * @throws UserCancelException
     */
    private boolean checkIfDataChanged() throws UserCancelException {

        // Checks run contact, then group, then photo, and stop at the first difference.
        // Cancellation is checked between them.
        checkCancelOperation();
        boolean shouldSync = isContactChecksumSync(this.contactChecksumResponse);
        checkCancelOperation();
        if (!shouldSync) {
            shouldSync = isGroupChecksumSync(this.groupChecksumRespnse);
        }
        checkCancelOperation();
        // Photo differences count only when photo sync is enabled.
        if (!shouldSync && isDoSyncPhoto()) {
            shouldSync = isProtraitChecksumSync(this.portraitChecksumResponse);
        }
        checkCancelOperation();
        // These calls only move the step to 8 and then 9, which carries the bar to about 24 before
        // the contact stage.
        if (shouldSync) {
            mockEncrpyt();
            mockGzip();
        }
        // saveStatus, saveLastestSyncInfo and validateLocalCloudStatus read this flag to decide
        // whether to refresh the snapshot, the version and the counts.
        bDoDataChanged = shouldSync;
        return shouldSync;
    }

    /**
     * Simulated progress for the local-only checksum path. It adds 0.05 every 100 ms, so if left
     * alone it reports about 20 steps over roughly two seconds. It stops early when doingNetWork
     * is cleared, the task is cancelled or the value passes 1.
     */
    Runnable virtualNetWork = new Runnable() {
        float step = 0.05f;

        @Override
        public void run() {
            int time = 100;
            float netProgress = 0;
            while (doingNetWork) {
                if (isCancelled()) {
                    break;
                }
                netProgress += step;
                if (netProgress > 1f) {
                    break;
                }
                notifyStepProgress(netProgress);
                try {
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * volatile because the task thread writes this flag and the pool thread running virtualNetWork
     * reads it.
     */
    private volatile boolean doingNetWork = true;

    /**
     * Calling shutdown() right after execute lets the one queued task finish and then lets the
     * pool's thread end, so no executor is left behind.
     */
    private void startVirtualChecksumTask() {
        doingNetWork = true;
        java.util.concurrent.ExecutorService fs = Executors
                .newFixedThreadPool(1);
        fs.execute(virtualNetWork);
        // 任务执行完后释放线程
        fs.shutdown();
    }

    /**
     * Only clears the flag. The ticker sees it at its next loop check, up to 100 ms later.
     */
    private void stopVirtualChecksumTask() {
        doingNetWork = false;
    }

    /**
     * Builds the contact checksum from the local change record instead of asking the server. The
     * request lists only the local deletions by server id and is tagged with session
     * cloudNoChange. The contact performer later gets this request and reply through
     * checksumPerformer. Group and photo checksums still go to the server.
     */
    private void checksumWhenCloudNoChange(boolean isDoPhoto) throws BusinessException, IOException {
        startVirtualChecksumTask();
        long t1 = System.currentTimeMillis();
        LocalChange local = queryLocalChange();
        this.contactChecksumResponse = new ContactChecksumMocker().checksum(local);
        this.checksumPerformer = new ContactChecksumPerformer(this);
        SyncChecksumRequest request = new SyncChecksumRequest();
        for (Long sid : local.delList) {
            request.addContactLocalDeleteSid(sid);
        }
        request.setChecksumSession("cloudNoChange");
        checksumPerformer.setChecksumRequest(request);
        checksumPerformer.setChecksumResponse(contactChecksumResponse);
        long t2 = System.currentTimeMillis();
        LogUtil.d("DEBUG_TAG", "mock contact checksum:" + (t2 - t1));
        groupPhotoChecksum(isDoPhoto);
        stopVirtualChecksumTask();
        LogUtil.d("DEBUG_TAG", "mock group photo checksum:"
                + (System.currentTimeMillis() - t2));
    }

    /**
     * Asks the metadata manager for the latest local changes, passing this task. notifyFinish and
     * checkLocalCloudData reset that record.
     */
    private LocalChange queryLocalChange() {
        ContactMetadataManagerImpl manager = ContactMetadataManagerImpl.getInstance();
        return manager.getLastestLocalChange(this);
    }

    /**
     * Used when the cloud is empty and the LOCAL rule applies, so no contact or group checksum is
     * sent. Both replies are built from a JSON object holding result 0. Sync type 1 makes
     * isContactChecksumSync report a change even though every list is empty.
     */
    private void checksumFirstBackupCloudNoData(boolean isDoPhoto) throws BusinessException,
            IOException {
        long start = System.currentTimeMillis();
        try {
            JSONObject json = new JSONObject();
            json.put("result", 0);// 表示成功
            // 此处返回通讯录数据结构
            this.contactChecksumResponse = new SyncChecksumResponse(json.toString());
            this.contactChecksumResponse.setSyncType(1);
            this.checksumPerformer = new ContactChecksumPerformer(this);
            SyncChecksumRequest request = new SyncChecksumRequest();
            this.checksumPerformer.setChecksumRequest(request);
            this.checksumPerformer.setChecksumResponse(this.contactChecksumResponse);
            this.groupChecksumRespnse = new SyncChecksumResponse(json.toString());
            // 备份头像数据
            if (isDoPhoto) {
                // A failed photo checksum sets result to 2 and throws with code 23, the same code
                // groupPhotoChecksum uses for photos.
                doPortraitChecksum();
                if (isChecksumError(portraitChecksumResponse)) {
                    result = 2;
                    throw new BusinessException("", Integer.valueOf(23));
                }
            }
        } catch (JSONException e) {
            throw new BusinessException(e);
        }
        LogUtil.d("DEBUG_TAG", "checksumFirstBackupCloudNoData checksum:"
                + (System.currentTimeMillis() - start));
    }

    private void checksumWhenCloudChange(boolean isDoPhoto) throws BusinessException, IOException {
        // && checksum
        doContactChecksum();
        // The contact checksum result gates the rest. On failure, the group and photo checksums
        // are skipped and syncChecksum returns that result.
        if (result != 0) {
            return;
        }
        groupPhotoChecksum(isDoPhoto);
    }

    /**
     * A failed group checksum sets result to 2 and throws with code 24. A failed photo checksum
     * sets result to 2 and throws with code 23. The photo checksum runs when isDoSyncPhoto() is
     * true at this point.
     */
    private void groupPhotoChecksum(boolean isDoPhoto) throws IOException, BusinessException,
            UserCancelException {
        // && 群组
        doGroupChecksum();
        if (isChecksumError(groupChecksumRespnse)) {
            this.result = 2;
            String msg = this.groupChecksumRespnse == null ? "groupChecksumRespnse is null"
                    : this.groupChecksumRespnse.toString();
            throw new BusinessException(msg, Integer.valueOf(24));
        }
        checkCancelOperation();
        // && 头像
        if (isDoSyncPhoto()) {
            doPortraitChecksum();
            if (isChecksumError(portraitChecksumResponse)) {
                this.result = 2;
                String msg = this.portraitChecksumResponse == null ? "portraitChecksumResponse is null"
                        : this.portraitChecksumResponse.toString();
                throw new BusinessException(msg, Integer.valueOf(23));
            }
        }
        checkCancelOperation();
    }

    /**
     * 判断指定sync checksum protocol层是否发生变化
     */
    private boolean isGroupChecksumSync(SyncChecksumResponse groupResponse) {
        // A missing reply counts as no change. Only the client diff, server add and server diff
        // lists are summed; group deletions are not counted.
        if (groupResponse == null) {
            return false;
        }
        int count = groupResponse.getGroupCDiff().size()
                + groupResponse.getGroupSAdd().size()
                + groupResponse.getGroupSDiff().size();
        return count > 0;
    }

    /**
     * 判断指定portrait checksum protocol层是否发生变化
     */
    private boolean isProtraitChecksumSync(PhotoChecksumResponse portraitChecksum) {
        // Adds the size of the client diff list to the lengths of the server add and server diff
        // entries. Any non-zero total means photos must sync.
        if (portraitChecksum == null) {
            return false;
        }
        int photoCount = portraitChecksum.getPortraitCDiff().size()
                + portraitChecksum.getPortraitSAdd().length()
                + portraitChecksum.getPortraitSDiff().length();
        return photoCount > 0;
    }

    /**
     * 判断指定contact的checksum protocol是否发生变化
     */
    private boolean isContactChecksumSync(
            SyncChecksumResponse contactChecksumResponse) {
        // Sums all six add, delete and diff lists. Sync type 1, set on the first-backup path,
        // forces true even when every list is empty.
        if (contactChecksumResponse == null) {
            return false;
        }
        int contactCAddCount = contactChecksumResponse.getContactCAdd().size();
        int contactCDelCount = contactChecksumResponse.getContactCDel().size();
        int contactCDiffCount = contactChecksumResponse.getContactCDiff().size();
        int contactSAddCount = contactChecksumResponse.getContactSAdd().size();
        int contactSDelCount = contactChecksumResponse.getContactSDel().size();
        int contactSDiffCount = contactChecksumResponse.getContactSDiff().size();
        // 如果是首次备份,则认为必须同步
        return contactChecksumResponse.getSyncType() == 1 ||
                contactCAddCount + contactCDelCount + contactCDiffCount +
                        contactSAddCount + contactSDelCount + contactSDiffCount > 0;
    }

    /**
     * 检查是否继续下一步<br>
     * 本地或云端删除的联系人数量超过预定值则要求用户选择
     *
     * @return true表示继续，false表示中止
     */
    private boolean checkIfContinueAndSyncRule() {
        // The threshold is 20 on each side. Example: 19 client deletions and 0 server deletions
        // continue without asking, while 25 client deletions need a resolver answer.
        int localAdd = contactChecksumResponse.getContactCDel().size();
        int cloudAdd = contactChecksumResponse.getContactSDel().size();
        boolean isContinue = false;
        if (localAdd < 20
                && cloudAdd < 20) {
            isContinue = true;
        } else if (problemResolver != null) {
            progressMocker.pauseProgress();
            long a = System.currentTimeMillis();
            Object obj = problemResolver.resolve(PROBLEM_SYNC_RULE_CONTINUE,
                    null);
            thinkTime = System.currentTimeMillis() - a;
            progressMocker.resumeProgress();
            // Any answer that is not a Boolean, including null, leaves isContinue false.
            if (obj != null && obj instanceof Boolean) {
                isContinue = (Boolean) obj;
            }
        }
        // Copying the answer into bDoDataChanged makes a refused run count as unchanged.
        bDoDataChanged = isContinue;
        // Codes: 10002 when the client delete list reached 20, otherwise 10003 for the server
        // list. When both lists reached 20, the client side decides the code.
        if (!isContinue) {
            // 需要用户确认才能删除联系人，如果提示删除，算取消还是提示框也算取消，待定，这里当作取消
            result = localAdd >= 20 ? 10002 : 10003;
        }
        return isContinue;
    }

    /**
     * A null reply counts as an error, and so does any non-zero result field.
     */
    private boolean isChecksumError(ContactProtocol checksum) {
        return checksum == null || checksum.getResult() != 0;
    }

    /**
     * 检查本地、云端联系人数量,判断本次是否需要同步<br>
     * 两端都无数据时不同步;有一端无数据时清除本地同步记录,并根据同步类型决定是否继续,同时更新同步规则
     *
     * @return <b>true</b>继续进行后续操作,<b>false</b>不需要进行进行
     */
    private boolean checkLocalCloudData() throws IOException, BusinessException {
        // Refreshes the contact cache before counting. Progress in step 2 goes 0.2, 0.4, 0.6 and
        // 0.8, which show as overall 1, 2, 3 and 4 because notifyStepProgress truncates 1 + 4 ×
        // fraction.
        ContactRuntimeCacheHolder.getInstance().tryRereshContactCache();
        long start = System.currentTimeMillis();
        setProgressStep(ONGOING_BEGIN_SYNC);
        notifyStepProgress(0.2f);
        cloudContactCount = doFetchServerContactCount();
        long fetchLocalCountTime = System.currentTimeMillis();
        notifyStepProgress(0.4f);
        localContactCount = contactDao.queryLocalContactNumber();
        LogUtil.d("DEBUG_TAG",
                "fetchLocalCount:"
                        + (System.currentTimeMillis() - fetchLocalCountTime));
        notifyStepProgress(0.6f);
        // Both sides empty: wipe the stored ids and versions and skip the sync without touching
        // result.
        if (cloudContactCount == 0 && localContactCount <= 0) {
            clearContactPrivateData();
            // 两端无数据,无需处理
            return false;
        } else if (cloudContactCount == 0 || localContactCount == 0) {
            //有一端没有数据
            clearContactPrivateData();
            // 更新本地偏移量
            ContactMetadataManagerImpl.getInstance().resetLastestLocalChange();
            // One side empty: the stored ids and the local change offset are reset so the next
            // comparison starts fresh. A backup with no device contacts or a restore with an empty
            // cloud then stops. Otherwise the rule becomes CLOUD when the device is empty and
            // LOCAL when the cloud is empty; that rule later selects the first backup or the
            // one-way performers.
            int syncType = resolveContactSyncType();
            //备份却无本地数据或者还原却无云端数据
            if ((localContactCount == 0 && syncType == CONTACT_SYNC_TYPE_BACKUP)
                    || (cloudContactCount == 0 && syncType == CONTACT_SYNC_TYPE_RESTORE)) {
                return false;
            }
            // 更新完成标识
            SettingTools
                    .saveInt("CONTACT_SYNC_RULE",
                            localContactCount == 0 ? CONTACT_RULE_CLOUD : CONTACT_RULE_LOCAL);
            //如果有一端没有数据，直接同步
            notifyStepProgress(0.8f);
            LogUtil.d("DEBUG_TAG", "validate time:" + (System.currentTimeMillis() - start));
            return true;
        }
        notifyStepProgress(0.8f);
        LogUtil.d("DEBUG_TAG", "validate time:" + (System.currentTimeMillis() - start));
        return true;
    }

    /**
     * 取消
     */
    @Override
    public void cancel() {
        // Each performer is cancelled only if it was created, and then the base class cancel runs.
        if (checksumPerformer != null) {
            checksumPerformer.cancel();
        }
        if (contactPerformer != null) {
            contactPerformer.cancel();
        }
        if (groupPerformer != null) {
            groupPerformer.cancel();
        }
        if (photoPerformer != null) {
            photoPerformer.cancel();
        }
        super.cancel();
    }

    // *******************************************************************************************
    // *******************************************************************************************
    //
    // 联系人 checksum相关
    //
    // *******************************************************************************************
    // *******************************************************************************************

    private long thinkTime;

    /**
     * Reads the performer's params, reply and result after start() returns. A new performer
     * replaces any earlier one so that cancel() reaches it. The bundle is assigned under the same
     * lock getParams holds.
     */
    private void doContactChecksum() {
        long start = System.currentTimeMillis();
        this.checksumPerformer = new ContactChecksumPerformer(this);
        this.checksumPerformer.start();
        synchronized (this) {
            contactChecksumBundle = this.checksumPerformer.getParams();
        }
        this.contactChecksumResponse = this.checksumPerformer
                .getChecksumResponse();
        this.result = this.checksumPerformer.getResult();
    }

    // *******************************************************************************************
    // *******************************************************************************************
    //
    // 群组相关
    //
    // *******************************************************************************************
    // *******************************************************************************************

    private void doGroupChecksum() throws IOException, BusinessException {
        // The local build is reported under step 4 and the server round trip under step 5, which
        // is 10–14 overall. An unparseable reply sets result to 2 and throws; the caller judges a
        // parsed reply that carries a non-zero result.
        setProgressStep(ONGOING_G_SYNC_CHECK_LOCAL);
        long t2 = System.currentTimeMillis();
        SyncChecksumRequest request = this.buildGroupCheckSumRequest();
        long t3 = System.currentTimeMillis();
        LogUtil.d("DEBUG_TAG", "buildGroupEnd:" + (t3 - t2));
        LogUtil.d("doGroupChecksum", "doGroupChecksum  checksum" + "  " + System.currentTimeMillis());
        BizURIRoller uriRoller = this.getURIRoller("v5/checksum.action");
        setProgressStep(ONGOING_G_SYNC_CHECK_SERVER);
        String checksumResponse = this.postForText(uriRoller, request.toBytes(), true);
        try {
            this.groupChecksumRespnse = new SyncChecksumResponse(checksumResponse);
        } catch (JSONException e) {
            this.result = 2;
            throw new BusinessException(e);
        }
        LogUtil.d("DEBUG_TAG", "group ChecksumResponse:" + (System.currentTimeMillis() - t3));
    }

    /**
     * The performer is chosen by direction and rule. It receives checksumPerformer, whose request
     * and reply come from whichever checksum path ran.
     */
    private int syncContact() throws UserCancelException {
        checkCancelOperation();
        long syncContactstart = System.currentTimeMillis();
        setProgressStep(ONGOING_C_SYNC);
        contactPerformer = createContactPerformer(this.checksumPerformer);
        contactPerformer.start();
        synchronized (this) {
            this.contactBundle = contactPerformer.getParams();
        }
        this.result = contactPerformer.getResult();
        LogUtil.d("DEBUG_TAG", "syncContact####:" + (System.currentTimeMillis() - syncContactstart));
        return this.result;
    }

    /**
     * The group performer gets both the contact and the group checksum replies, so it can relate
     * group changes to contact changes in the same run.
     */
    private int syncGroup() throws UserCancelException {
        checkCancelOperation();
        long syncContactstart = System.currentTimeMillis();
        setProgressStep(ONGOING_GROUP_SYNC);
        groupPerformer = createGroupPerformer(contactChecksumResponse, groupChecksumRespnse);
        groupPerformer.start();
        synchronized (this) {
            this.groupBundle = groupPerformer.getParams();
        }
        this.result = groupPerformer.getResult();
        LogUtil.d("DEBUG_TAG", "syncGroup####:" + (System.currentTimeMillis() - syncContactstart));
        return this.result;
    }

    /**
     * Kept so cancel() can reach it. createGroupSyncPerformer also assigns it.
     */
    GroupV2SyncPerformer groupPerformer;

    /**
     * Restore and backup ignore the stored rule; only two-way sync reads CONTACT_SYNC_RULE.
     */
    private GroupV2SyncPerformer createGroupPerformer(SyncChecksumResponse contactChecksumResponse,
                                                      SyncChecksumResponse groupChecksumRespnse) {
        int syncType = resolveContactSyncType();
        if (CONTACT_SYNC_TYPE_RESTORE == syncType) {
            return createGroupRestorePerformer(contactChecksumResponse, groupChecksumRespnse);
        } else if (CONTACT_SYNC_TYPE_BACKUP == syncType) {
            return createGroupBackupPerformer(contactChecksumResponse, groupChecksumRespnse);
        } else {
            return createGroupSyncPerformer(contactChecksumResponse, groupChecksumRespnse);
        }
    }

    private GroupV2SyncPerformer createGroupRestorePerformer(SyncChecksumResponse contactChecksumResponse,
                                                             SyncChecksumResponse groupChecksumResponse) {
        return new GroupRestorePerformer(this, contactChecksumResponse, groupChecksumResponse);
    }

    private GroupV2SyncPerformer createGroupBackupPerformer(SyncChecksumResponse contactChecksumResponse,
                                                            SyncChecksumResponse groupChecksumResponse) {
        return new GroupBackupPerformer(this, contactChecksumResponse, groupChecksumResponse);
    }

    private GroupV2SyncPerformer createGroupSyncPerformer(SyncChecksumResponse contactChecksumResponse,
                                                          SyncChecksumResponse groupChecksumResponse) {
        // Rule values that match no case fall through to the plain two-way performer by default.
        int syncRule = SettingTools.readInt("CONTACT_SYNC_RULE", CONTACT_RULE_AUTO);
        switch (syncRule) {
            case CONTACT_RULE_LOCAL:
                groupPerformer = new GroupV2SyncLocalPerformer(this, contactChecksumResponse, groupChecksumResponse);
                break;
            case CONTACT_RULE_CLOUD:
                groupPerformer = new GroupV2SyncCloudPerformer(this, contactChecksumResponse, groupChecksumResponse);
                break;
            case CONTACT_RULE_AUTO:
            default:
                groupPerformer = new GroupV2SyncPerformer(this, contactChecksumResponse, groupChecksumResponse);
                break;
        }
        return groupPerformer;
    }

    /**
     * The request carries the last synced server version and, for each server id, the titles of
     * the groups the contact belongs to.
     */
    private SyncChecksumRequest buildGroupCheckSumRequest() {
        SyncChecksumRequest groupRequest = new SyncChecksumRequest();
        groupRequest.checkInitContactGroupReq();
        groupRequest.setVersion(ContactDButil.readLastServerVersion());
        final Map<String, List<String>> allGroupsMap = findAllContactGroupReq();
        groupRequest.addGroupByAllGroupsMap(allGroupsMap);
        return groupRequest;
    }

    /**
     * The request sends group titles, not local cids, so loadAllGroup must fill the cid-to-title
     * map before the membership rows are visited.
     */
    private Map<String, List<String>> findAllContactGroupReq() {
        loadAllGroup();
        final Map<String, List<String>> allContactGroupReq = new HashMap<String, List<String>>();
        contactDao.traverseContactGroupData(new RawContactDao.DataVisitor() {

            @Override
            public boolean onVisit(Data data, int current, int total) {
                buildGroupCheckSum(data);
                // Example: current 1 of total 4 reports 0.5 within step 4, which shows as 11
                // overall.
                notifyStepProgress((current + 1.0f) / total);
                return true;
            }

            private void buildGroupCheckSum(Data data) {
                // Contacts with no stored server id are left out of the request.
                String sId = PrivateContactData.getContactSid(data.rawContactId, getUserName());
                if (TextUtils.isEmpty(sId)) {
                    return;
                }
                putSidAndGroup(allContactGroupReq, data, sId);
            }

            private void putSidAndGroup(final Map<String, List<String>> allContactGroupReq, Data data, String sId) {
                // data1 holds the group cid here. Values that are not digits, and cids with no
                // known title, are skipped. Example: rows with cids 3 and 5 for the contact with
                // server id s7, titled A and B, give s7 → [A, B].
                String cid = data.data1;
                if (TextUtils.isEmpty(cid) || !TextUtils.isDigitsOnly(cid)) {
                    return;
                }
                Integer integer = Integer.valueOf(cid);
                String title = groupCid2TitleMap.get(integer);
                // 当前群组中找不到该cid对应的title时跳过
                if (TextUtils.isEmpty(title)) {
                    return;
                }
                // Lists are created on first use for each server id. A contact with two rows for
                // the same group gets that title twice.
                List<String> groups = allContactGroupReq.get(sId);
                if (groups == null) {
                    groups = new ArrayList<String>();
                }
                groups.add(title);
                allContactGroupReq.put(sId, groups);
            }
        });
        return allContactGroupReq;
    }

    private void loadAllGroup() {
        groupDao.traverseAllGroup(new GroupDao.GroupVisitor() {
            @Override
            public boolean onVisit(Group data, int current, int total) {
                // Returns false once the task is cancelled, which asks the traversal to stop.
                groupCid2TitleMap.put(data.cid, data.title);
                groupTitle2CidMap.put(data.title, data.cid);
                return !isCancelled();
            }
        });
    }

    // *******************************************************************************************
    // *******************************************************************************************
    //
    // 头像相关
    //
    // *******************************************************************************************
    // *******************************************************************************************

    BasePhotoSyncPerformer photoPerformer;

    /**
     * Filled while the photo checksum request is built and then passed to the photo performer. It
     * holds the client and server checksums per cid, field ids, and the cids for each client
     * checksum.
     */
    private PhotoSyncCache photoCidLengthCache = new PhotoSyncCache();


    /**
     * Defaults to two-way sync. A non-null resolver answer must be an Integer. The resolver is
     * asked on every call, so each factory and check queries it again.
     */
    private int resolveContactSyncType() {
        int type = CONTACT_SYNC_TYPE_SYNC;//default为双向同步
        if (problemResolver != null) {
            Object obj = problemResolver.resolve(PROBLEM_SYNC_TYPE, null);
            if (obj != null) {
                type = (Integer) problemResolver.resolve(PROBLEM_SYNC_TYPE, null);
            }
        }
        return type;
    }

    /**
     * Makes the same three-way choice as the group and photo factories, so all three stages run in
     * one direction.
     */
    private ContactSyncPerformer createContactPerformer(ContactChecksumPerformer checksumPerformer) {
        int syncType = resolveContactSyncType();
        if (CONTACT_SYNC_TYPE_RESTORE == syncType) {
            return createContactRestorePerformer(checksumPerformer);
        } else if (CONTACT_SYNC_TYPE_BACKUP == syncType) {
            return createContactBackupPerformer(checksumPerformer);
        } else {
            return createContactSyncPerformer(checksumPerformer);
        }
    }

    private ContactSyncPerformer createContactRestorePerformer(ContactChecksumPerformer checksumPerformer) {
        return new ContactRestorePerformer(this, checksumPerformer);
    }

    private ContactSyncPerformer createContactBackupPerformer(ContactChecksumPerformer checksumPerformer) {
        return new ContactBackupPerformer(this, checksumPerformer);
    }

    private ContactSyncPerformer createContactSyncPerformer(ContactChecksumPerformer checksumPerformer) {
        int syncRule = SettingTools.readInt("CONTACT_SYNC_RULE", CONTACT_RULE_AUTO);
        switch (syncRule) {
            case CONTACT_RULE_LOCAL:
                contactPerformer = new ContactSyncLocalPerformer(this, checksumPerformer);
                break;
            case CONTACT_RULE_CLOUD:
                contactPerformer = new ContactSyncCloudPerformer(this, checksumPerformer);
                break;
            case CONTACT_RULE_AUTO:
            default:
                contactPerformer = new ContactSyncPerformer(this, checksumPerformer);
                break;
        }
        return contactPerformer;
    }


    /**
     * Runs only if photo sync is on and isPhotoChanged is true. Otherwise it returns the current
     * result, which is 0 after a successful group stage.
     */
    private int syncPhoto() throws BusinessException, IOException {
        checkCancelOperation();
        if (isDoSyncPhoto() && isPhotoChanged()) {
            long syncStart = System.currentTimeMillis();
            setProgressStep(ONGOING_P_SYNC);
            photoPerformer = createPhotoPerformer(this.photoCidLengthCache, this.portraitChecksumResponse);
            photoPerformer.start();
            this.photoBundle = photoPerformer.getParams();
            this.result = photoPerformer.getResult();
            LogUtil.d("DEBUG_TAG", "syncPhoto####:" + (System.currentTimeMillis() - syncStart));
        }
        return this.result;
    }

    private BasePhotoSyncPerformer createPhotoPerformer(PhotoSyncCache photoCidLengthCache,
                                                        PhotoChecksumResponse portraitChecksumResponse) {
        int syncType = resolveContactSyncType();
        if (CONTACT_SYNC_TYPE_RESTORE == syncType) {
            return createPhotoRestorePerformer(photoCidLengthCache, portraitChecksumResponse);
        } else if (CONTACT_SYNC_TYPE_BACKUP == syncType) {
            return createPhotoBackupPerformer(photoCidLengthCache, portraitChecksumResponse);
        } else {
            return createPhotoSyncPerformer(photoCidLengthCache, portraitChecksumResponse);
        }
    }

    private BasePhotoSyncPerformer createPhotoRestorePerformer(PhotoSyncCache photoCidLengthCache,
                                                               PhotoChecksumResponse portraitChecksumResponse) {
        return new PhotoRestorePerformer(this, photoCidLengthCache, portraitChecksumResponse);
    }

    private BasePhotoSyncPerformer createPhotoBackupPerformer(PhotoSyncCache photoCidLengthCache,
                                                              PhotoChecksumResponse portraitChecksumResponse) {
        // Only the backup performer also receives the contact checksum reply.
        return new PhotoBackupPerformer(this, photoCidLengthCache, portraitChecksumResponse, contactChecksumResponse);
    }

    private BasePhotoSyncPerformer createPhotoSyncPerformer(PhotoSyncCache photoCidLengthCache,
                                                            PhotoChecksumResponse portraitChecksumResponse) {
        int syncRule = SettingTools.readInt("CONTACT_SYNC_RULE", CONTACT_RULE_AUTO);
        switch (syncRule) {
            case CONTACT_RULE_LOCAL:
                photoPerformer = new PhotoSyncLocalPerformer(this, photoCidLengthCache, portraitChecksumResponse);
                break;
            case CONTACT_RULE_CLOUD:
                photoPerformer = new PhotoSyncCloudPerformer(this, photoCidLengthCache, portraitChecksumResponse);
                break;
            case CONTACT_RULE_AUTO:
            default:
                photoPerformer = new PhotoSyncPerformer(this, photoCidLengthCache, portraitChecksumResponse);
                break;
        }
        return photoPerformer;
    }

    /**
     * Counts both sides again only when data changed; otherwise it keeps the counts from
     * checkLocalCloudData. Equal counts allow the next run's fast path in syncChecksum; for
     * example, 120 in the cloud and 118 locally turn it off.
     */
    private void validateLocalCloudStatus() {
        if (bDoDataChanged) {
            cloudContactCount = ContactUtil.doQueryCloudContactNumber();
            localContactCount = contactDao.queryLocalContactNumber();
        }
        if (cloudContactCount != localContactCount) {
            SettingTools.saveBoolean(
                    "CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED", false);
        } else {
            SettingTools.saveBoolean(
                    "CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED", true);
        }
    }

    /**
     * CONTACT_SYNC_TASK_TYPE defaults to 2, which saves on a background thread. Any other value
     * saves on the calling thread before notifyFinish goes on.
     */
    private void asyncSaveStatus() {
        // 更新同步成功, 保存缓存信息
        if (problemResolver != null) {
            problemResolver.resolve(PROBLEM_SYNC_CONTACT_SAVE_STATUS_BEGIN, null);
        }
        int taskType = SettingTools.readInt("CONTACT_SYNC_TASK_TYPE", 2);
        if (taskType == 2) {
            saveStatusInBackground();
        } else {
            saveStatus();
        }
    }

    /**
     * bDoingSnapshot is raised before the thread starts and cleared in finally, so it drops even
     * if saveStatus throws.
     */
    private void saveStatusInBackground() {
        bDoingSnapshot = true;
        LeRunnable run = new LeRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    saveStatus();
                } finally {
                    bDoingSnapshot = false;
                }
            }
        }, "saveStatusInBackground");
        run.start(2);
    }

    /**
     * The snapshot and checksum refresh run only on success, and only when data changed or no
     * checksum map is stored yet. Private data is persisted in every case. Exceptions and Errors
     * are logged, not rethrown.
     */
    private void saveStatus() {
        try {
            // 刷新联系人缓存
            ContactRuntimeCacheHolder.getInstance().tryRereshContactCache();
            if (result == 0 && bDoDataChanged
                    || result == 0
                    && PrivateContactData.isContactChecksumEmpty()) {
                // The snapshot comes first. Resetting the rule to AUTO then ends the one-way mode
                // chosen when one side was empty, and the equal-count flag is recomputed last.
                doSnapshotRawContact();
                // 更新完成标识
                SettingTools.saveInt("CONTACT_SYNC_RULE", CONTACT_RULE_AUTO);
                SettingTools.saveBoolean("CONTACT_SYNC_NOTIFY_USER_CHOOSE", false);
                saveContactChecksumValue();
                validateLocalCloudStatus();
            }
            PrivateContactData.persist(mContext);
            if (problemResolver != null) {
                problemResolver.resolve(PROBLEM_SYNC_CONTACT_SAVE_STATUS_END, null);
            }
            if (checksumPerformer != null && checksumPerformer.getChecksumRequest() != null) {
                LogUtil.i(checksumPerformer.getChecksumRequest().toString());
            }
            if (contactChecksumResponse != null) {
                LogUtil.i(contactChecksumResponse.toString());
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (Error er) {
            LogUtil.e(er);
        }
    }

    /**
     * Rebuilds the stored versions from non-deleted device contacts that have a sourceid, and
     * drops the stored server id of every other known cid. Example: stored ids for cids 1, 2 and
     * 3, with only 1 and 3 present with a sourceid, keep versions for 1 and 3 and delete the id of
     * 2.
     */
    private void doSnapshotRawContact() {
        // 保存联系人状态数据
        PrivateContactData.clearRawContactVersion(getUserName());
        Map<Integer, ?> map = PrivateContactData.getClonedContactData(getUserName()).keyMap();
        // Copied into a new set so the removals below do not change the key set of the map taken
        // from the cloned data.
        final Set<Integer> temp = new HashSet<Integer>(map.keySet());
        contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {

            @Override
            public boolean onVisit(RawContact data, int current, int total) {

                // 只记录有sourceid的联系人
                if (!TextUtils.isEmpty(data.sourceid)) {
                    PrivateContactData.setRawContactVersion(data.cid, data.version, getUserName());
                    temp.remove(data.cid);
                }
                return true;
            }
        }, "deleted = 0", null);


        for (Integer cid : temp) {
            PrivateContactData.delContactSid(cid, getUserName());
        }
    }

    /**
     * Runs only on success. When data changed, the server version is fetched again after the sync;
     * otherwise the version read in syncChecksum is kept. Values of 0 or below are not written.
     */
    private void saveLastestSyncInfo() {
        if (result != 0) {
            return;
        }
        if (bDoDataChanged) {
            currentCloudVersion = ContactUtil.getServerVersion();
        }
        if (currentCloudVersion > 0) {
            ContactDButil.writeLastServerVersion(mContext, currentCloudVersion);
            SettingTools.saveString("CONTACT_LAST_SYNC_USER",
                    getUserName());
        }
    }

    @Override
    protected String getDefaultTrackType() {
        return "V1_CONTACT_SYNC_DEFAULT_FINISH";
    }

    @Override
    protected boolean isTrackEvent() {
        return true;
    }

    /**
     * Computes checksums for all contacts, traces how many were merged under taskId, and stores
     * the per-contact checksum map for this user in private data.
     */
    protected void saveContactChecksumValue() {
        ContactChangeVerifyChecksumBuilder builder = new ContactChangeVerifyChecksumBuilder(this);
        ContactChecksumBuilder.ChecksumResult checksumResult = builder.buidChecksum();
        V5TraceEx.INSTANCE.traceDebug("autoMerge", "merge:" + checksumResult.mergedNum, taskId);
        Map<Integer, CheckSumVO> allContactChecksumObjectMap = checksumResult.allContactChecksumObjectMap;
        PrivateContactData.setContactChecksumMap(mContext, getUserName(), allContactChecksumObjectMap);
    }

    /**
     * The request is built, filling the photo cache, before the enable check. If photo sync is off
     * by then, an empty reply is stored and nothing is posted. Steps 6 and 7 cover 14–22 overall.
     */
    private void doPortraitChecksum() throws IOException, BusinessException {
        setProgressStep(ONGOING_P_SYNC_CHECK_LOCAL);
        long t1 = System.currentTimeMillis();
        // 1.build portrait checksum request
        PhotoChecksumRequest request = this.buildPortraitCheckSumRequest();
        if (!isDoSyncPhoto()) {
            portraitChecksumResponse = new PhotoChecksumResponse();
            LogUtil.d("PhotoSync", "中断头像checksum");
            return;
        }
        long t2 = System.currentTimeMillis();
        LogUtil.d("DEBUG_TAG", "buildPortraitEnd:" + (t2 - t1));
        BizURIRoller uriRoller = this
                .getURIRoller("v5/photo/checksum.action");

        // 2.fire checksum & get response
        setProgressStep(ONGOING_P_SYNC_CHECK_SERVER);
        String checksumResponse = this.postForText(uriRoller, request.toBytes(), true);
        try {
            this.portraitChecksumResponse = new PhotoChecksumResponse(checksumResponse);
        } catch (JSONException e) {
            result = 2;
            throw new BusinessException(e);
        }
        LogUtil.d("DEBUG_TAG", "portrait ChecksumResponse:" + (System.currentTimeMillis() - t2));
    }


    /**
     * Loads every photo row, reads the matching raw contacts in one query, then checksums each
     * photo and reports progress under step 6.
     */
    private PhotoChecksumRequest buildPortraitCheckSumRequest() throws IOException {
        PhotoChecksumRequest request = new PhotoChecksumRequest();
        request.checkInitPortraitReq();
        request.checkInitContactGroupReq();
        request.setVersion(ContactDButil.readLastServerVersion());
        final Map<Integer, RawContact> rawContactMap = new HashMap<Integer, RawContact>();
        final List<Data> phoneList = new ArrayList<Data>();
        final StringBuilder sb = new StringBuilder();
        long b4Query = System.currentTimeMillis();
        phoneList.addAll(queryContactPhotoDatas());
        long endQueryPortrait = System.currentTimeMillis();
        LogUtil.d("DEBUG_TAG", "query contact protrait :"
                + (endQueryPortrait - b4Query));
        // The id list is built only when there are rows. Ids 4 and 9 become ",4,9", and
        // deleteCharAt(0) turns that into "4,9" for the _id in (...) selection; on an empty
        // builder, deleteCharAt(0) would throw.
        if (phoneList.size() > 0) {
            for (Data data : phoneList) {
                sb.append(",");
                sb.append(data.rawContactId);
            }
            sb.deleteCharAt(0);
            // 2.查出所有有头像联系人的rawcontact
            contactDao.traverseRawContacts(
                    new RawContactDao.RawContactVisitor() {
                        @Override
                        public boolean onVisit(RawContact data, int current, int total) {
                            rawContactMap.put(data.cid, data);
                            return true;
                        }
                    }, "_id in (" + sb.toString() + ")", null);
            long endQueryRawContact = System.currentTimeMillis();
            LogUtil.d("DEBUG_TAG", "query endQueryRawContact :"
                    + (endQueryRawContact - endQueryPortrait));
            // 3.遍历所有头像data
            int dataIndex = 0;
            final int dataSize = phoneList.size();
            for (Data data : phoneList) {
                dataIndex++;
                buildPortraitCheckSum(request, data, rawContactMap);
                // dataIndex counts from 1, so the last row reports exactly 1.0.
                notifyStepProgress((float) dataIndex / dataSize);
            }
            LogUtil.d("DEBUG_TAG", "query endBuild :"
                    + (System.currentTimeMillis() - endQueryRawContact));
        }
        return request;
    }

    private List<Data> queryContactPhotoDatas() {
        final List<Data> portraitDataList = new ArrayList<Data>();
        contactDao.traverseContactPhotoData(new RawContactDao.DataVisitor() {

            @Override
            public boolean onVisit(Data data, int current, int total) {
                portraitDataList.add(data);
                // Keeps collecting rows until the task is cancelled.
                return !isCancelled();
            }

        });
        return portraitDataList;
    }

    /**
     * clientLen is the Adler-32 of the stored photo bytes. serverLen is reused from the saved
     * portrait when clientLen matches it. Otherwise it is computed from the contact photo stream,
     * or set to clientLen when there is no stream, and then saved. Rows without bytes or without a
     * loaded raw contact add nothing.
     */
    private void buildPortraitCheckSum(PhotoChecksumRequest request, Data data,
                                       Map<Integer, RawContact> rawContactMap) throws IOException {
        String sId = PrivateContactData.getContactSid(data.rawContactId, getUserName());
        RawContact rawContact = rawContactMap.get(data.rawContactId);
        byte[] bytes = data.data15;
        String serverLen;
        if (bytes != null && bytes.length > 0 && rawContact != null) {
            int cid = data.rawContactId;
            String clientLen = String.valueOf(CrcAdlerUtil.computeAdler32(bytes));
            ContactPortrait cp = PrivateContactData.getContactPortrait(data.rawContactId, getUserName());
            if (cp != null && clientLen.equals(cp.clientAdler)) {
                serverLen = cp.serverAdler;
            } else {
                LogUtil.d("DEBUG_TAG", "invoke ContactPhotoProxy.getContactPhotoLength");
                InputStream contactPhoto = ContactPhotoProxy
                        .openContactPhotoInputStream(mContext, rawContact.contactId, true);
                if (contactPhoto != null) {
                    serverLen = String.valueOf(CrcAdlerUtil.computeAdler32(contactPhoto));
                } else {
                    serverLen = clientLen;
                }
                cp = ContactPortrait.build(cid, serverLen, clientLen);
                PrivateContactData.saveContactPortrait(mContext, cp, getUserName());
            }
            // Contacts with a server id are keyed by it; the others are keyed by raw contact id.
            if (TextUtils.isEmpty(sId)) {
                request.addClientPortrait(data.rawContactId, serverLen);
            } else {
                request.addPortrait(sId, serverLen);
            }
            addPortraitSyncCache(clientLen, serverLen, cid, sId, data);
        }
        // Drops the photo bytes from the row after use, since phoneList keeps every row until the
        // request is built.
        data.data15 = null;
    }

    /**
     * Len2Cids groups cids by client checksum, so contacts with identical photo bytes share one
     * set; for example, cids 4 and 9 give {4, 9}. The field id map is filled only for contacts
     * with a server id.
     */
    private void addPortraitSyncCache(String clientLen, String serverLen, int cid,
                                      String sId, Data data) {
        photoCidLengthCache.getCid2LenMap().put(cid, clientLen);
        photoCidLengthCache.getCid2ServerLenMap().put(cid, serverLen);
        if (!TextUtils.isEmpty(sId)) {
            photoCidLengthCache.getCid2fieldIdMap().put(cid, data.cid);
        }
        Set<Integer> set = photoCidLengthCache.getLen2CidsMap().get(clientLen);
        if (set == null) {
            set = new HashSet<Integer>();
        }
        set.add(cid);
        photoCidLengthCache.getLen2CidsMap().put(clientLen, set);

    }

    /**
     * Reads count from v4/count.action, giving -1 when the field is missing. An unparseable body
     * becomes a BusinessException when the server is reachable and an IOException otherwise, so an
     * unreachable server is reported as a network problem.
     */
    protected int doFetchServerContactCount() throws IOException,
            BusinessException {
        long startFetchCount = System.currentTimeMillis();
        BizURIRoller uriRoller = this.getURIRoller("v4/count.action");
        LogUtil.d("DEBUG_TAG", "fetchCount getURIRoller:"
                + (System.currentTimeMillis() - startFetchCount));
        String countResponse = this.getHttpMachine().getForText(uriRoller);
        JSONObject responseObj;
        try {
            responseObj = new JSONObject(countResponse);
        } catch (JSONException e) {
            if (NetWorkUtil.isServerReachable()) {
                LogUtil.w(countResponse);
                throw new BusinessException(e);
            } else
                throw new IOException("not login wifi:" + e.getMessage());
        }
        LogUtil.d("DEBUG_TAG", "fetchCount:" + (System.currentTimeMillis() - startFetchCount));
        return responseObj.optInt("count", -1);
    }

    /**
     * Reads version from v4/version.action. optLong gives 0 when the field is missing, and
     * saveLastestSyncInfo does not store versions of 0 or below.
     */
    protected Long doFetchServerVersion() throws IOException,
            BusinessException {
        BizURIRoller uriRoller = this.getURIRoller("v4/version.action");
        long startVerion = System.currentTimeMillis();
        String verionResponse = this.getForText(uriRoller, true);
        JSONObject responseObj;
        try {
            responseObj = new JSONObject(verionResponse);
        } catch (JSONException e) {
            throw new BusinessException(e);
        }
        LogUtil.d("DEBUG_TAG", "endFetchVersion:" + (System.currentTimeMillis() - startVerion));
        return responseObj.optLong("version");
    }

    /**
     * Protected, so a subclass can supply other endpoints; by default it uses ContactUtil.
     */
    protected BizURIRoller getURIRoller(String path) {
        return ContactUtil.getURIRoller(path);
    }

    /**
     * Merges the per-stage bundles into the base params, then overwrites real_flow and gzip_flow
     * with the sum from the group, contact, photo and contact checksum bundles. Example: 100 + 300
     * + 50 gives real_flow 450. The counters from numberBundle, if present, are added on top of
     * that sum.
     */
    @Override
    public synchronized Bundle getParams() {
        Bundle params = super.getParams();
        long validSize = 0;
        long compressedSize = 0;
        if (groupBundle != null) {
            addOther2Bundle(params, groupBundle);
            validSize += groupBundle.getLong("real_flow", 0l);
            compressedSize += groupBundle
                    .getLong("gzip_flow", 0l);
        }
        if (contactBundle != null) {
            addOther2Bundle(params, contactBundle);
            params.putInt("CONTACT_CLOUD_IGNORED", contactBundle
                    .getInt("CONTACT_CLOUD_IGNORED", 0));
            validSize += contactBundle.getLong("real_flow", 0l);
            compressedSize += contactBundle
                    .getLong("gzip_flow", 0l);
        }
        if (photoBundle != null) {
            addOther2Bundle(params, photoBundle);
            validSize += photoBundle.getLong("real_flow", 0l);
            compressedSize += photoBundle
                    .getLong("gzip_flow", 0l);
        }
        if (contactChecksumBundle != null) {
            validSize += contactChecksumBundle.getLong("real_flow", 0l);
            compressedSize += contactChecksumBundle.getLong("gzip_flow", 0l);
        }

        params.putLong("real_flow", validSize);
        params.putLong("gzip_flow", compressedSize);
        if (numberBundle != null) {
            addOther2Bundle(params, numberBundle);
        }
        params.putInt("progressstate",
                getProgressStep());
        // result is copied in only when it is non-zero.
        if (result != 0) {
            params.putInt("result",
                    getResult());
        }
        return params;
    }

    /**
     * 将other中的数据添加到bundle中,流量数据累加
     *
     * @param bundle
     * @param other
     */
    private void addOther2Bundle(final Bundle bundle, Bundle other) {
        // putAll would replace the flow counters, so the old values are saved first and added
        // back. Example: 100 in bundle plus 40 in other becomes 140.
        long validSizeSaved = bundle.getLong("real_flow", 0l);
        long compressedSizeSaved = bundle.getLong("gzip_flow", 0l);
        bundle.putAll(other);
        long validSize = bundle.getLong("real_flow", 0l);
        long compressedSize = bundle.getLong("gzip_flow", 0l);
        bundle.putLong("real_flow", validSize + validSizeSaved);
        bundle.putLong("gzip_flow", compressedSize
                + compressedSizeSaved);
    }

    /**
     * Performers report here. A progressstate in the bundle advances the step, never backwards. A
     * forced notify passes the bundle straight out with the last mock progress; otherwise percent
     * over maxPercent becomes the step fraction, so 30 of 60 gives 0.5.
     */
    @Override
    public boolean onStepProgress(int percent, int maxPercent, Bundle b) {
        int progressState = b == null ? -1 : b
                .getInt("progressstate",
                        -1);
        if (progressState != -1 && curProgressStep != progressState) {
            setProgressStep(b
                    .getInt("progressstate"));
        }
        if (b != null && b.getBoolean(CONTACT_FORCE_NOTIFY, false)) {
            // format listener advice
            b.putInt("progressstate",
                    getProgressStep());
            notifyProgress(curMockProgress, b);
        } else {
            notifyStepProgress(1.0f * percent / maxPercent);
        }
        return true;
    }

    /**
     * Ignores equal or smaller steps. Before advancing, it completes the current step's slice by
     * reporting 1. After reaching Integer.MAX_VALUE, it reports again so the bar shows 100.
     */
    @Override
    protected void setProgressStep(int step) {
        if (step > curProgressStep) {
            notifyStepProgress(1);
            curProgressStep = step;
            if (curProgressStep == Integer.MAX_VALUE) {
                notifyStepProgress(1);
            }
        }
    }

    private void mockEncrpyt() {
        setProgressStep(ONGOING_SYNC_ENCRPYT);
    }

    private void mockGzip() {
        setProgressStep(ONGOING_SYNC_GZIP);
    }


    /**
     * Turns a 0–1 fraction within the current step into the overall percentage, truncating.
     * Example: step 10 with 0.5 gives (int) 17.5 + 24 = 41. Only positive values reach the mocker,
     * so step 1 and unknown steps send nothing to it, and Integer.MAX_VALUE reports 100 directly.
     */
    public void notifyStepProgress(float childProgress) {
        int gross = 0;
        int step = getProgressStep();
        if (step == Integer.MAX_VALUE) {
            notifyProgress(100f);
        } else {
            switch (step) {
                case 1:
                    notifyProgress(0f);
                    break;
                case ONGOING_BEGIN_SYNC: // 1 - 5
                    gross = (int) (1 + 4 * childProgress);
                    break;
                case ONGOING_C_SYNC_CHECKSUM: // 5 - 10
                    gross = (int) (5 * childProgress) + 5;
                    break;
                case ONGOING_GROUP_SYNC: // 60 - 65
                    gross = (int) (5 * childProgress) + 60;
                    break;
                case ONGOING_P_SYNC: // 65 - 100
                    gross = (int) (35 * childProgress) + 65;
                    break;
                case ONGOING_G_SYNC_CHECK_LOCAL: // 10 - 12
                    gross = (int) (2 * childProgress) + 10;
                    break;
                case ONGOING_G_SYNC_CHECK_SERVER: // 12 - 14
                    gross = (int) (2 * childProgress) + 12;
                    break;
                case ONGOING_P_SYNC_CHECK_LOCAL: // 14 - 20
                    gross = (int) (6 * childProgress) + 14;
                    break;
                case ONGOING_P_SYNC_CHECK_SERVER: // 20 - 22
                    gross = (int) (2 * childProgress) + 20;
                    break;
                case ONGOING_SYNC_ENCRPYT: // 22 - 23
                    gross = (int) (1 * childProgress) + 22;
                    break;
                case ONGOING_SYNC_GZIP: // 23 - 24
                    gross = (int) (1 * childProgress) + 23;
                    break;
                case ONGOING_C_SYNC: // 24 - 60
                    gross = (int) (35 * childProgress) + 24;
                    break;
            }
        }
        if (gross > 0) {
            progressMocker.onTaskUpdateProgress(gross);
        }
    }

    /**
     * Forwards the smoothed value and keeps it for forced notifications in onStepProgress.
     */
    @Override
    public void onMockProgress(int mockProgress, int maxProgress) {
        notifyProgress(mockProgress);
        curMockProgress = mockProgress;
    }

    /**
     * True while a background status save runs. It is static, so it can be checked without an
     * instance.
     */
    public static boolean isDoingSnapshot() {
        return bDoingSnapshot;
    }

    /**
     * 获取不同的同步模式发生变化的通讯录数
     **/
    @Override
    protected int getChangeNumber() {
        // Reports the server contact count from checkLocalCloudData, which
        // validateLocalCloudStatus refreshes after a successful sync with changed data.
        return cloudContactCount;
    }

}
