/*
 * Backs up the device's contacts to the cloud, either as a full upload of every visible contact
 * or, given a checksum response, as an incremental request built from its add, duplicate, diff and
 * server-delete lists plus deletes for contacts gone from the device. needStart and needCheckSum
 * gate the run on whether the device and the cloud hold contacts. onStartContactTask builds and
 * posts the request, and onSaveContact applies the server reply by writing server ids onto raw
 * contacts or deleting local contacts. Large builds are sent in pages of 1000 while the build is
 * still running. The builders share sid2cidMap and dupandDiffSids, so they must run in a fixed
 * order.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup;

import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.ContactChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.ContactTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.GroupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.PhotoTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ContactBackupTask extends ContactTask {

    /**
     * Progress step codes; notifyStepProgress maps each one to its own band of the overall
     * percentage.
     */
    public static final int STATUS_ONGOING_C_DIFF_DB    = 3;
    public static final int STATUS_ONGOING_C_DIFF_NET   = 4;
    public static final int STATUS_ONGOING_C_BACKUP_DB  = 5;
    public static final int STATUS_ONGOING_C_BACKUP_NET = 6;

    public static final int STATUS_ONGOING_G_BACKUP     = 2;
    public static final int STATUS_ONGOING_P_BACKUP     = 7;

    /**
     * Server ids that the checksum response listed as duplicates; filled by buildDupContacts.
     */
    private final List<String> dupSids = new ArrayList<String>();
    /**
     * Server ids from both the duplicate and diff lists; buildDelContactsByPrivateData never sends
     * a delete for any of them.
     */
    private final List<String> dupandDiffSids = new ArrayList<String>();

    /**
     * Server version read in onSaveStatus; stays -1 until then.
     */
    protected long cloudVersion = -1;
    
    /**
     * Base offset added to every progress band, so the backup DB step at pro 0.5 reports 5 + 30 +
     * (int)(25*0.5) = 47.
     */
    private int virtualTaskProgressNumber = 5;

    public ContactBackupTask() {
        super(TaskID.BackupTaskID.CONTACT);
    }

    /**
     * Builds a full request when no checksum response is given and an incremental one otherwise;
     * an empty request ends the step with result 0 and a null response, without any network call.
     */
    @Override
    protected CommonSyncResponse onStartContactTask(ContactChecksumResponse checksumResponse) throws BusinessException, IOException {
        setProgressStep(STATUS_ONGOING_C_BACKUP_DB);
        ContactBackupRequest backupRequest = null;
        if (checksumResponse == null) {
        	backupRequest = buildContactBackupRequest();
        } else {
        	backupRequest = buildContactBackupRequest(checksumResponse);
        }
        if (!backupRequest.hasBackupData()) {
            result = 0;
            return null;
        }
        return this.doNetRequest(backupRequest);
    }

    /**
     * Walks each contact entry of the server reply. A delete removes the local contact mapped from
     * its server id and drops its saved id; an add or update writes the returned server id onto
     * the raw contact. Operations are applied in batches once they exceed dbCommistSize.
     */
    @Override
    protected void onSaveContact(CommonSyncResponse syncRsp) throws BusinessException {
        final ArrayList ops = new ArrayList();
        syncRsp.traverseContact(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle contactBundle) {
                // "delete" is matched case-sensitively, while add and update ignore case.
                if ("delete".equals(contactBundle.getString("op"))) {
                    opDeleteCount++;
                    // A server id with no local mapping is still counted, but nothing is deleted
                    // for it.
                    Integer cid = sid2cidMap.get(String.valueOf(contactBundle.getLong("sid")));
                    if (cid != null){
                        LogUtil.devDebug("deleteContact", "ContactBackupTask onSaveContact delete contactid:" + cid);
                        ContactUtil.buildDeleteContactOperations(contactDao, ops, cid);
                        PrivateContactData.delContactSid(cid, getUserName());
                    }
                } else if ("add".equalsIgnoreCase(contactBundle.getString("op"))) {
                    opAddCount++;
                    updateRawContactSID(contactBundle);
                } else if ("update".equalsIgnoreCase(contactBundle.getString("op"))) {
                    opUpdateCount++;
                    updateRawContactSID(contactBundle);
                }
                if (ops.size() > dbCommistSize) {
                    digestDBBatchOperation(ops);
                }
                // Returning false stops the traversal as soon as the task is cancelled.
                return !isCancelled();
            }

            private void updateRawContactSID(Bundle bundle) {
                RawContact contact = new RawContact(bundle.getInt("cid"), Long.valueOf(bundle.getLong("sid")));
                contactDao.updateContactGSid(contact);
            }
        });
        // On cancel the last partial batch is not applied.
        if (isCancelled()){
            throw new UserCancelException();
        }
        digestDBBatchOperation(ops);
    }

    /**
     * Cancellation is checked before posting, so a cancelled task never sends another page.
     */
    private ContactBackupResponse doNetRequest(ContactBackupRequest backupRequest) throws BusinessException, IOException {
        if (isCancelled()){
            throw new UserCancelException();
        }

        // Only the first page switches to the network step and starts the virtual progress; later
        // pages reuse it.
        if (!isProgressStepPassed(STATUS_ONGOING_C_BACKUP_NET)){
            setProgressStep(STATUS_ONGOING_C_BACKUP_NET);
            startVirtualNetWorkTask();
        }

        // This local result is a string and shadows the task's result field.
        String result = postForText(getURIRoller("v4/contactbackup.action"), backupRequest.toBytes(),
                true);
        ContactBackupResponse rsp = null;
        // A body that is not valid JSON is reported as an IOException.
        try {
            rsp = new ContactBackupResponse(result);
        } catch (JSONException e) {
            e.printStackTrace();
            stopVirtualNetWorkTask();
            throw new IOException(e);
        }
        stopVirtualNetWorkTask();
        return rsp;
    }

	/**
	 * Order matters: duplicates and diffs fill dupandDiffSids, which the delete pass reads last,
	 * and progress advances to 0.8 and then 0.9 between the stages.
	 */
	private ContactBackupRequest buildContactBackupRequest(ContactChecksumResponse checksumResponse) throws UserCancelException {
		// build contact backup request with checksumRsp
        String deviceId = LSFUtil.getDeviceId();
        final ContactBackupRequest requestBody = new ContactBackupRequest(deviceId);
		buildAddContacts(requestBody, checksumResponse);
		buildDupContacts(checksumResponse);
		notifyStepProgress(0.8F);
		buildDiffContacts(requestBody, checksumResponse);
		notifyStepProgress(0.9F);
        buildDelContactsByPrivateData(requestBody);
		return requestBody;
	}
	
    /**
     * A full backup first clears the saved server ids for the current user, then adds every
     * visible contact.
     */
    private ContactBackupRequest buildContactBackupRequest() throws UserCancelException {
        String deviceId = LSFUtil.getDeviceId();
        PrivateContactData.clearContactSid(currentUser);
        final ContactBackupRequest requestBody = new ContactBackupRequest(deviceId);
        buildAllContacts(requestBody);
        return requestBody;
    }

    private void buildAllContacts(final ContactBackupRequest requestBody){
        contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
            @Override
            public boolean onVisit(RawContact raw, List<Data> datas, int index, int count) {
                // Deleted raw contacts and contacts with no data rows are skipped, but
                // cancellation is still honoured.
                if (raw.deleted == 1 || datas == null || datas.size() == 0)
                    return !isCancelled();
                return buildBackupContact(requestBody, raw, datas, index, count);
            }
        });
    }

	/**
	 * Collects local ids to upload as new: contacts the server asked to add, plus local contacts
	 * whose server copy was deleted. For example, add cids 12 and 15 and a server-deleted sid
	 * mapped to 7 give "-1,12,15,7".
	 */
	private void buildAddContacts(final ContactBackupRequest requestBody, final ContactChecksumResponse checksumResponse) throws UserCancelException {
		final StringBuilder builder = new StringBuilder();
		// The leading -1 keeps the id list non-empty, so the length test below always passes.
		builder.append("-1");
        checksumResponse.traverseContactCAdd(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle contactBundle) {
				int cid = contactBundle.getInt("cid");
                builder.append(',').append(cid);
				return true;
			}
		});
		checksumResponse.traverseContactSDelete(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle contactBundle) {
				String sid = contactBundle.getString("sid");
				if(sid2cidMap.get(sid)!=null)
					builder.append(',').append(sid2cidMap.get(sid));
				return true;
			}
		});
		if (builder.length() > 0)
			buildAddContactsX(requestBody, builder.toString());
		
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}
	
    /**
     * Visits only the contacts whose ids appear in nids and adds each one to the request.
     */
    private void buildAddContactsX(final ContactBackupRequest requestBody, String nids) throws UserCancelException {
        contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
            @Override
            public boolean onVisit(RawContact raw, List<Data> datas, int index, int count) {
                return buildBackupContact(requestBody, raw, datas, index, count);
            }
        }, nids);
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }

    /**
     * Converts a contact's data rows into fields. Group rows become server group ids, image rows
     * are left out, and unknown rows are only logged. Progress covers 75% of the step, so index 49
     * of 100 reports 0.375. Any exception while building is printed, and the contact is then not
     * added.
     */
    private boolean buildBackupContact(ContactBackupRequest requestBody, RawContact raw, List<Data> datas, int index, int count) {
        try {
            List<Field> fields = new ArrayList<Field>();
            ArrayList<Long> groupSids = new ArrayList<Long>();
            for (Data data : datas) {
                Field field = Field.newInstance(data);
                if (field != null) {
                    if ("GROUP".equals(field.mimetype)) {
                        buildBackupContactGroup(groupSids, field);
                    } else if (!"IMAGE".equals(field.mimetype)) {
                        fields.add(field);
                    }
                } else {
                    LogUtil.d("ContactBackupTask", "Unknown client field:" + data);
                }
            }
            notifyStepProgress((index + 1.0F) / count * 0.75F);
            requestBody.addContact(raw.cid, raw.starred != 0, fields, groupSids);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false stops the traversal on cancel or when sending a page failed.
        if (isCancelled() || !checkOrDoPageBackupContact(requestBody))
        	return false;
        else 
        	return true;
    }

	/**
	 * Only all-digit group values are looked up; a group without a server id is dropped from the
	 * list.
	 */
	private void buildBackupContactGroup(List<Long> sids, Field field) {
        String gids = field.value.toString();
        if (TextUtils.isDigitsOnly(gids)) {
            int gid = Integer.valueOf(gids);
            String sid = groupDao.queryGroupSid(gid);
            if (sid != null) {
                sids.add(Long.valueOf(sid));
            }
        }
    }
	
	/**
	 * Sends the request whenever it holds a positive multiple of 1000 contacts, applies the reply,
	 * and empties the contact array. The rest is sent later by onStartContactTask. On failure it
	 * sets result to 1 if cancelled, otherwise 699, and returns false.
	 */
	private boolean checkOrDoPageBackupContact(ContactBackupRequest requestBody) {
		try {
			// send the request page by page, every 1000 contacts
			int size = requestBody.queryBackupSize();
			// A size of 1000 or 2000 sends a page; 1001 does not.
			if (size > 0 && size%1000 == 0) {
				ContactBackupResponse rsp = doNetRequest(requestBody);
				if (rsp != null) {
					onSaveContact(rsp);
				}
				requestBody.clearContactArray();
			}
			return true;
		} catch (UserCancelException e) {
			e.printStackTrace();
			result = 1;
		} catch (Exception e) {
			e.printStackTrace();
			if (isCancelled()){
				result = 1;
			} else {
				result = 699;
			}
		}
		return false;
	}

    /**
     * For each duplicate pair, writes the server id onto the matching local raw contact and
     * records the id in both lists.
     */
    private void buildDupContacts(final ContactChecksumResponse checksumResponse) throws UserCancelException {
        checksumResponse.traverseContactDup(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(Bundle contactBundle) {
                RawContact contact = new RawContact(contactBundle.getInt("cid"),
                        contactBundle.getString("sid"));
                contactDao.updateContactGSid(contact);
                dupSids.add(contactBundle.getString("sid"));
                dupandDiffSids.add(contactBundle.getString("sid"));
                return !isCancelled();
            }
        });
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }

	/**
	 * Collects the local ids of contacts the server reported as different, using the same
	 * "-1"-prefixed list as buildAddContacts. Every diff server id is recorded in dupandDiffSids
	 * even when no local mapping exists.
	 */
	private void buildDiffContacts(final ContactBackupRequest requestBody, final ContactChecksumResponse checksumResponse) throws UserCancelException {
		final StringBuilder builder = new StringBuilder();
		builder.append("-1");
		checksumResponse.traverseContactDiff(new ContactProtocol.Visitor() {
			@Override
			public boolean onVisit(Bundle contactBundle) {
				String sid = contactBundle.getString("sid");
				if(sid2cidMap.get(sid)!=null)
					builder.append(',').append(sid2cidMap.get(sid));
				dupandDiffSids.add(contactBundle.getString("sid"));
				return !isCancelled();
			}
		});
		if (builder.length() > 0) {
			buildDiffContactsX(requestBody, builder.toString());
		}
		
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}
	
    /**
     * Builds fields the same way as buildBackupContact, but sends them as updates carrying the raw
     * contact's sourceid, with no paging or progress reporting.
     */
    private void buildDiffContactsX(final ContactBackupRequest requestBody, String nids) throws UserCancelException {
        contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
            @Override
            public boolean onVisit(RawContact raw, List<Data> datas, int index, int count) {
                List<Field> fields = new ArrayList<Field>();
                ArrayList<Long> groupSids = new ArrayList<Long>();
                for (Data data : datas) {
                    Field field = Field.newInstance(data);
                    if (field != null) {
                        if ("GROUP".equals(field.mimetype)) {
                            buildDiffContactXGroup(groupSids, data, field);
                        } else if (!"IMAGE".equals(field.mimetype)) {
                            fields.add(field);
                        }
                    } else {
                        LogUtil.d("ContactBackupTask", "Unknown client field:" + data);
                    }
                }

                requestBody.updateContact(raw.cid, raw.starred != 0, fields, groupSids, raw.sourceid);
                return !isCancelled();
            }

            private void buildDiffContactXGroup(List<Long> sids, Data data, Field field) {
                String gids = field.value.toString();
                if (TextUtils.isDigitsOnly(gids)) {
                    int gid = Integer.valueOf(gids);
                    String sid = groupDao.queryGroupSid(gid);
                    if (sid != null) {
                        sids.add(Long.valueOf(sid));
                    }
                }
            }
        }, nids);
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }

	/**
	 * Finds contacts whose server id was saved on a previous run but whose raw contact is no
	 * longer present with deleted=0, and asks the server to delete them.
	 */
	private void buildDelContactsByPrivateData(final ContactBackupRequest requestBody)
			throws UserCancelException {
		// Saved local contact id to server id map for this user; an empty or null map means there
		// is nothing to delete.
		Map<Integer, String> cid2sidMap = PrivateContactData.getClonedContactData(getUserName()).keyMap();
		if (cid2sidMap == null || cid2sidMap.size() <= 0)
			return;

        // keep only the saved contacts that no longer exist on the device
        final Map<Integer, String> tmpcid2sidMap = new HashMap<>(cid2sidMap);
        contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
            @Override
            public boolean onVisit(RawContact contact, int index, int count) {
                // Any cid still on the device with a non-empty saved id is removed from the copy,
                // so only vanished contacts remain.
                if(!TextUtils.isEmpty(tmpcid2sidMap.get(contact.cid))) {
                    tmpcid2sidMap.remove(contact.cid);
                }
                return !isCancelled();
            }
        }, "deleted=0", null);
		
		if (isCancelled()) {
			throw new UserCancelException();
		}
		
		if (tmpcid2sidMap.size() > 0) {
			// Values and keys are read from the same unchanged HashMap, so index i pairs each
			// server id with its own local id.
			List<String> sids = new ArrayList<>(tmpcid2sidMap.values());
			List<Integer> cids = new ArrayList<>(tmpcid2sidMap.keySet());
			// Snapshot of the ids already mapped, taken before the loop adds new entries.
			List<String> alldellist = new ArrayList<>(sid2cidMap.keySet());
			int i = 0;
			for (String sid : sids) {
				// Ids already handled as duplicate, diff or known mapping only have their saved
				// entry dropped. The rest are mapped, so the delete reply can be resolved, and
				// sent as deletes.
				if (!dupandDiffSids.contains(sid) && !alldellist.contains(sid)) {
                    sid2cidMap.put(sid, cids.get(i));
					requestBody.delContact(Long.valueOf(sid));
				}else {
					PrivateContactData.delContactSid(cids.get(i), getUserName());
				}
				i++;
			}
		}
	}

	/**
	 * Treats the cloud as holding contacts unless the server count is an all-digit string equal to
	 * 0; an empty or non-numeric answer counts as having contacts.
	 */
	private boolean containsContactsOnCloud(){
	    String cloudcount = doFetchServerContactCount();
		if (TextUtils.isEmpty(cloudcount) || !TextUtils.isDigitsOnly(cloudcount) || Integer.parseInt(cloudcount) > 0) {
			return true;
		} else {
			return false;
		}
	}

    /**
     * Stops at the first raw contact that is not deleted, or that is deleted but already has a
     * server id. With none found and no saved server ids, it sets result 110 and reports nothing
     * to back up.
     */
    private boolean containsContactsOnDevice(){
        // deleted contacts without a server id are not counted
        contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
            @Override
            public boolean onVisit(RawContact contact, int index, int count) {
                if (contact.deleted != 1  || (contact.deleted == 1 && !TextUtils.isEmpty(contact.sourceid))) {
                    hasContact = true;
                    return false;
                } else {
                    return true;
                }
            }
        }, null, null);
        if (!hasContact && (!PrivateContactData.containsContactSid(getUserName()))) {
            result = 110;
            return false;
        } else {
            return true;
        }
    }

	@Override
	protected boolean needCheckSum() {
		// When the cloud reports zero contacts, no checksum is requested.
		if(!containsContactsOnCloud()) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean needStart() {
		// A device with nothing to upload or delete skips the task.
		if (!containsContactsOnDevice()){
			return false;
		}
		return true;
	}

	/**
	 * Photo and group backups use their own task types.
	 */
	@Override
	protected PhotoTask getPhotoTask() {
		return new ContactPhotoBackupTask();
	}

	@Override
	protected GroupTask getGroupTask() {
		return new GroupBackupTask();
	}

	@Override
	protected void onSaveStatus() {
        // The server version is stored only when it is positive, so the -1 default or a zero never
        // overwrites the last saved value.
        cloudVersion = doFetchServerVersion();
        if (cloudVersion > 0) {
            ContactDButil.writeLastServerVersion(mContext, cloudVersion);
        }
	}

	@Override
	protected void notifyStepProgress(float pro) {
		// Bands are group 5–10, diff DB 10–25, diff network 25–35, backup DB 35–60, backup network
		// 60–80 and photo 80–100. Step 1 reports 0, Integer.MAX_VALUE reports 100, and any other
		// step reports nothing.
		int progressStep = getProgressStep();
		if (progressStep != Integer.MAX_VALUE ) {
			switch (progressStep) {
			case 1:
				notifyProgress(0);
				break;
			case ContactBackupTask.STATUS_ONGOING_G_BACKUP:
				notifyProgress(virtualTaskProgressNumber + (int)(5*pro));
				break;
			case ContactBackupTask.STATUS_ONGOING_C_DIFF_DB:
				notifyProgress(virtualTaskProgressNumber + 5 +(int)(15*pro));
				break;
			case ContactBackupTask.STATUS_ONGOING_C_DIFF_NET:
				notifyProgress(virtualTaskProgressNumber + 20+ (int)(10*pro));
				break;
			case ContactBackupTask.STATUS_ONGOING_C_BACKUP_DB:
				notifyProgress(virtualTaskProgressNumber + 30+ (int)(25*pro));
				break;
			case ContactBackupTask.STATUS_ONGOING_C_BACKUP_NET:
				notifyProgress(virtualTaskProgressNumber + 55+ (int)(20*pro));
				break;
			case ContactBackupTask.STATUS_ONGOING_P_BACKUP:
				notifyProgress(virtualTaskProgressNumber + 75 + (int)(20*pro));
				break;
			}
		} else {
			notifyProgress(100);
		}
    }

    @Override
    protected int getChecksumDBProgressStatus() {
        return STATUS_ONGOING_C_DIFF_DB;
    }

    @Override
    protected int getChecksumNETProgressStatus() {
        return STATUS_ONGOING_C_DIFF_NET;
    }

    @Override
    protected int getGroupProgressStauts() {
        return STATUS_ONGOING_G_BACKUP;
    }

    @Override
    protected int getPhotoProgressStauts() {
        return STATUS_ONGOING_P_BACKUP;
    }
}
