/*
 * Makes the device match the cloud. Contacts the response lists as CAdd are deleted locally. SDiff
 * and CDiff are fetched as diffs, and SAdd and CDel as adds, taken from the checksum response
 * instead of the passed list. The backup hooks are empty, so nothing is uploaded, and the sync
 * rule reported is 2.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import android.content.ContentProviderOperation;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactSyncCloudPerformer extends ContactSyncPerformer {

    public ContactSyncCloudPerformer(StepProgressListener progressListener, ContactChecksumPerformer contactChecksumPerformer) {
        super(progressListener, contactChecksumPerformer);
    }

    @Override
    protected int getRestoreCount() {
        // Counts all six response lists, including CAdd, because buildSDelete ticks restoreCur
        // once for each CAdd entry.
        return contactChecksumResponse.getContactSDiff().size() + contactChecksumResponse.getContactSDel().size() + contactChecksumResponse.getContactSAdd().size() + contactChecksumResponse.getContactCDiff().size() + contactChecksumResponse.getContactCDel().size() + contactChecksumResponse.getContactCAdd().size();
    }

    @Override
    protected void buildSDiffRequest(ContactRestoreRequest restoreRequest, List<Long> lstServerDb) throws BusinessException {
        // The lstServerDb argument is ignored; both server and client diff lists come from the
        // checksum response.
        super.buildSDiffRequest(restoreRequest, contactChecksumResponse.getContactSDiff());
        super.buildSDiffRequest(restoreRequest, contactChecksumResponse.getContactCDiff());
    }

    /**
     * The backup hooks stay empty, since this mode only writes server data to the device.
     */
    @Override
    protected void buildCAddContactsX(ContactBackupRequest backupRequest, List<Integer> contactLists) throws UserCancelException {

    }

    @Override
    protected void buildCDeleteContactsX(ContactBackupRequest backupRequest, List<Long> lstServerDb) {
    }

    @Override
    protected void buildCDiffContactsX(ContactBackupRequest request, List<Long> lstServerDb) throws UserCancelException {

    }

    /**
     * Deletes each local contact in the response's CAdd list before the base class handles server
     * deletions. Progress ticks for every entry, including a null or non-positive cid, which is
     * skipped. Delete operations go in batches once the list holds more than 100; anything left is
     * applied after the loop.
     */
    @Override
    protected void buildSDelete(List<Long> lstServerDb) throws ClientDbException {
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
        for (Integer cid : contactChecksumResponse.getContactCAdd()) {
            restoreCur++;
            notifyStepProgress((restoreCur * 1.0f) / (restoreTotal));
            if (null != cid && cid > 0) {
                ++opRestoreDeleteCount;
                LogUtil.devDebug("deleteContact", "ContactSyncCloudPerformer buildSDelete delete contactid:" + cid);
                ContactUtil.buildDeleteContactOperations(contactDao, opList, cid);
                deletedCids.add(cid);
            }
            if (opList.size() > 100) {
                this.digestDBBatchOperation(opList);
            }
        }
        if (opList.size() > 0) {
            this.digestDBBatchOperation(opList);
        }
        // The base deletion of lstServerDb runs only after the CAdd deletions have been applied.
        super.buildSDelete(lstServerDb);
    }

    @Override
    protected void buildSAddRequest(ContactRestoreRequest restoreRequest, List<Long> lstServerDb) throws BusinessException {
        // As with diffs, lstServerDb is ignored here; SAdd and then CDel ids are fetched as adds.
        super.buildSAddRequest(restoreRequest, contactChecksumResponse.getContactSAdd());
        super.buildSAddRequest(restoreRequest, contactChecksumResponse.getContactCDel());
    }

    @Override
    protected int getSyncRule() {
        return 2;
    }
}
