/*
 * Runs one MMS backup to the server and turns its outcome into a numeric result code. start first
 * checks that the server is reachable and that local MMS exist, then calls startCompareMms. If
 * that leaves result at 0, startBackupMms runs. That step calls doMmsBackup, which sends
 * locked-state differences and selects the client-add entries, and then zips and uploads each
 * entry through MMSBackup. Progress moves through a sequence of status values, and
 * notifySubProgress maps these onto bands of 0 to 100. countOfAdd, countOfUpdate and flow are
 * shared state, read at the end by addOtherFinishParam and by the reaper record in start.
 */
package com.lenovo.leos.cloud.sync.mms.task;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.mms.manager.MMSBackup;
import com.lenovo.leos.cloud.sync.mms.protocol.ChecksumRequest;
import com.lenovo.leos.cloud.sync.mms.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.sync.mms.protocol.RequestMmsEntity;
import com.lenovo.leos.cloud.sync.mms.util.MmsFileUtil;
import com.lenovo.leos.cloud.sync.mms.util.MmsUtil;
import com.lenovo.lsf.util.PsDeviceInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MmsBackupTask extends MmsTaskAdapter {

    /**
     * Number of messages uploaded successfully. It is added to countOfUpdate for the reaper count
     * and reported under "countOfAdd".
     */
    private int countOfAdd = 0;
    /**
     * Set to the number of diff entries once the locked-state update returns result 0.
     */
    private int countOfUpdate = 0;

    public final static int STATUS_ONGOING_ENCRPYT = 1003;
    public final static int STATUS_ONGOING_GZIP = 1004;
    public final static int STATUS_ONGOING_BACKUP_DB = 1005;
    public final static int STATUS_ONGOING_BACKUP_ZIP = 1006;
    public final static int STATUS_ONGOING_BACKUP_NET = 1007;

    /**
     * Hands the context to MmsFileUtil before any cache or zip work runs.
     */
    public MmsBackupTask(Context context) {
        super(context);
        MmsFileUtil.setApplicationContext(context);
    }

    /**
     * The given list is the candidate set that buildMmsBackupEnties filters against the server's
     * client-add list.
     */
    public MmsBackupTask(Context context, List<RequestMmsEntity> selectedRequestMmsEntities) {
        this(context);
        selectedMmsEntities = selectedRequestMmsEntities;
    }

    @Override
    public int start() {

        long begin = System.currentTimeMillis();
        Log.d("task_test", "MmsBackupTask start");
        try {
            // An unreachable server is raised as IOException. The IOException handler then sets
            // result to -3, or to 1 if the task was cancelled.
            if (!Utility.isServerReachable(context, netCancelLister)) {
                throw new IOException();
            } else {
                setProgressStatus(STATUS_START);
            }
            String count = MmsUtil.doQueryLocalMmsNumber(context);
            // An empty count or "0" skips comparison and upload and sets result 110. A non-numeric
            // count makes parseInt throw, which the generic handler turns into 2.
            if (!TextUtils.isEmpty(count) && Integer.parseInt(count) != 0) {
                ChecksumResponse checksum = startCompareMms(true);
                // startBackupMms runs only if the comparison left result at 0.
                if (result == 0) {
                    startBackupMms(checksum);
                }
            } else {
                // no local mms to back up
                result = 110;
            }
            // STATUS_END (progress 100) is posted only for result 0 or 110, so a failed run stops
            // at its last progress value.
            if ((result == 0) || (result == 110)) {
                setProgressStatus(STATUS_END);
            }
        } catch (STAuthorizationException ste) {
            ste.printStackTrace();
            result = 4;
        } catch (UserCancelException e) {
            result = 1;
        } catch (UnknownHostException e) {
            result = 6;
        } catch (FileNotFoundException e) {
            result = 7;
            showSdCardFullToast();
        } catch (IOException e) {
            result = (isCancelled() ? 1 : -3);
        } catch (Exception e) {
            e.printStackTrace();
            ReaperUtil.traceThrowableLog(e);
            result = (isCancelled() ? 1 : 2);
        } finally {
            // Runs on every exit path. It records the result, the elapsed milliseconds and the
            // combined add and update count, clears MMS_UID2ID and notifies finish.
            String ui = Utility.getUserName(context);
            long time = System.currentTimeMillis() - begin;
            int counts = countOfAdd + countOfUpdate;
            reaperRecord("PCMMms",
                    "MMB",
                    ui,
                    result, time, "1", counts);
            if (MMS_UID2ID != null) {
                MMS_UID2ID.clear();
            }
            Log.d("task_test", "MmsBackupTask finish");
            notifyFinish();
        }
        return result;

    }

    /**
     * Posts the toast to the UI thread. This requires the context to be an Activity.
     */
    private void showSdCardFullToast() {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String sdCardFullMsg = context
                        .getString(R.string.photo_ioexception_failure);
                Toast.makeText(context, sdCardFullMsg, Toast.LENGTH_SHORT)
                        .show();
            }
        });

    }

    /**
     * count advances only on a successful upload. With 4 entities and 2 successes, the last
     * sub-progress is 2/4 = 0.5, which maps to 63. A null list, meaning nothing to add, skips the
     * loop entirely.
     */
    private void startBackupMms(ChecksumResponse checksum) throws Exception {
        int count = 1;
        List<RequestMmsEntity> mmsEntities = doMmsBackup(checksum);
        List<RequestMmsEntity> success = new ArrayList<RequestMmsEntity>();
        if (mmsEntities != null) {
            setProgressStatus(STATUS_ONGOING_BACKUP_NET);
            int totalcount = mmsEntities.size();
            MMSBackup backup = new MMSBackup(context);
            for (RequestMmsEntity entity : mmsEntities) {
                String filepath = null;
                boolean counted = false;
                try {
                    // The cache directory is cleared before each zip and again in the finally
                    // block, so only one entity's files exist at a time. A zip IOException becomes
                    // FileNotFoundException, which start reports as 7.
                    MmsFileUtil.deleteMmsCacheDir();
                    filepath = mmsDao.doZipSelectedEntityByPduId(context, entity.getPduId());
                } catch (IOException e) {
                    throw new FileNotFoundException(e.getMessage());
                }
                try {
                    // An empty zip path skips the entity. The continue still passes through the
                    // finally block, so the cache is cleared.
                    if (TextUtils.isEmpty(filepath)) continue;
                    entity.setTmpFilepath(filepath);
                    boolean isSuccess = backup.backup(entity);

                    if (isSuccess) {
                        countOfAdd += 1;
                        counted = true;
                        float per = (float) count++ / (float) totalcount;
                        notifySubProgress(per);
                    }
                    // Cancellation is checked after each entity. The resulting UserCancelException
                    // is rethrown and ends the loop.
                    if (isCancelled()) throw new UserCancelException();
                } catch (IOException e) {
                    throw e;
                } catch (UserCancelException e) {
                    throw e;
                } catch (Exception e) {
                    // Any other failure is kept in lastException and the loop moves on to the next
                    // entity. An entity already counted is taken back off countOfAdd, so the
                    // counter holds only uploads that completed without error.
                    lastException = e;
                    e.printStackTrace();
                    if (counted) countOfAdd -= 1;
                } finally {
                    try {
                        MmsFileUtil.deleteMmsCacheDir();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Traffic total for the whole loop, read after all uploads finish.
            flow = backup.getFlow();

            if (countOfAdd != success.size() && countOfAdd == 0) {
                if (lastException != null) {
                    throw lastException;
                } else {
                    throw new Exception("server error, upload failed");
                }
            }
        }
    }

    @Override
    protected void addOtherFinishParam(Bundle bundle) {
        bundle.putInt("countOfAdd", countOfAdd);
        bundle.putInt("countOfUpdate", countOfUpdate);
        // "flow" is reported as three times the measured traffic, for example 1000 becomes 3000.
        // "realFlow" carries the unscaled value.
        bundle.putLong("flow", flow * 3L);
        bundle.putLong("realFlow", flow);
    }

    /**
     * Diffs are sent before the upload list is built. With diffs only, null is returned and no
     * upload happens. With neither client adds nor diffs, result is set to 0 and null is returned.
     */
    private List<RequestMmsEntity> doMmsBackup(ChecksumResponse checksum)
            throws Exception {
        List<RequestMmsEntity> entityList = null;
        if (checksum.hasCAdd() || checksum.hasDiff()) {
            // encrpty progress.
            mockEncrpyt();

            // update locked info.
            if (checksum.hasDiff()) {// update for locked
                diffMms(context, checksum);
            }
            // gzip progress.
            mockGzip();

            setProgressStatus(STATUS_ONGOING_BACKUP_DB);
            // build json parameter
            if (checksum.hasCAdd()) {
                entityList = buildMmsBackupEnties(context, checksum);
            }

        } else {// no data need to backup! 0 flow!
            result = 0;
        }
        return entityList;
    }

    /**
     * Sets the encrypt status, which shows progress 28, then blocks the calling thread for 800 ms.
     * An interrupt just ends the wait early.
     */
    private void mockEncrpyt() {
        try {
            setProgressStatus(STATUS_ONGOING_ENCRPYT);
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the gzip status, which shows progress 29, then waits 800 ms on the calling thread in
     * the same way.
     */
    private void mockGzip() {
        try {
            setProgressStatus(STATUS_ONGOING_GZIP);
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private List<RequestMmsEntity> buildMmsBackupEnties(Context context, ChecksumResponse checksum)
            throws UserCancelException, JSONException {
        List<RequestMmsEntity> entities = new ArrayList<RequestMmsEntity>();
        // An exception while matching one entity skips only that entity; the scan goes on with
        // the rest.
        for (RequestMmsEntity entity : selectedMmsEntities) {
            try {
                if (needBackup(entity, checksum)) {
                    entities.add(entity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cancellation is checked once, after the whole scan. Otherwise sub-progress 1.0 under
        // STATUS_ONGOING_BACKUP_DB reports 30 + 30 = 60.
        if (isCancelled()) {
            throw new UserCancelException();
        } else {
            notifySubProgress(1.0f);
        }
        return entities;
    }

    private void diffMms(Context context, ChecksumResponse checksum)
            throws Exception {
        // The request carries the device id and PID, and doDiffMms adds the diff array to it.
        String sn = PsDeviceInfo.getDeviceId(context);
        String pid = Utility.getPID(context);
        ChecksumRequest body = new ChecksumRequest(sn, pid);
        String response = doDiffMms(body, checksum);
        JSONObject json = new JSONObject(response);
        // This local result shadows the task's result field. A non-zero server result therefore
        // leaves both the task result and countOfUpdate unchanged. A response that is not valid
        // JSON throws and ends the run as result 2.
        int result = json.optInt("result");
        if (result == 0) {
            JSONArray diff = checksum.getDiff();
            countOfUpdate = diff.length();
        }

    }

    /**
     * Checks whether the mms needs to be backed up: it does if an entry of the
     * client-add list has the same address, date and type.
     */
    private boolean needBackup(RequestMmsEntity newMms, ChecksumResponse checksum)
            throws JSONException {
        // Scans the whole client-add list for every candidate, so the cost grows with both list
        // sizes. A candidate with a null address, or an entry missing one of the three keys,
        // throws; the caller catches this and skips the candidate.
        JSONArray clientAdd = checksum.getClientAdd();
        JSONObject map = null;
        for (int i = 0; i < clientAdd.length(); i++) {
            map = clientAdd.getJSONObject(i);
            if (newMms.getAddress().equals(map.getString(RequestMmsEntity.RequestMmsColumns.ADDRESS))
                        && newMms.getDate() == map.getLong(RequestMmsEntity.RequestMmsColumns.DATE)
                        && newMms.getType() == map.getInt(RequestMmsEntity.RequestMmsColumns.TYPE)) {
                return true;
            }
        }
        return false;
    }

    public String doDiffMms(ChecksumRequest checksum, ChecksumResponse response) throws Exception {
        // A URL relative to the MMS endpoint built by Utility.getMmsURIMaker. The response is read
        // as gzip text.
        String url = "changelocked?gzip=true";
        HttpURIMaker httpUriMaker = Utility.getMmsURIMaker(context, url);

        JSONArray postArray = response.getDiff();
        checksum.putData(postArray);
        InputStream content = postRequest(httpUriMaker, checksum);
        String responseText = readTextFromGzipStream(content);
        // A null body becomes a RuntimeException, which start reports as 2, or as 1 if cancelled.
        if (responseText == null) {
            throw new RuntimeException("diff mms exception");
        }
        return responseText;
    }

    @Override
    protected void notifySubProgress(float subprogress) {
        // Maps each phase onto a fixed band of overall progress. Diff DB spans 0 to 20, diff
        // network 20 to 27, encrypt is 28, gzip 29, backup DB 30 to 60, backup network 60 to 67
        // and end 100. For example, backup network at 0.5 gives (int) 3.5 + 60 = 63. Statuses not
        // listed post nothing.
        switch (progressStatus) {
            case STATUS_START: {
                notifyProgress(0);
            }
                break;
            case STATUS_ONGOING_DIFF_DB: {
                int progress = (int) (20 * subprogress);
                notifyProgress(progress);
            }
                break;
            case STATUS_ONGOING_DIFF_NET: {
                int progress = (int) (7 * subprogress) + 20;
                notifyProgress(progress);
            }
                break;
            case STATUS_ONGOING_ENCRPYT: {
                notifyProgress(28);
            }
                break;
            case STATUS_ONGOING_GZIP: {
                notifyProgress(29);
            }
                break;
            case STATUS_ONGOING_BACKUP_DB: {
                int progress = (int) (30 * subprogress) + 30;
                notifyProgress(progress);
            }
                break;
            case STATUS_ONGOING_BACKUP_NET: {
                int progress = (int) (7 * subprogress) + 60;
                notifyProgress(progress);
            }
                break;
            case STATUS_END: {
                notifyProgress(100);
            }
                break;
        }

    }

    @Override
    public String getStatusDiscription(int status) {
        Resources r = context.getResources();
        String msg = "";
        switch (status) {
            case STATUS_ONGOING_DIFF_DB:
            case STATUS_ONGOING_DIFF_NET:
                msg = r.getString(R.string.progress_mms_backup_check);
                break;
            case STATUS_ONGOING_ENCRPYT:
                msg = r.getString(R.string.progress_mms_backup_encrpty);
                break;
            case STATUS_ONGOING_GZIP:
                msg = r.getString(R.string.progress_mms_backup_gzip);
                break;
            case STATUS_ONGOING_BACKUP_DB:
            case STATUS_ONGOING_BACKUP_NET:
                msg = r.getString(R.string.progress_mms_backup_doing);
                break;
            default:
                msg = "";
        }
        return msg;
    }

}
