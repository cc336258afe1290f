/*
 * Scans local contact data rows, groups consecutive rows of one raw contact into a field list, and
 * computes a checksum for each contact from its canonical text. With merging on, a contact whose
 * CheckSumVO equals one already seen is queued for logical deletion, keeping the copy that has a
 * photo. Contacts that share a name-and-phone core checksum are merged into the first such contact
 * through an immediate content-provider batch. All state lives in the builder's maps and lists,
 * which fill up during a scan. afterChecksum then commits the queued deletes in chunks of
 * DB_COMMIT_SIZE and hands those same collections out as a ChecksumResult.
 */
package com.lenovo.leos.cloud.sync.contact.timemachine.cloud.task.helper;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.JSONUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.contact.timemachine.util.TimeMachineUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TMChecksumBuilder {
	
	/**
	 * Largest number of operations sent in one applyBatch call by batchCommit.
	 */
	private final static int DB_COMMIT_SIZE = 100;
	/**
	 * When false, each contact is only recorded in allChecksumVOMap and nothing is deleted or
	 * merged. It is set only through buidChecksum(boolean) and stays set for later calls.
	 */
	private boolean bMergeContact = true;
	/**
	 * Maps a contact id to the id of its IMAGE data row; a later IMAGE row of the same contact
	 * overwrites the earlier one. Only the full scan fills it, not the cid-list scan.
	 */
	private Map<Integer, Integer> contactId2PhotoIdMap = new HashMap<Integer, Integer>();
	/**
	 * Maps a contact id to the CheckSumVO of each contact kept after deduplication. A merge
	 * target's entry is replaced by the checksum of its merged field list.
	 */
	private  Map<Integer, CheckSumVO> allChecksumVOMap = new HashMap<Integer, CheckSumVO>();
	/**
	 * Maps a key built with TimeMachineUtil.getCrcAddAlgerChecksum to its CheckSumVO. Contacts
	 * without a core checksum are keyed by their sid instead.
	 */
	private  Map<String, CheckSumVO> crcAlger2ChecksumVOMap = new HashMap<String, CheckSumVO>();
	/**
	 * Full checksum codes in unionCheckSumCode form that were seen on more than one contact, each
	 * listed once.
	 */
	private  List<String> checksumMergeGroupList = new ArrayList<String>();
	/**
	 * Reverse of allChecksumVOMap, used to find which stored contact an equal CheckSumVO belongs
	 * to.
	 */
	private Map<CheckSumVO, Integer> revertAllChecksumVOMap = new HashMap<CheckSumVO, Integer>();
	/**
	 * Logical deletes for exact duplicates; they are applied only in afterChecksum, after the scan
	 * ends.
	 */
	private List<ContentProviderOperation> deleteContactQueue = new ArrayList<ContentProviderOperation>();
	/**
	 * Ids of contacts deleted as duplicates or merged into another contact. Merged ids are added
	 * only after their batch succeeds.
	 */
	private List<Integer> checksumMergedCids = new ArrayList<Integer>();
	private Context context;
	private RawContactDao contactDao;
	private GroupDao groupDao;
	/**
	 * Maps a core checksum code to the id of the contact that later contacts with the same code
	 * are merged into.
	 */
	private Map<String, Integer> coreFieldChecksumMap = new HashMap<String, Integer>();
	private StepProgressListener stepProgressListener;
	/**
	 * Core checksum codes for which at least one merge succeeded; afterChecksum appends them to
	 * checksumMergeGroupList.
	 */
	private List<String> checksumLikedMergeGroupList = new ArrayList<String>();
	private Task parentTask;
	/**
	 * Maps the source id of each scanned contact to its group titles; a repeated source id keeps
	 * the titles of the last contact scanned.
	 */
	private Map<String, List<String>> localSid2TitlesMap = new HashMap<String, List<String>>();

	
	/**
	 * The group DAO is bound to the user name read when the builder is created.
	 */
	public TMChecksumBuilder(Context context, Task parentTask) {
		this.context = context;
		String currentUser = LSFUtil.getUserName();
		this.contactDao = BizFactory.newRawContactDao();
		this.groupDao = new GroupDaoImpl(currentUser);
		this.parentTask = parentTask;
	}
	
	/**
	 * The fields point at the builder's own collections, not copies, so a later scan with the same
	 * builder changes a result already returned.
	 */
	public static class ChecksumResult {
		public Map<Integer, CheckSumVO> allContactChecksumObjectMap;
		public List<String> canBeMergedContactChecksumList;
		public Map<String, CheckSumVO> crcAlger2ChecksumVOMap;
		public Map<Integer, Integer>  contactId2PhotoIdMap;
		public Map<String, List<String>> localSid2TitlesMap;
	}
	
	/**
	 * The flag stays set on the builder, so later calls to the other overloads keep using it.
	 */
	public ChecksumResult buidChecksum(boolean bDeletedRepeatedContact) {
		this.bMergeContact = bDeletedRepeatedContact;
		return buidChecksum();
	}
	
	/**
	 * The builder keeps its state between calls, so a second call adds to the maps filled by the
	 * first.
	 */
	public ChecksumResult buidChecksum() {
		prepareChecksumRequest();
		return afterChecksum();
	}
	
	/**
	 * Does the same as buidChecksum(), but only for the raw contacts listed in dataCids.
	 */
	public ChecksumResult buidChecksum(String dataCids) {
		prepareChecksumRequest(dataCids);
		return afterChecksum();
	}
	
	/**
	 * Queued duplicate deletes are committed before the result is built. The returned merge list
	 * then holds both the full checksum codes of exact duplicates and the core checksum codes of
	 * merged contacts.
	 */
	private ChecksumResult afterChecksum() {
		batchCommit(deleteContactQueue);
		
		ChecksumResult result = new ChecksumResult();
		result.allContactChecksumObjectMap = allChecksumVOMap;
		checksumMergeGroupList.addAll(checksumLikedMergeGroupList);
		result.canBeMergedContactChecksumList = checksumMergeGroupList;
		result.crcAlger2ChecksumVOMap = crcAlger2ChecksumVOMap;
		result.contactId2PhotoIdMap = contactId2PhotoIdMap;
		result.localSid2TitlesMap = localSid2TitlesMap;
		return result;
	}
	
	/**
	 * dataCids is pasted into an SQL in clause, so it must be a comma-separated list of raw
	 * contact ids, for example "3,7".
	 */
	private void prepareChecksumRequest(final String dataCids) {
		// Data rows arrive ordered by contact; each run of equal cids forms one contact
		final List<Field> fields = new ArrayList<Field>();
		final List<Field> photos = new ArrayList<Field>();
		
		contactDao.traverseContactData(new RawContactDao.DataVisitor() {
			@Override
			public boolean onVisit(Data data, int cur, int total) {
				Field field = Field.newInstance(data);
				// Rows that Field cannot represent are skipped without ending the current group
				// and without reporting progress.
				if (field == null) {
					Log.d("TaskContactAdapter", "Unknown client field:" + data);
					return true;
				}
				
				
				Field last = fields.size() == 0 ? null : fields.get(fields.size() - 1);
				// A new cid means the previous contact's rows are complete. Its checksum is built,
				// then the group restarts with this row.
				if (last != null && field.cid != last.cid) {
					buildOneContactChecksumRequest(fields, photos); 
					fields.clear();
					fields.add(field);
					photos.clear();
					if ("IMAGE".equals(field.mimetype)) {
						photos.add(field);
					}
				} else {
					if ("IMAGE".equals(field.mimetype)) {
						photos.add(field);
					}
					fields.add(field);
				}
				
				
	
				
				if (stepProgressListener != null) {
					stepProgressListener.onStepProgress(cur + 1, total, null);
				}
				// Returning false is how cancellation of the parent task is passed to the
				// traversal.
				return parentTask == null ? true : !parentTask.isCancelled(); 
			}
		}, "raw_contact_id" + " in ( " + dataCids + " )", null, null);
		
		// No later cid change flushes the last contact, so it is built here unless the task was
		// cancelled.
		if (parentTask == null || !parentTask.isCancelled()) {
			if (fields.size() > 0) {
				buildOneContactChecksumRequest(fields, photos);
			}
		}
	} 
	
	
	private void prepareChecksumRequest() {
		// Data rows arrive ordered by contact; each run of equal cids forms one contact
		final List<Field> fields = new ArrayList<Field>();
		final List<Field> photos = new ArrayList<Field>();
		
		contactDao.traverseAllContactData(new RawContactDao.DataVisitor() {
			@Override
			public boolean onVisit(Data data, int cur, int total) {
				Field field = Field.newInstance(data);
				if (field == null) {
					Log.d("TaskContactAdapter", "Unknown client field:" + data);
					return true;
				}
				
				Field last = fields.size() == 0 ? null : fields.get(fields.size() - 1);
				if (last != null && field.cid != last.cid) {
					buildOneContactChecksumRequest(fields, photos);
					fields.clear();
					fields.add(field);
					photos.clear();
					if ("IMAGE".equals(field.mimetype)) {
						photos.add(field);
						contactId2PhotoIdMap.put(field.cid, field.id);
					}
				} else {
					if ("IMAGE".equals(field.mimetype)) {
						photos.add(field);
						contactId2PhotoIdMap.put(field.cid, field.id);
					}
					fields.add(field);
				}
				
				if (stepProgressListener != null) {
					stepProgressListener.onStepProgress(cur + 1, total, null);
				}
				return parentTask == null ? true : !parentTask.isCancelled(); 
			}
		}, "raw_contact_id");
		
		if (parentTask == null || !parentTask.isCancelled()) {
			if (fields.size() > 0) {
				buildOneContactChecksumRequest(fields, photos);
			}
		}
	}
	
	/**
	 * The RawContact is built from the first row before computeChecksum sorts the shared list in
	 * place, and protoFiles keeps the unsorted copy for merging. The photo count is the number of
	 * IMAGE rows, for example 2 for a contact with two photos.
	 */
	private void buildOneContactChecksumRequest(List<Field> fields, List<Field> photos) {
		Field f = fields.get(0);
		RawContact rawContact = ContactUtil.buildRawContact(f);
		List<Field> protoFiles = new ArrayList<Field>(fields);
		List<String> groupTitles = seperateGroupIds(fields);
		String[] checksum =  computeChecksum(rawContact, fields);
		localSid2TitlesMap.put(rawContact.sourceid, groupTitles);
		String checkSumCode = unionCheckSumCode(checksum);
		CheckSumVO protoChecksumVo = CheckSumVO.build(rawContact, checksum, photos.size());
		
		if (bMergeContact) {
			saveChecksumAndMergeContact(rawContact, protoFiles,
					checkSumCode, protoChecksumVo);
		} else {
			allChecksumVOMap.put(protoChecksumVo.cid, protoChecksumVo);
		}
	}
	
	/**
	 * An incoming contact whose CheckSumVO equals a stored one is a duplicate. If it has a photo
	 * and the stored copy has none, the stored copy is queued for deletion and replaced, and any
	 * core checksum entry pointing at the old id moves to the new one. Otherwise the incoming
	 * contact itself is queued for deletion. Contacts that are not duplicates go on to core-field
	 * merging.
	 */
	private void saveChecksumAndMergeContact(RawContact rawContact,
			List<Field> protoFiles, String checkSumCode,
			CheckSumVO protoChecksumVo) {
		if (allChecksumVOMap.containsValue(protoChecksumVo)) {
			if (!checksumMergeGroupList.contains(checkSumCode)) {
				checksumMergeGroupList.add(checkSumCode);
			}
			
			if (protoChecksumVo.photos > 0) {
				Integer cid = revertAllChecksumVOMap.get(protoChecksumVo);
				if (cid != null && allChecksumVOMap.get(cid) != null && allChecksumVOMap.get(cid).photos <= 0) {
					deleteContactQueue.add(contactDao.newLogicalDeleteOpertion(cid));
					checksumMergedCids.add(cid);
					
					allChecksumVOMap.remove(cid);
					allChecksumVOMap.put(protoChecksumVo.cid, protoChecksumVo);
					revertAllChecksumVOMap.put(protoChecksumVo, protoChecksumVo.cid);
					String checkSumStr = TimeMachineUtil.getCrcAddAlgerChecksum(protoChecksumVo.crc, protoChecksumVo.alger);	
					crcAlger2ChecksumVOMap.put(checkSumStr, protoChecksumVo);
					for (Map.Entry<String, Integer> entry : coreFieldChecksumMap.entrySet()) {
						if (cid.equals(entry.getValue())) {
							entry.setValue(protoChecksumVo.cid);
						}
					}
					
					// Returning here skips the deletion below, so the incoming contact is kept.
					return;
				} 
			} 
	
			deleteContactQueue.add(contactDao.newLogicalDeleteOpertion(rawContact.cid));
			checksumMergedCids.add(rawContact.cid);
		} else {
			addOrMergeContact(protoFiles, protoChecksumVo);
		}
	}
	
	/**
	 * The starred state is part of the checksum, so starring a contact changes its checksum.
	 * fields is sorted in place.
	 */
	public String[] computeChecksum(RawContact rawContact, List<Field> fields) {
		String checksumStr = buildChecksumString(fields, rawContact.starred == 1);
		return ChecksumUtil.computeChecksum(checksumStr);
	}
	
	/**
	 * Each kept field adds a line mimetype:flag:text. GROUP, IMAGE and empty fields add nothing,
	 * so group membership and photos never change the checksum. An unstarred contact with one
	 * PHONE field of flag 2 and text T gives "PHONE:2:T\nstar:false\n".
	 */
	private String buildChecksumString(List<Field> fields, boolean starred) {
		Collections.sort(fields);
		final StringBuilder sb = new StringBuilder();
		for (Field f : fields) {
			String val = f.toString();
			if ("GROUP".equals(f.mimetype) 
					|| "IMAGE".equals(f.mimetype)
					|| TextUtils.isEmpty(val) 
					|| JSONUtil.isEmpty(f.value)
					) {
				continue;
			}
			sb.append(f.mimetype).append(":").append(f.flag).append(":");
			if (f.value != null) {
				sb.append(f.toString());
			}
			sb.append('\n');
		}
		sb.append("star:").append(starred ? "true" : "false").append('\n');
		return sb.toString();
	}

	/**
	 * Returns the titles of the groups named by the contact's GROUP rows, whose value is read as a
	 * numeric group id. A value that fails to parse, or whose lookup throws, is printed and
	 * skipped; an id with no group adds nothing.
	 */
	private List<String> seperateGroupIds(List<Field> finalFields) {
	    List<Field> fields = new ArrayList<Field>(finalFields);
	    List<String> groupTitles = new ArrayList<String>();
	    for (int i = fields.size() - 1; i >= 0; i --) {
	        Field field = fields.get(i);
	        if ("GROUP".equals(field.mimetype)) {
	            fields.remove(i);
	            try {
                    int groupId = Integer.valueOf(field.value.toString());
                    Group group = groupDao.queryGroup(groupId);
                    if (group != null) {
                        groupTitles.add(group.title);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
	        } else if ("IMAGE".equals(field.mimetype)) {
	            fields.remove(i);
	        }
	    }
	    return groupTitles;
	}

	
	/**
	 * Joins the first two checksum parts with '$', so X and Y give "X$Y"; the array needs at least
	 * two elements.
	 */
	private String unionCheckSumCode(String[] checksum) {
		return checksum[0] + "$" + checksum[1];
	}
	
	/**
	 * A contact without a usable phone has no core checksum and is stored as is. Otherwise the
	 * first contact with a given core checksum becomes the merge target. Later contacts with that
	 * code are merged into it and not stored themselves, while the target's stored VO is
	 * recomputed from its merged fields.
	 */
	private void addOrMergeContact(List<Field> fields, CheckSumVO protoCheckSumVo) {
		List<Field> protoFields = new ArrayList<Field>(fields);
		String[] coreCheckSum = computeCoreFieldChecksum(fields);
		if (coreCheckSum == null) {	//core fields not find, don't to merge any contact
			allChecksumVOMap.put(protoCheckSumVo.cid, protoCheckSumVo);
			revertAllChecksumVOMap.put(protoCheckSumVo, protoCheckSumVo.cid);
			crcAlger2ChecksumVOMap.put(protoCheckSumVo.sid, protoCheckSumVo);
		} else {
			String coreCheckSumCode = unionCheckSumCode(coreCheckSum);
			Integer targetCId = coreFieldChecksumMap.get(coreCheckSumCode);
			// With no target, or when the merge fails, control falls through and this contact
			// becomes the target for its code, replacing a target whose merge failed.
			if (targetCId != null) {
				List<Field> newFields = mergeContact(protoFields, targetCId);	
				if (newFields != null) {	//Merge success
					// The merged list starts with the target's rows, so the new VO carries the
					// target cid and replaces the target's entry.
					CheckSumVO checkSumVo = getCheckSumObject(newFields);
					allChecksumVOMap.put(checkSumVo.cid, checkSumVo);
					revertAllChecksumVOMap.put(checkSumVo, checkSumVo.cid);
					// This key is built from the source contact's own crc and alger and maps to
					// the source VO, not to the merged one.
					String checkSumStr = TimeMachineUtil.getCrcAddAlgerChecksum(protoCheckSumVo.crc, protoCheckSumVo.alger);	
					crcAlger2ChecksumVOMap.put(checkSumStr, protoCheckSumVo);
					if (!checksumLikedMergeGroupList.contains(coreCheckSumCode)) {
						checksumLikedMergeGroupList.add(coreCheckSumCode);
					}
					return ;
				} 
			}
			
			//New target contact creation
			coreFieldChecksumMap.put(coreCheckSumCode, protoCheckSumVo.cid);
			allChecksumVOMap.put(protoCheckSumVo.cid, protoCheckSumVo);
			revertAllChecksumVOMap.put(protoCheckSumVo, protoCheckSumVo.cid);
			String checkSumStr = TimeMachineUtil.getCrcAddAlgerChecksum(protoCheckSumVo.crc, protoCheckSumVo.alger);	
			crcAlger2ChecksumVOMap.put(checkSumStr, protoCheckSumVo);
		}
		
	}	
	
	/**
	 * Reads state filled by buidChecksum; returns null if no scanned contact had that core code.
	 */
	public Integer getCidByCoreChecksumKey(String coreCheckSumCode) {
		return coreFieldChecksumMap.get(coreCheckSumCode);
	}
	
	/**
	 * Returns null when the fields hold no non-empty PHONE field, the same rule that keeps a
	 * contact out of merging.
	 */
	public String computeCoreChecksum(List<Field> fields) {
		String[] checksum = computeCoreFieldChecksum(fields);
		return checksum == null ? null : unionCheckSumCode(checksum);
	}
	
	private String[] computeCoreFieldChecksum(List<Field> fields) {
		String checksumStr = buildCoreFieldChecksumString(fields);
		return TextUtils.isEmpty(checksumStr) ? null : ChecksumUtil.computeChecksum(checksumStr);
	}
	
	/**
	 * Orders by mimetype, with null counted as empty, then by field text. Id and flag are ignored,
	 * so fields that differ only in those sort together. A null second field sorts before the
	 * first.
	 */
	private Comparator<Field> filedNoFlagComparator = new Comparator<Field>() {
		public int compare(Field old, Field other) {
			int result;

			if (other == null) {
				result = 1;
			} else {
				String oldMimetype = old.mimetype == null ? "" : old.mimetype;
				String otherMimetype = other.mimetype == null ? "" : other.mimetype;
	
				if (!oldMimetype.equals(otherMimetype)) {
					result = oldMimetype.compareTo(otherMimetype);
				} else {
					//don't compare fields.id&&flag
					String oldText = old.toString();
					String otherText = other.toString();
					result = oldText.compareTo(otherText);
				}
			}
	
			return result;
		}
	};
	
	/**
	 * Only NAME and PHONE fields with non-empty text count, each as one line mimetype:text without
	 * the flag. The result is null unless at least one PHONE is present, so a name-only contact
	 * gets no core checksum. Sorting a copy leaves the caller's order intact.
	 */
	private String buildCoreFieldChecksumString(List<Field> fields) {
		List<Field> checkFileds = new ArrayList<Field>(fields);
		Collections.sort(checkFileds, filedNoFlagComparator);
		boolean ifindPhone = false;
		final StringBuilder sb = new StringBuilder();
		for (Field f : checkFileds) {
			if (!"NAME".equals(f.mimetype) && !"PHONE".equals(f.mimetype)) {
				continue;
			}
			
			String val = f.toString();
			if (TextUtils.isEmpty(val) || JSONUtil.isEmpty(f.value)) {
				continue;
			}
			
			if ("PHONE".equals(f.mimetype)) {
				ifindPhone = true;
			}

			sb.append(f.mimetype).append(":");
			if (f.value != null) {
				sb.append(f.toString());
			}
			sb.append('\n');
		}
		
		return ifindPhone ? sb.toString() : null;
	}
	
	/**
	 * 
	 * @param fromFields fields of the source contact
	 * @param targetContactId
	 * @return null if not merge,or new target contact fieldList after merge.
	 */
	private List<Field> mergeContact(List<Field> fromFields, int targetContactId) {
		// Source fields other than NAME and NICKNAME are added to the target unless it already has
		// a field of the same mimetype whose text matches, ignoring case. Any target IMAGE counts
		// as a match for a source IMAGE, so a photo is never added to a target that already has
		// one. Added fields are changed in place to carry the target's cid, sid and starred value.
		int srouceContactId = fromFields.get(0).cid;
		int sourceStared = (fromFields.get(0) == null) ? 0 : fromFields.get(0).stared;
		Contact targetContact = queryTargetContact(targetContactId);
		List<Field> toFields = targetContact.fields;
	
		if (toFields.size() == 0) {
			return null;
		}
		
		String targetServerId = toFields.get(0) == null ? null : toFields.get(0).sid;
		int targetStared = (toFields.get(0) == null) ? 0 : toFields.get(0).stared;
		
		List<Field> addFields = new ArrayList<Field>();
		for (Field fromField : fromFields) {
			if ("NAME".equalsIgnoreCase(fromField.mimetype) || "NICKNAME".equalsIgnoreCase(fromField.mimetype)) {
				continue;
			}
			
			boolean ifind = false;
			for (Field toField : toFields) {
				if (toField.mimetype != null && toField.value != null && fromField.value != null && toField.mimetype.equals(fromField.mimetype)) {
					if ("IMAGE".equals(toField.mimetype)) {//照片类型直接认为相同
						ifind = true;
						break;
					} else if (toField.toString().equalsIgnoreCase(fromField.toString())) {
						ifind = true;
						break;
					}
				}
			}
			
			if(!ifind) {
				fromField.cid = targetContactId;
				fromField.sid = targetServerId;
				fromField.stared = targetStared;
				addFields.add(fromField);
			}
		}
		
		boolean updateStarred = false;
		// Starred is only ever raised: a starred source makes an unstarred target starred, never
		// the reverse.
		if (targetContact.starred == 0 && sourceStared == 1) {
			updateStarred = true;
		}
		
		return mergeContactFields(targetContactId, srouceContactId, addFields, toFields, updateStarred);
	}
	
	/**
	 * Reads one raw contact with its data rows; the visitor returns false after the first contact.
	 * If the visitor never runs, the Contact keeps its initial values.
	 */
	private Contact queryTargetContact(int targetContactId) {
		final Contact contact = new Contact();
		contactDao.traverseContact(new RawContactDao.ContactVisitor() {
			@Override
			public boolean onVisit(RawContact rawContact, List<Data> datas, int cur, int total) {
				contact.cid = rawContact.cid;
				contact.starred = rawContact.starred;
				contact.sourceid =  rawContact.sourceid;
				for (Data data : datas) {
					Field f = Field.newInstance(data);
					if (f != null) {
						contact.fields.add(f);
					}
				}
				return false;
			}
		}, String.valueOf(targetContactId));
		return contact;
	}
	
	/**
	 * 
	 * @return toFields with addFields appended, or null if the batch fails
	 */
	private List<Field> mergeContactFields(int targetContactId, int srouceContactId, List<Field> addFields, List<Field> toFields, boolean updateStarred) {
		// The field inserts, the optional starred update and the source's logical delete are
		// applied together in one batch right away, not deferred like duplicate deletes. toFields
		// is extended before the batch runs, and the source id is recorded only if the batch
		// returns results.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		if (addFields.size() > 0) {
			Contact c = new Contact();
			c.cid = targetContactId;
			c.fields.addAll(addFields);
			contactDao.buildCreateFieldsOpertions(ops, c);
			toFields.addAll(addFields);
		}
		
		if (updateStarred) {
			RawContact rc = new RawContact();
			rc.cid = targetContactId;
			rc.starred = 1;
			ops.add(contactDao.newUpdateOpertion(rc, "starred"));
		}
		
		ops.add(contactDao.newLogicalDeleteOpertion(srouceContactId));
		if (digestDBBatchOperation(ops) == null) {
			return null;
		}
		checksumMergedCids.add(srouceContactId);
		return toFields;
	}
	
	/**
	 * photos is 1 whenever any IMAGE field exists, however many there are, unlike the row count
	 * used for scanned contacts.
	 */
	private CheckSumVO getCheckSumObject(List<Field> fields) {
		RawContact rawContact = ContactUtil.buildRawContact(fields.get(0));
		int photos = 0;
		for (Field field : fields) {
			if ("IMAGE".equals(field.mimetype)) {
				photos = 1;
				break;
			}
		}
		String[] checksum =  computeChecksum(rawContact, fields);
		return CheckSumVO.build(rawContact, checksum, photos);
	}
	
	private ContentProviderResult[] digestDBBatchOperation(List<ContentProviderOperation> ops) {
		// ops is cleared on success and on failure. A null or empty list returns null without
		// touching the resolver.
		if (ops != null && ops.size() > 0) {
			try {
				// The cast holds because every caller passes an ArrayList. Failures, including a
				// bad cast, are swallowed and yield null; only mergeContactFields reads the result.
				ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, (ArrayList<ContentProviderOperation>)ops);
				ops.clear();
				return results;
			} catch (Exception e) {
				e.printStackTrace();
				ops.clear();
			}
		}
		
		return null;
	}
	
	/**
	 * Splits ops into chunks of DB_COMMIT_SIZE, each applied as its own batch, so a failing chunk
	 * doesn't stop the rest. For 250 operations times is 2 and mod is 50, giving chunks 0-99,
	 * 100-199 and 200-249. The chunks are copies, so ops is cleared explicitly afterwards. A list
	 * of 100 or fewer goes through whole and is cleared by digestDBBatchOperation.
	 */
	protected void batchCommit(List<ContentProviderOperation> ops) {
		int opsLength = ops.size();
		if (opsLength > 0) {
			if (opsLength > DB_COMMIT_SIZE) {
				int mod = opsLength % DB_COMMIT_SIZE;
				int times = opsLength/DB_COMMIT_SIZE;
				
				for(int t = 0; t < times; t ++) {
					digestDBBatchOperation(new ArrayList<ContentProviderOperation>(ops.subList(t*DB_COMMIT_SIZE, (t+1)*DB_COMMIT_SIZE))); 
				}
				if (mod  > 0) {
					digestDBBatchOperation(new ArrayList<ContentProviderOperation>(ops.subList(times*DB_COMMIT_SIZE, opsLength)));
				}
				ops.clear();
			} else {
				digestDBBatchOperation(ops);
			}
		}
	}
	
	/**
	 * Set this before buidChecksum to get one progress call for each recognized data row.
	 */
	public void setStepProgressListener(StepProgressListener stepProgressListener) {
		this.stepProgressListener = stepProgressListener;
	}
}
