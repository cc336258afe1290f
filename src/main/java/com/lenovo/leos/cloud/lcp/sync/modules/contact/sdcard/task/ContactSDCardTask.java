/*
 * Base class for the contact SD-card tasks. Each task instance shares one contacts DAO, a group
 * DAO bound to the current user name, and a checksum builder. Progress is split so that checksum
 * building fills 0..20 and the main work fills 20..100. Operation lists go to the contacts
 * provider through digestDBBatchOperation, which clears the list it is given. getParams reports
 * add, update and delete counts and the merge count once start and end times are set.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sdcard.task.SDCardLocalTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ContactSDCardTask extends SDCardLocalTask {

    public static final String CONTACT_MERGE_STATUS = "CONTACT_MERGE_STATUS";
    /**
     * 回传到页面的key
     */
    public static final String KEY_RESULT_LOCAL_MERGE = "result_local_merge";

    protected static final String TMP_EXPORT_FORMAT = ".zip.tmp";

    /**
     * Filled by buildContactChecksum; the restore task compares imported checksums against its
     * values.
     */
    protected Map<Integer, CheckSumVO> allChecksumVOMap;
    protected long cost;

    /**
     * Used only by batchCommit; the restore subclass flushes by its own threshold.
     */
    protected int dbCommitSize = 150;
    protected long startTime = 0;
    protected long endTime = 0;
    protected int opAddCount = 0;
    protected int opUpdateCount = 0;
    protected int opDeleteCount = 0;
    /**
     * Set from the size of the builder's mergeable checksum list, or 0 when that list is null.
     */
    private int localMergeGroupCount = 0;   //需要合并的联系人个数

    /**
     * Overwritten by resolveMergeContactStatus, which also defaults to true.
     */
    protected boolean isMergeContact=true ;
    /**
     * 缺省的导出路径，恢复路径
     */
    protected static final String DFT_EXPORT_PATH = "/data/com.lenovo.leos.cloud.sync/backup";
    protected static final int PHOTO_PAGE_NUMBER = 20;
    private String currentUser;
    public static final String MODE_NAME = "contact-";

    /**
     * Turns builder steps into the 0..20 band, e.g. step 5 of 10 gives 0.5 and then progress 10.
     * Returning true lets the builder continue.
     */
    private StepProgressListener checksumStepProgressListener=new StepProgressListener() {

        @Override
        public boolean onStepProgress(int current, int total,Bundle info) {
            notifySubProgress(current * 1.0f / total);
            return true;
        }
    };

    protected RawContactDao contactDao = BizFactory.newRawContactDao();
    /**
     * The user name is fetched once and cached in currentUser.
     */
    protected GroupDao groupDao = new GroupDaoImpl(getUserName());
    protected ContactChecksumBuilder checksumBuilder;

    /**
     * Field initializers run before this body, so the listener already exists when it is attached;
     * the builder is given this task.
     */
    public ContactSDCardTask(TaskID taskID) {
        super(taskID);
        checksumBuilder = new ContactChecksumBuilder(this);
        checksumBuilder.setStepProgressListener(checksumStepProgressListener);
    }

    @Override
    public Bundle getParams() {
        Bundle params = super.getParams();
        // Both timestamps are non-zero only after a run has recorded them, so earlier calls return
        // only the superclass params.
        if (endTime != 0 && startTime != 0) {
            params.putLong("costTime", endTime - startTime);
            params.putInt("result", result);
            params.putInt("countOfAdd", opAddCount);
            params.putInt("countOfUpdate", opUpdateCount);
            params.putInt("countOfDel", opDeleteCount);
            params.putInt(KEY_RESULT_LOCAL_MERGE, localMergeGroupCount);
        }
        return params;
    }

    protected void buildContactChecksum(boolean isMerge) throws UserCancelException {
        // 取本地所有联系人的核心校验和
        ContactChecksumBuilder.ChecksumResult checksumResult = checksumBuilder.buidChecksum(isMerge);
        allChecksumVOMap = checksumResult.allContactChecksumObjectMap;
        localMergeGroupCount = checksumResult.canBeMergedContactChecksumList == null ? 0 : checksumResult.canBeMergedContactChecksumList.size();
    }

    /**
     * Lists longer than dbCommitSize are split into copied sublists. For example, 320 operations
     * with size 150 give batches 0..150, 150..300 and a remainder of 300..320. Because each copy
     * is cleared instead of ops, the caller's list stays intact when split, but is cleared when it
     * is at or below the limit.
     */
    protected void batchCommit(List<ContentProviderOperation> ops) {
        int total = ops.size();
        if (total > 0 && total > dbCommitSize) {
            int left = total % dbCommitSize;
            int batchCount = total / dbCommitSize;

            for (int i = 0; i < batchCount; i++) {
                int endPos = (i + 1) * dbCommitSize;
                digestDBBatchOperation(new ArrayList<ContentProviderOperation>(ops.subList(i * dbCommitSize, endPos)));
            }
            if (left > 0) {
                digestDBBatchOperation(new ArrayList<ContentProviderOperation>(ops.subList(batchCount * dbCommitSize, total)));
            }

        } else {
            digestDBBatchOperation(ops);
        }
    }

    /**
     * 执行联系人OPERATION，完成后清空列表
     */
    protected ContentProviderResult[] digestDBBatchOperation(List<ContentProviderOperation> ops) {
        // A null or empty list returns null and nothing is applied.
        ContentProviderResult[] results = null;
        if (ops != null && ops.size() > 0) {
            try {
                // The list is cleared whether the batch succeeds or fails. A failed batch returns
                // null and sets result 201, so the task does not end as committed.
                results = mContext.getContentResolver().applyBatch("com.android.contacts", new ArrayList<ContentProviderOperation>(ops));
                ops.clear();
            } catch (Exception e) {
                e.printStackTrace();
                ops.clear();
                result = 201;
            }
        }
        return results;
    }

    private String getUserName() {
        if (currentUser == null) {
            currentUser = LSFUtil.getUserName();
        }
        return currentUser;
    }

    /**
     * Expects f in 0..1; 1.0 gives 20.
     */
    protected void notifySubProgress(float f) {
        super.notifyProgress((int) (20 * f));// 校验和计算占20%
    }


    /**
     * Expects prog in 0..100; 0 gives 20 and 100 gives 100.
     */
    protected void notifyMainProgress(int prog) {
        super.notifyProgress((int) (prog * 0.8) + 20);// 其余80%从20%开始
    }

    @Override
    protected int getChangeNumber() {
        return opAddCount + opUpdateCount + opDeleteCount;
    }

    /**
     * Only a Boolean answer from the resolver is used. No resolver, or any other value including
     * null, leaves merging on.
     */
    protected  void resolveMergeContactStatus(){
        if (problemResolver!=null){
            Object obj=problemResolver.resolve(CONTACT_MERGE_STATUS,null);
            if (obj instanceof Boolean){
                this.isMergeContact=(Boolean)obj;
                return ;
            }
        }
        this.isMergeContact=true ;
    }

    /**
     * Default does nothing; subclasses override it for pre-run checks.
     */
    @Override
    protected void beforeTask() throws IOException {
    }
}
