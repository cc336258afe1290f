/*
 * Works out which contacts a backup or sync would add, change or delete, either as counts or as
 * preview lists keyed "ptadd", "ptmodif" and "ptdelete". The local checks compare each raw contact
 * with the stored sync record for the signed-in user, which holds its server id, version and
 * checksum. buildContactDatas builds the add and change previews from the phone's contact rows.
 * buildDeleteMetadata builds the delete previews from the contacts returned by a revert request to
 * the server. The public preview methods fill one HashMap and leave out a key when there was
 * nothing to build for it.
 */
package com.lenovo.leos.cloud.sync.contact.manager.impl;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChangeVerifyChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Phone;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.StructuredName;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.BizHttpUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.manager.ContactMetadataManager;
import com.lenovo.leos.cloud.sync.contact.manager.vo.PrepareOperationContact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactMetadataManagerImpl implements ContactMetadataManager {

	@Override
	public BackupResult checkBackup(final Context context) {
		final BackupResult info = new BackupResult();
		final String userName = LSFUtil.getUserName();
		final RawContactDao contactDao = BizFactory.newRawContactDao();
		// The last user to sync is read from CONTACT_LAST_SYNC_USER, with "-1" when none is
		// stored. A case-insensitive match with the current user marks the result as backed up,
		// even when no stored sync record exists below.
		String lastSyncUser = SettingTools.readString("CONTACT_LAST_SYNC_USER", "-1");
		if(userName != null && userName.equalsIgnoreCase(lastSyncUser)) {
			info.backuped = true; // 是否备份过
		}
		// When a stored sync record exists, each local contact is classified against it. Without
		// one, every local contact counts as an add.
		if(!TextUtils.isEmpty(userName) && PrivateContactData.containsContactSid(userName)) {
			// 有BACKUP行为
			final Set<Integer> tempIds = new HashSet<Integer>();
			// tempIds starts as every cid in the stored record. Any cid still left after the
			// traversal was in the last backup but was not met on the phone, so it counts as a
			// delete.
			Map<Integer, String> keyMap = PrivateContactData.getClonedContactData(userName).keyMap();
			if(keyMap != null) {
				for (Integer cid : keyMap.keySet()) {
					tempIds.add(cid);
				}
			}
			
			contactDao.traverseContact(new RawContactDao.ContactVisitor() {

				@Override
				public boolean onVisit(RawContact rawcontact,
						List<Data> detailList, int position, int queryCount) {
					// A contact without a sourceid has never reached the server, so it counts as
					// an add unless it is flagged deleted.
					if(TextUtils.isEmpty(rawcontact.sourceid)) {
						// 本地联系人
						if(rawcontact.deleted == 0) {
							// 非删除 opAdd
							info.opAdd++;
						}
					} else {
						// 可更新
						info.backuped = true;
						Integer version = PrivateContactData.getRawContactVersion(rawcontact.cid, userName);
						// The cid is removed before the version check, so any contact that holds a
						// sourceid leaves the missing set, changed or not.
						tempIds.remove(rawcontact.cid);
						// Work is done only when a stored version exists and differs. A deleted
						// contact counts as a delete. A live contact counts as an update only if
						// its field checksum also changed, e.g. stored version 3 and current
						// version 4 with identical fields is not counted.
						if(version != null && (rawcontact.version != version)) {
							// 若和原始数据不一致
							if(rawcontact.deleted == 0) {
								// 对比字段，若和原始数据不一致, opUpdate
								if(checkContactBeModifiedByData(context, rawcontact, detailList, userName)) {
									info.opUpdate++;
								}
							} else {
								info.opDelete++;
							}
						}
					}
					return true;
				}
				
			}, null, null);
			
			// Example: the stored cids are {1,2,3} and the traversal meets 1 and 2 with sourceids,
			// so cid 3 remains and opDelete grows by one.
			info.opDelete += tempIds.size();
		} else {
			// 无BACKUP行为
			int count = contactDao.queryLocalContactNumber();
			// A negative count from the query is clamped to zero.
			info.opAdd = count > 0 ? count : 0;
		}

		return info;
	}

	/**
	 * 计算联系人当前校验和，并与已保存的校验和对比
	 */
	private boolean checkContactBeModifiedByData(Context context, RawContact rawcontact, List<Data> detailList, String useName) {
		ContactChangeVerifyChecksumBuilder builder = new ContactChangeVerifyChecksumBuilder(null);
		// With no data rows the contact is reported as unchanged. Rows for which Field.newInstance
		// gives null are left out of the checksum.
		if(detailList.size() > 0) {
			List<Field> fieldList = new ArrayList<Field>();
			for(Data data : detailList) {
				Field field = Field.newInstance(data);
				if(field != null) {
					fieldList.add(field); 
				}
			}
			String[] newCheckSums = builder.computeChecksum(rawcontact, fieldList);
			CheckSumVO checkSumVo = PrivateContactData.getContactChecksumMap(useName).get(rawcontact.cid);
			// Element 0 of the new checksum is compared with the stored alger value and element 1
			// with crc. A mismatch in either means modified, while a contact with no stored
			// checksum counts as unchanged.
			if(checkSumVo != null && (!checkSumVo.alger.equals(newCheckSums[0]) || !checkSumVo.crc.equals(newCheckSums[1]))) {
				// 校验失败
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A null response yields an empty map. Adds come from the response's local cids and changes
	 * from its changed server ids. Deletes come from its list of server ids and need a request to
	 * the server, which is where the I/O and server exceptions come from.
	 */
	@Override
	public Map<String, List<PrepareOperationContact>> getPrepareMetadata(Context context, SyncChecksumResponse syncCheckSumResponse) throws STAuthorizationException, IOException,
			ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException, JSONException {
		Map<String, List<PrepareOperationContact>> opListMap = new HashMap<String, List<PrepareOperationContact>>();
		if(null == syncCheckSumResponse) return opListMap;
		
		//ptadd 本地需要回复的新增联系人
		//ptmodif 本地需要回复的改变的联系人
		//ptdelete 云端需要删除的联系人
		buildAddUpdateMetadata(context, syncCheckSumResponse, opListMap);
		buildDeleteMetadata(context, syncCheckSumResponse, opListMap);

		return opListMap;
	}
	
	/**
	 * Does the same as getPrepareMetadata with a checksum response but skips the delete step. No
	 * revert request is posted and "ptdelete" is never set.
	 */
	public Map<String, List<PrepareOperationContact>> getPrepareMetadataNoDel(Context context, SyncChecksumResponse syncCheckSumResponse) throws STAuthorizationException, IOException,
			ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException, JSONException {
		Map<String, List<PrepareOperationContact>> opListMap = new HashMap<String, List<PrepareOperationContact>>();
		if(null == syncCheckSumResponse) return opListMap;
		
		//ptadd 本地需要回复的新增联系人
		//ptmodif 本地需要回复的改变的联系人
		buildAddUpdateMetadata(context, syncCheckSumResponse, opListMap);
				
		return opListMap;
	}

	/**
	 * The older local check: the cids of the contacts a backup would add ("ptadd"), change
	 * ("ptmodif") and delete ("ptdelete"), by the same rules as {@link #checkBackup}.
	 */
	public Map<String, List<Integer>> checkPrepareLocal(final Context context) {
		final List<Integer> addList = new ArrayList<Integer>();
		final List<Integer> modifList = new ArrayList<Integer>();
		final List<Integer> delList = new ArrayList<Integer>();
		final String userName = LSFUtil.getUserName();
		// Unlike checkBackup, the last-sync-user setting plays no part here; only a stored sync
		// record counts as a prior backup.
		final boolean backuped = !TextUtils.isEmpty(userName) && PrivateContactData.containsContactSid(userName);
		final Set<Integer> tempIds = new HashSet<Integer>();
		if (backuped) {
			Map<Integer, String> keyMap = PrivateContactData.getClonedContactData(userName).keyMap();
			if (keyMap != null) {
				tempIds.addAll(keyMap.keySet());
			}
		}
		BizFactory.newRawContactDao().traverseContact(new RawContactDao.ContactVisitor() {
			@Override
			public boolean onVisit(RawContact rawcontact, List<Data> detailList, int position, int queryCount) {
				// Without a stored record, every live contact is an add, even one that carries a
				// sourceid.
				if (!backuped || TextUtils.isEmpty(rawcontact.sourceid)) {
					if (rawcontact.deleted == 0) {
						addList.add(rawcontact.cid);
					}
				} else {
					Integer version = PrivateContactData.getRawContactVersion(rawcontact.cid, userName);
					tempIds.remove(rawcontact.cid);
					if (version != null && rawcontact.version != version) {
						if (rawcontact.deleted != 0) {
							delList.add(rawcontact.cid);
						} else if (checkContactBeModifiedByData(context, rawcontact, detailList, userName)) {
							modifList.add(rawcontact.cid);
						}
					}
				}
				return true;
			}
		}, null, null);
		// tempIds is empty when no record exists, so only stored cids that the traversal never met
		// are added here.
		delList.addAll(tempIds);
		Map<String, List<Integer>> result = new HashMap<String, List<Integer>>();
		result.put("ptadd", addList);
		result.put("ptmodif", modifList);
		result.put("ptdelete", delList);
		return result;
	}

	/**
	 * The preview lists for the cids of {@link #checkPrepareLocal}: adds and changes from the
	 * phone's rows, deletes as the cloud still holds them (by their sids from the last backup).
	 */
	public Map<String, List<PrepareOperationContact>> getPrepareMetadata(Context context, Map<String, List<Integer>> cids) throws STAuthorizationException, IOException,
			ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException, JSONException {
		Map<String, List<PrepareOperationContact>> opListMap = new HashMap<String, List<PrepareOperationContact>>();
		if (cids == null) return opListMap;
		// A missing list is treated as empty. The given lists are used as they are, not copied.
		List<Integer> opAdd = cids.get("ptadd") == null ? new ArrayList<Integer>() : cids.get("ptadd");
		List<Integer> opUpdate = cids.get("ptmodif") == null ? new ArrayList<Integer>() : cids.get("ptmodif");
		StringBuilder cidsToFilter = new StringBuilder("-1");
		for (Integer cid : opAdd) {
			cidsToFilter.append(',').append(cid);
		}
		for (Integer cid : opUpdate) {
			cidsToFilter.append(',').append(cid);
		}
		// "-1" is two characters and each cid appends at least two more, so a length above 2 means
		// at least one add or change cid. For example, adds [5] and changes [9] give "-1,5,9".
		if (cidsToFilter.length() > 2) {
			buildContactDatas(context, opAdd, opUpdate, cidsToFilter.toString(), opListMap);
		}
		List<Integer> opDelete = cids.get("ptdelete");
		if (opDelete != null && !opDelete.isEmpty()) {
			// Delete cids are mapped back to the server ids stored at the last backup, and cids
			// with no stored sid are skipped. A sid that is not a decimal number makes
			// Long.valueOf throw NumberFormatException.
			Map<Integer, String> keyMap = PrivateContactData.getClonedContactData(LSFUtil.getUserName()).keyMap();
			List<Long> sids = new ArrayList<Long>();
			for (Integer cid : opDelete) {
				String sid = keyMap == null ? null : keyMap.get(cid);
				if (!TextUtils.isEmpty(sid)) {
					sids.add(Long.valueOf(sid));
				}
			}
			// If no sid was found, the list is empty and buildDeleteMetadata returns without a
			// request, which leaves "ptdelete" unset.
			buildDeleteMetadata(context, sids, opListMap);
		}
		return opListMap;
	}

	private void buildDeleteMetadata(Context context, SyncChecksumResponse syncCheckSumResponse,
					Map<String, List<PrepareOperationContact>> operationMap)
			throws STAuthorizationException, IOException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException, UserCancelException, JSONException {
		// The server ids to preview as deletes come from the response's getContactCDel list.
		buildDeleteMetadata(context, syncCheckSumResponse.getContactCDel(), operationMap);
	}

	private void buildDeleteMetadata(Context context, List<Long> needReverList,
					Map<String, List<PrepareOperationContact>> operationMap)
			throws STAuthorizationException, IOException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException, UserCancelException, JSONException {
		// Null or empty input returns before any network call and leaves the map untouched.
		if(needReverList == null || needReverList.size() == 0) return;
		
		String deviceId = LsfWrapper.getDeviceId(context);
		String pid = Utility.getPID(context);
		// The request carries the device id, the PID from Utility and every given sid. Network,
		// HTTP and parsing failures come out as the declared exceptions.
		ContactRestoreRequest contactRestoreRequest = new ContactRestoreRequest(deviceId, pid);
		contactRestoreRequest.addContactArray(needReverList);
		String contactRestoreText = BizHttpUtil.postForText(true, ContactUtil.getURIRoller("v4/revert.action"), contactRestoreRequest.toString());
		ContactRestoreResponse restoreResponse = new ContactRestoreResponse(contactRestoreText);
		
		// This replaces any "ptdelete" list already in the map.
		operationMap.put("ptdelete", buildDelRestoreContact(context, restoreResponse));
	}
	
	private List<PrepareOperationContact> buildDelRestoreContact(final Context context, ContactRestoreResponse restoreResponse) {
		final List<PrepareOperationContact> delList = new ArrayList<PrepareOperationContact>();
		if(restoreResponse == null) return delList;
		
		restoreResponse.traverseContact(new ContactProtocol.Visitor() {
			
			@Override
			public boolean onVisit(Bundle contactAndStatus) {
				// Each visited bundle carries its contact under the key "ct".
				Contact contact = (Contact) contactAndStatus.get("ct");
				
				PrepareOperationContact objectPrepareContact = getPrepareOperationContact(context, contact);
					
				if(!TextUtils.isEmpty(objectPrepareContact.phoneNum) || !TextUtils.isEmpty(objectPrepareContact.displayName)) {
					delList.add(objectPrepareContact);		
				}
				return true;
			}

			private PrepareOperationContact getPrepareOperationContact(
					final Context context, Contact contact) {
				PrepareOperationContact objectPrepareContact = new PrepareOperationContact();
				List<Field> fieldList = contact.fields;
				objectPrepareContact.sid = contact.sourceid;
				// The first Phone field sets phoneNum and later ones are skipped. Each
				// StructuredName field is parsed as JSON, so the last one that parses sets
				// displayName; a parse failure is printed and leaves the name as it was.
				for(Field field : fieldList) {
					// id is assigned only inside the loop, so a contact with no fields keeps the
					// id a new PrepareOperationContact starts with.
					objectPrepareContact.id = contact.cid;
					if(field instanceof Phone) {
						if(!TextUtils.isEmpty(objectPrepareContact.phoneNum)) continue;
						objectPrepareContact.phoneNum = ((Phone) field).value.toString();
					} else if(field instanceof StructuredName) {
						StructuredName name = (StructuredName) field;
						try {
							objectPrepareContact.displayName = com.lenovo.leos.cloud.sync.contact.util.ContactUtil.parseContactDisplayName(new JSONObject(name.value.toString()));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				// An empty name is replaced by the contact_po_no_name string resource.
				if(TextUtils.isEmpty(objectPrepareContact.displayName)) {
					objectPrepareContact.displayName = context.getString(R.string.contact_po_no_name);
				}
				return objectPrepareContact;
			}
		});
		return delList;
	}

	/**
	 * CID:
	 * -1                     新增的CID，对页面无意义。用于快速查询
	 * 数字                    新增的cid
	 * 数字                    更改的CID
	 * @param context
	 * @param syncCheckSumResponse
	 * @param operationMap
	 */
	private void buildAddUpdateMetadata(Context context, SyncChecksumResponse syncCheckSumResponse, Map<String, List<PrepareOperationContact>> operationMap) {
		// Added contacts arrive as local cids. Changed contacts arrive as server ids and are
		// mapped to local cids through the stored sync record.
		List<Integer> opAdd = syncCheckSumResponse.getContactCAdd();
		List<Integer> opUpdateCids = new ArrayList<Integer>();
		List<Long> opUpdateSids = syncCheckSumResponse.getContactCDiff();
		
		StringBuilder cidsToFilter = new StringBuilder();
		// Example: adds [5,7] and one changed sid that maps to cid 12 give "-1,5,7,12". A length
		// above 2 means at least one cid was appended.
		cidsToFilter.append("-1");
		for(Integer cid : opAdd) {
			cidsToFilter.append(',').append(cid);
		}
		
		String userName = LSFUtil.getUserName();
		for(Long contactSid : opUpdateSids) {
			// Whatever getContactCid returns is appended and kept. The same list later decides
			// which visited contacts are previewed as changes.
			int cid = PrivateContactData.getContactCid(String.valueOf(contactSid), userName);
			cidsToFilter.append(',').append(cid);
			opUpdateCids.add(cid);
		}
		
		if(cidsToFilter.length() > 2) {
			buildContactDatas(context, opAdd, opUpdateCids, cidsToFilter.toString(), operationMap);
		}

	}

	/**
	 * 查询对应联系人db数据
	 * @param context
	 * @param opAdd
	 * @param opUpdateCids
	 * @param cidsToFilter 会转换为批量条件查询
	 * @param operationMap
	 */
	private void buildContactDatas(final Context context, final List<Integer> opAdd, final List<Integer> opUpdateCids, String cidsToFilter, Map<String, List<PrepareOperationContact>> operationMap) {
		
		final List<PrepareOperationContact> addList = new ArrayList<PrepareOperationContact>();
		final List<PrepareOperationContact> updateList = new ArrayList<PrepareOperationContact>();
		
		// Above 200 cids in total, the traversal gets a null filter. That is why the visitor below
		// must check each contact against both lists itself.
		if((opAdd.size() + opUpdateCids.size()) > 200) {
			// 若联系人过多，则不进行批量条件查询
			cidsToFilter = null;
		}
		RawContactDao dao = BizFactory.newRawContactDao();

		dao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {

			@Override
			public boolean onVisit(RawContact rawcontact,
					List<Data> detailList, int position, int queryCount) {
				// Contacts in neither list are skipped. This check keeps the result correct when
				// the filter is null.
				if(!opAdd.contains(rawcontact.cid) && !opUpdateCids.contains(rawcontact.cid)) {
					// 说明本次是无效联系人(本次操作没有记录的联系人)
					return true;
				}
				PrepareOperationContact objectPrepareContact = new PrepareOperationContact();
				String backupEMail = null;
				// The scan stops once both a phone number and a name are set. The first PHONE row
				// wins, a later NAME row overwrites an earlier one, and the last EMAIL row read is
				// kept as a fallback.
				for(Data data : detailList) {
					Field field = Field.newInstance(data);
					if(field == null) continue;
					if(!TextUtils.isEmpty(objectPrepareContact.phoneNum) && !TextUtils.isEmpty(objectPrepareContact.displayName))  {
						break;
					}
					if("NAME".equals(field.mimetype)) {
						try {
							// A name that fails to parse is printed and left unset, so the
							// placeholder name is used below.
							objectPrepareContact.displayName = com.lenovo.leos.cloud.sync.contact.util.ContactUtil.parseContactDisplayName(new JSONObject(field.value.toString()));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if("PHONE".equals(field.mimetype)) {
						if(!TextUtils.isEmpty(objectPrepareContact.phoneNum)) continue;
						objectPrepareContact.phoneNum = field.value.toString();
					} else if("EMAIL".equals(field.mimetype)) {
						backupEMail = field.value.toString();
					}
				}
				
				// With no phone number the email stands in, so phoneNum may hold an email address
				// or stay empty.
				if(TextUtils.isEmpty(objectPrepareContact.phoneNum)) {
					objectPrepareContact.phoneNum = backupEMail;
				}
				if(TextUtils.isEmpty(objectPrepareContact.displayName)) {
					objectPrepareContact.displayName = context.getString(R.string.contact_po_no_name);
				}
				
				// A cid found in both lists is previewed only as an add.
				int curCid = rawcontact.cid;
				if(opAdd.contains(curCid)) {
					addList.add(objectPrepareContact);
				} else {
					updateList.add(objectPrepareContact);
				}
				
				return true;
			}
		}, cidsToFilter);
		
		// Both keys are always written, possibly with empty lists, and replace any earlier values.
		operationMap.put("ptadd", addList);
		operationMap.put("ptmodif", updateList);
	}
}
