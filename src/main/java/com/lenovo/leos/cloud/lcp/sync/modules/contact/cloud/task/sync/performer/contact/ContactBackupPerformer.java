/*
 * Runs a backup-only contact sync. Local contacts always win: nothing is pulled from the server,
 * and contacts the server deleted or changed are uploaded again from the device. Server-deleted
 * sids are mapped back to local cids and sent as client additions, and server-diff sids are sent
 * along with the client diffs.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContactBackupPerformer extends ContactSyncPerformer {

    public ContactBackupPerformer(StepProgressListener stepProgressListener, ContactChecksumPerformer checksumPerformer) {
        super(stepProgressListener, checksumPerformer);
    }

    @Override
    protected void startTask() throws BusinessException, ClientDbException, IOException {
        doBackup();
    }

    /**
     * The sync type code used for backup in this hierarchy.
     */
    @Override
    protected int getSyncType() {
        return 1;
    }

    /**
     * No contacts are restored in a backup, so the restore count is always zero.
     */
    @Override
    protected int getRestoreCount() {
        return 0;
    }

    /**
     * Server diffs and server deletes are counted because they are re-uploaded. For example, 2
     * client adds, 1 client diff, 0 client deletes, 3 server diffs and 1 server delete give 7.
     */
    @Override
    protected int getBackupCount() {
        return contactChecksumResponse.getContactCAdd().size()
                + contactChecksumResponse.getContactCDiff().size()
                + contactChecksumResponse.getContactCDel().size()
                + contactChecksumResponse.getContactSDiff().size()
                + contactChecksumResponse.getContactSDel().size();
    }

    /**
     * Server additions are not pulled, so nothing is added to the restore request.
     */
    @Override
    protected void buildSAddRequest(ContactRestoreRequest contactRestoreRequest, List<Long> tempIdsNeedAdd) throws UserCancelException {
        return;
    }

    @Override
    protected void buildSDiffRequest(ContactRestoreRequest contactRestoreRequest, List<Long> tempIdsNeedDiff) throws UserCancelException {
        return;
    }

    /**
     * Server deletions are not applied locally; the contacts are re-added to the cloud in
     * buildCAddContactsX instead.
     */
    @Override
    protected void buildSDelete(List<Long> tempIdsNeedDel) throws ClientDbException {
        return;
    }

    /**
     * After the normal client additions, each server-deleted sid is resolved to its local cid for
     * the current user and sent as a new contact.
     */
    @Override
    protected void buildCAddContactsX(ContactBackupRequest body, List<Integer> c_addContactcids) throws UserCancelException {
        super.buildCAddContactsX(body, c_addContactcids);

        String userId = LSFUtil.getUserName();

        List<Long> sdels = contactChecksumResponse.getContactSDel();

        List<Integer> sdel_c_addContactcids = new ArrayList<Integer>();
        for (Long long1 : sdels) {
        	Integer cid = PrivateContactData.getContactCid(String.valueOf(long1.toString()), userId);
        	sdel_c_addContactcids.add(cid);
        }
        super.buildCAddContactsX(body, sdel_c_addContactcids);
    }

    /**
     * Server-diff sids are appended to the client diffs, so the device's version overwrites the
     * cloud's.
     */
    @Override
    protected void buildCDiffContactsX(ContactBackupRequest body, List<Long> c_diffContactSids) throws UserCancelException {
        super.buildCDiffContactsX(body, c_diffContactSids);

        List<Long> sdiffs = contactChecksumResponse.getContactSDiff();
        super.buildCDiffContactsX(body, sdiffs);
    }

}
