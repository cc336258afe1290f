/*
 * Runs a restore-only sync that pulls server contacts to the device and uploads nothing. The
 * backup hooks are empty and the backup count is 0. The add and diff request builders also receive
 * the response's CDel and CDiff lists, so those contacts are fetched from the server too. The sync
 * type reported is 2.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;

import java.io.IOException;
import java.util.List;

public class ContactRestorePerformer extends ContactSyncPerformer {

    public ContactRestorePerformer(StepProgressListener progressListener, ContactChecksumPerformer contactChecksumPerformer) {
        super(progressListener, contactChecksumPerformer);
    }

    @Override
    protected void startTask() throws BusinessException, ClientDbException, IOException {
        doRestore();
    }

    @Override
    protected int getRestoreCount() {
        // Counts five of the response lists and leaves out CAdd, since this class does not
        // override local deletion of CAdd contacts.
        return contactChecksumResponse.getContactCDiff().size() + contactChecksumResponse.getContactCDel().size() + contactChecksumResponse.getContactSAdd().size() + contactChecksumResponse.getContactSDiff().size() + contactChecksumResponse.getContactSDel().size();
    }

    @Override
    protected void buildSAddRequest(ContactRestoreRequest restoreRequest, List<Long> lstServerDb) throws BusinessException {
        super.buildSAddRequest(restoreRequest, lstServerDb);
        // After the given server list, the CDel ids go through the same add path, so they are
        // fetched from the server as new contacts.
        super.buildSAddRequest(restoreRequest, contactChecksumResponse.getContactCDel());
    }

    @Override
    protected void buildSDiffRequest(ContactRestoreRequest restoreRequest, List<Long> lstServerDb) throws BusinessException {
        super.buildSDiffRequest(restoreRequest, lstServerDb);
        // The CDiff ids are requested as diffs after the given list, so the server version
        // replaces them.
        super.buildSDiffRequest(restoreRequest, contactChecksumResponse.getContactCDiff());
    }

    /**
     * The three backup hooks are empty, so a restore never uploads local adds, deletes or changes.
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

    @Override
    protected int getBackupCount() {
        return 0;
    }

    @Override
    protected int getSyncType() {
        return 2;
    }

}
