/*
 * Makes the cloud match the device. All restore hooks are empty, so nothing on the device is
 * added, changed or deleted from server data. The backup builders carry extra response lists: SAdd
 * ids are sent as deletes, and SDiff and SDel ids are sent as diffs. The sync rule reported is 1.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;

import java.util.List;

public class ContactSyncLocalPerformer extends ContactSyncPerformer {

    public ContactSyncLocalPerformer(StepProgressListener progressListener, ContactChecksumPerformer contactChecksumPerformer) {
        super(progressListener, contactChecksumPerformer);
    }

    @Override
    protected int getBackupCount() {
        // The backup count sums all six response lists, which covers the extra lists folded into
        // the delete and diff backups.
        return contactChecksumResponse.getContactCAdd().size() + contactChecksumResponse.getContactCDiff().size() + contactChecksumResponse.getContactCDel().size() + contactChecksumResponse.getContactSAdd().size() + contactChecksumResponse.getContactSDiff().size() + contactChecksumResponse.getContactSDel().size();
    }

    /**
     * The restore-side hooks here and below are empty, so the device's contacts are never written
     * from the server in this mode.
     */
    @Override
    protected void buildSAddRequest(ContactRestoreRequest restoreRequest, List<Long> lstServerDb) throws UserCancelException {

    }

    @Override
    protected void buildCDeleteContactsX(ContactBackupRequest backupRequest, List<Long> lstServerDb) {
        super.buildCDeleteContactsX(backupRequest, lstServerDb);
        // Server-added ids from the response are sent in the same delete backup, after the given
        // list.
        super.buildCDeleteContactsX(backupRequest, contactChecksumResponse.getContactSAdd());
    }

    @Override
    protected void buildSDiffRequest(ContactRestoreRequest restoreRequest, List<Long> lstServerDb) throws UserCancelException {
    }

    @Override
    protected void buildSDelete(List<Long> lstServerDb) throws ClientDbException {
    }

    @Override
    protected void buildCDiffContactsX(ContactBackupRequest backupRequest, List<Long> lstServerDb) throws UserCancelException {
        super.buildCDiffContactsX(backupRequest, lstServerDb);
        // SDiff and then SDel ids go through the diff backup after lstServerDb, so the local
        // version of each is uploaded.
        super.buildCDiffContactsX(backupRequest, contactChecksumResponse.getContactSDiff());
        super.buildCDiffContactsX(backupRequest, contactChecksumResponse.getContactSDel());
    }

    @Override
    protected int getSyncRule() {
        return 1;
    }
}
