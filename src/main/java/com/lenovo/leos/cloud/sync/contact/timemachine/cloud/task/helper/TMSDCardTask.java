/*
 * Abstract base for local contact tasks that checksum the device's contacts, apply
 * ContentProviderOperation lists to the contacts provider in bounded batches, and report progress
 * and counts. The constructor builds the DAOs and a TMChecksumBuilder wired to a listener that
 * drives sub-progress. buildContactChecksum fills the shared lookup maps that subclasses read
 * later, so it must run before they are used. batchCommit splits a list into chunks for
 * digestDBBatchOperation, and getParams packs timings, result and counters into the task's Bundle.
 */
package com.lenovo.leos.cloud.sync.contact.timemachine.cloud.task.helper;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.LocalTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class TMSDCardTask extends LocalTask {

    public static final String MODE_NAME = "contact-";

    protected static final String DFT_EXPORT_PATH = "/data/com.lenovo.leos.cloud.sync/backup";
    protected static final String DFT_EXPORT_FORMAT = ".zip";
    public static final String KEY_RESULT_LOCAL_MERGE = "result_local_merge";

    /**
     * Upper bound on operations per applyBatch call in batchCommit; lists no longer than this go
     * through in a single call.
     */
    protected int dbCommitSize = 150;
    protected Map<Integer, Integer> contactId2PhotoIdMap;
    
    protected static final int PHOTO_PAGE_NUMBER = 50;

    /**
     * getParams reports endTime - startTime, so if neither is set the reported cost is 0.
     */
    protected long startTime = 0;
    protected long endTime = 0;
    protected long cost;
    protected int opAddCount = 0;
    protected int opUpdateCount = 0;
    protected int opDeleteCount = 0;
    /**
     * This map and the three after it are replaced by buildContactChecksum with the builder's
     * result and stay null until it runs.
     */
    protected Map<Integer, CheckSumVO> allChecksumVOMap;
    protected Map<String, CheckSumVO> crcAlger2ChecksumVOMap;
    protected Map<String, List<String>> localSid2TitlesMap;

    private String currentUser;

    protected TMChecksumBuilder checksumBuilder;
    protected RawContactDao contactDao;
    protected GroupDao groupDao;

    public TMSDCardTask(Context context, TaskID taskId) {
        super(taskId);
        contactDao = BizFactory.newRawContactDao();
        groupDao = new GroupDaoImpl(getUserName(context));
        checksumBuilder = new TMChecksumBuilder(context, this);
        // checksumStepProgressListener is a field initializer, which Java runs before this
        // constructor body, so it is already non-null here.
        checksumBuilder.setStepProgressListener(checksumStepProgressListener);
    }

    /**
     * Number of mergeable contact groups from the last checksum build, reported under
     * KEY_RESULT_LOCAL_MERGE.
     */
    private int localMergeGroupCount = 0;

    @Override
    public Bundle getParams() {
        Bundle b = super.getParams();
        b.putLong("costTime", endTime - startTime);
        b.putInt("result", result);
        b.putInt("countOfAdd", opAddCount);
        b.putInt("countOfUpdate", opUpdateCount);
        b.putInt("countOfDel", opDeleteCount);
        b.putInt(KEY_RESULT_LOCAL_MERGE, localMergeGroupCount);
        return b;
    }

    protected void buildContactChecksum(Context context) throws UserCancelException {
        TMChecksumBuilder.ChecksumResult temp = checksumBuilder.buidChecksum(false);
        allChecksumVOMap = temp.allContactChecksumObjectMap;
        // Reset first so a null mergeable list reports 0 instead of the count from an earlier
        // build.
        localMergeGroupCount = 0;
        if (temp.canBeMergedContactChecksumList != null) {
            localMergeGroupCount = temp.canBeMergedContactChecksumList.size();
        }
        crcAlger2ChecksumVOMap = temp.crcAlger2ChecksumVOMap;
        contactId2PhotoIdMap = temp.contactId2PhotoIdMap;
        localSid2TitlesMap = temp.localSid2TitlesMap;
    }

    protected void batchCommit(List<ContentProviderOperation> ops) {
        int len = ops.size();

        if (len > 0) {
            // Only the oversized path copies chunks; a short list is passed itself, so
            // digestDBBatchOperation clears the caller's list in that case but not in the chunked
            // one.
            if (len > dbCommitSize) {
                // Commit in chunks of dbCommitSize, then the remainder
                int mod = len % dbCommitSize;
                // Example: 320 operations with a size of 150 give range 2 and mod 20, so the
                // batches cover 0-150, 150-300, then 300-320.
                int range = len / dbCommitSize;
                for (int i = 0; i < range; i++) {
                    // subList is a view of ops, and digestDBBatchOperation clears what it
                    // receives; the copy keeps that clear from removing elements of ops and
                    // shifting the later chunk offsets.
                    digestDBBatchOperation(new ArrayList<ContentProviderOperation>(ops.subList(dbCommitSize * i,
                            (i + 1) * dbCommitSize)));
                }
                if (mod > 0) {
                    digestDBBatchOperation(new ArrayList<ContentProviderOperation>(ops.subList(dbCommitSize * range,
                            len)));
                }
            } else {
                digestDBBatchOperation(ops);
            }
        }
    }

    /**
     * Returns null when ops is null or empty, or when applyBatch throws. The list is cleared in
     * both the success and failure paths, so failed operations are dropped, not kept; a failed
     * batch sets result 201.
     */
    protected ContentProviderResult[] digestDBBatchOperation(List<ContentProviderOperation> ops) {
        ContentProviderResult[] res = null;
        if (ops != null && ops.size() > 0) {
            try {
                // applyBatch takes an ArrayList, so any other List type is copied first.
                ArrayList<ContentProviderOperation> batch = ops instanceof ArrayList
                        ? (ArrayList<ContentProviderOperation>) ops
                        : new ArrayList<ContentProviderOperation>(ops);
                res = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, batch);
                ops.clear();
            } catch (Exception e) {
                e.printStackTrace();
                ops.clear();
                result = 201;
            }
        }
        return res;
    }

    private String getUserName(Context context) {
        // LSFUtil is asked only while the cached name is null, so a null answer is retried on the
        // next call.
        if (currentUser == null) {
            currentUser = LSFUtil.getUserName();
        }
        return currentUser;
    }

    private StepProgressListener checksumStepProgressListener = new StepProgressListener() {

        @Override
        public boolean onStepProgress(int cur, int maxValue, Bundle extInfo) {
            notifySubProgress(1.0f * cur / maxValue);
            return true;
        }
    };

    protected void notifySubProgress(float rate) {
        // Sub-progress fills 0 to 20 of the overall scale; a rate of 0.5 reports 10.
        final int total = 20;
        super.notifyProgress((int) (total * rate));
    }

    protected void notifyMainProgress(int progress) {
        int total = 20;
        // Main progress 0-100 maps onto 20-100 after the checksum phase; progress 50 gives 20 + 40
        // = 60.
        int dest = total + (int) (80 * 0.01 * progress);
        super.notifyProgress(dest);
    }

}
