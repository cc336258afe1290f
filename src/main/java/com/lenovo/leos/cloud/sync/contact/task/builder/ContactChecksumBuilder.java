package com.lenovo.leos.cloud.sync.contact.task.builder;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.Task;
import com.lenovo.leos.cloud.sync.common.util.JSONUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.dao.GroupDao;
import com.lenovo.leos.cloud.sync.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.sync.contact.dao.impl.RawConatactDaoImpl;
import com.lenovo.leos.cloud.sync.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.CheckSumVO;
import com.lenovo.leos.cloud.sync.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.contact.util.ChecksumUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checksum builder.
 * 
 */
public class ContactChecksumBuilder {

	/**
	 * Largest number of operations that batchCommit sends in one applyBatch call.
	 */
	private static final int DB_COMMIT_SIZE = 100;

	private Context context;

	private RawContactDao contactDao;

	private GroupDao groupDao;

	private Task parentTask;

	private StepProgressListener stepProgressListener;

	/**
	 * All {@linkplain CheckSumVO} which has checksum object key.<br>
	 * For cheecksum-id reverted find,build revertAllContactChecksumObjectMap
	 */
	private Map<Integer, CheckSumVO> allChecksumVOMap = new HashMap<Integer, CheckSumVO>();

	/**
	 * Checksum merged to collection.
	 */
	private List<String> checksumMergeGroupList = new ArrayList<String>();

	/**
	 * Reverted contact checksum object map.<br>
	 * For checksum-cid finded,built from allContactChecksumObjectMap
	 */
	private Map<CheckSumVO, Integer> revertAllChecksumVOMap = new HashMap<CheckSumVO, Integer>();

	/**
	 * Logical delete operations for duplicated contacts.
	 */
	private List<ContentProviderOperation> deleteContactQueue = new ArrayList<ContentProviderOperation>();

	private List<Integer> checksumMergedCids = new ArrayList<Integer>();

	private Map<String, Integer> coreFieldChecksumMap = new HashMap<String, Integer>();

	private List<String> checksumLikedMergeGroupList = new ArrayList<String>();

	/**
	 * @param context
	 *            Given context.
	 * @param task
	 *            Given parent Task.
	 */
	public ContactChecksumBuilder(Context context, Task task) {
		this.context = context;
		// Both DAOs are scoped to the user name read here.
		String currentUser = Utility.getUserName(context);
		this.contactDao = new RawConatactDaoImpl(context, currentUser);
		this.groupDao = new GroupDaoImpl(context, currentUser);
		this.parentTask = task;
	}

	public ChecksumResult buidChecksum() throws UserCancelException {
		prepareChecksumRequest();
		return afterChecksum();
	}

	/**
	 * 这里是合并单条contact调用的checksum功能
	 * 
	 * @param dataCids
	 * @throws UserCancelException
	 */
	public ChecksumResult buidChecksum(String dataCids) throws UserCancelException {
		prepareChecksumRequest(dataCids);
		return afterChecksum();
	}

	/**
	 * The merge list holds exact-duplicate codes first, then core-field merge codes. The result
	 * holds the builder's own map and list, not copies.
	 */
	private ChecksumResult afterChecksum() {
		// final commit of the delete queue
		batchCommit(deleteContactQueue);

		ChecksumResult result = new ChecksumResult();
		result.allContactChecksumObjectMap = allChecksumVOMap;

		checksumMergeGroupList.addAll(checksumLikedMergeGroupList);
		result.canBeMergedContactChecksumList = checksumMergeGroupList;
		return result;
	}

	/**
	 * 尝试-->合并单条Contact的checksum操作
	 * 
	 * @param dataCids
	 * @throws UserCancelException
	 */
	private void prepareChecksumRequest(String dataCids) throws UserCancelException {
		final List<Field> fields = new ArrayList<Field>();
		final List<Field> photos = new ArrayList<Field>();
		contactDao.traverseContactData(new RawContactDao.DataVisitor() {
			public boolean onVisit(Data data, int index, int maxIndex) {
				Field field = Field.newInstance(data);
				if (field == null) {
					Log.d("TaskContactAdapter", "Unknown client field:" + data);
					return true;
				} else {
					// A change of cid closes the previous contact, so all rows of one contact must
					// arrive one after another.
					Field last = fields.size() == 0 ? null : fields.get(fields.size() - 1);
					if (last == null || field.cid == last.cid) {
						if ("IMAGE".equals(field.mimetype)) {
							photos.add(field);
						}
						fields.add(field);
					} else {
						// 已经取得一组对应contact的change,可以开始生成checksum object并存放到存储器了,
						buildOneContactChecksumRequest(fields, photos);
						fields.clear();
						fields.add(field);
						photos.clear();

						if ("IMAGE".equals(field.mimetype)) {
							photos.add(field);
						}
					}

					// notify step progress(checksum request,not canceled)
					if (stepProgressListener != null)
						stepProgressListener.onStepProgress(index + 1, maxIndex, null);
				}
				// Returning false stops the traversal once the parent task is cancelled.
				return (parentTask != null ? !parentTask.isCancelled() : true);
			}
		}, "raw_contact_id in ( " + dataCids + " )", null, null);
		// 考虑到耗时操作比较长，应该处理一下线程退出
		if (parentTask != null && parentTask.isCancelled())
			throw new UserCancelException();

		// The last contact has no following row to close it, so it is flushed here.
		if (fields.size() > 0) {
			buildOneContactChecksumRequest(fields, photos);
		}

	}

	private void prepareChecksumRequest() throws UserCancelException {
		final List<Field> fields = new ArrayList<Field>();
		final List<Field> photos = new ArrayList<Field>();
		contactDao.traverseAllContactData(new RawContactDao.DataVisitor() {
			public boolean onVisit(Data data, int index, int maxIndex) {
				Field field = Field.newInstance(data);
				if (field == null) {
					Log.d("TaskContactAdapter", "Unknown client field:" + data);
					return true;
				} else {
					// Same grouping as the filtered variant: a cid change closes the previous
					// contact, so each contact's rows must be contiguous.
					Field last = fields.size() == 0 ? null : fields.get(fields.size() - 1);
					if (last == null || field.cid == last.cid) {
						if ("IMAGE".equals(field.mimetype))
							photos.add(field);
						fields.add(field);
					} else {
						// 已经取得一组对应contact的change,可以开始生成checksum object并存放到存储器了,
						buildOneContactChecksumRequest(fields, photos);
						fields.clear();
						fields.add(field);
						photos.clear();
						if ("IMAGE".equals(field.mimetype))
							photos.add(field);
					}

					// notify step progress(checksum request,not canceled)
					if (stepProgressListener != null)
						stepProgressListener.onStepProgress(index + 1, maxIndex, null);
				}
				return (parentTask != null ? !parentTask.isCancelled() : true);
			}
		}, "raw_contact_id");

		// 考虑到耗时操作比较长，应该处理一下线程退出
		if (parentTask != null && parentTask.isCancelled()) {
			throw new UserCancelException();
		}

		if (fields.size() > 0) {
			buildOneContactChecksumRequest(fields, photos);
		}

	}

	private void buildOneContactChecksumRequest(List<Field> fields, List<Field> photos) {
		// 由于使用raw contact query，本记录一定是s开头的raw_contact某个字段的映射或源表记录，其raw id等直接从fields中获取
		Field f = fields.get(0);
		RawContact rawContact = RawContact.build(f);
		// This copy is taken before computeChecksum, which sorts the list and strips GROUP and
		// IMAGE fields. The merge path needs the full field set.
		List<Field> protoFiles = new ArrayList<Field>(fields);
		// 计算checksum,存储checksum object对象
		String[] checksum = computeChecksum(rawContact, fields);
		String checkSumCode = unionCheckSumCode(checksum);

		CheckSumVO protoChecksumVo = CheckSumVO.build(rawContact, checksum, photos.size());
		// containsValue scans every stored object with CheckSumVO.equals, that is, same alger and
		// crc.
		if (allChecksumVOMap.containsValue(protoChecksumVo)) {
			// Check if in duplication group.
			if (!checksumMergeGroupList.contains(checkSumCode)) {
				checksumMergeGroupList.add(checkSumCode);
			}
			// check if the old duplicated and without photo
			// if true,remove the one without photo for the following upload
			if (protoChecksumVo.photos > 0) {
				Integer cid = revertAllChecksumVOMap.get(protoChecksumVo);
				if (cid != null && allChecksumVOMap.get(cid) != null && allChecksumVOMap.get(cid).photos <= 0) {
					deleteContactQueue.add(contactDao.newLogicalDeleteOpertion(cid));
					checksumMergedCids.add(cid);
					allChecksumVOMap.remove(cid);

					allChecksumVOMap.put(protoChecksumVo.cid, protoChecksumVo);
					revertAllChecksumVOMap.put(protoChecksumVo, protoChecksumVo.cid);
					for (Map.Entry<String, Integer> entry : coreFieldChecksumMap.entrySet()) {
						if (cid.equals(entry.getValue())) {
							entry.setValue(protoChecksumVo.cid);
						}
					}
					return;
				}
			}
			// Otherwise the newcomer is the one deleted and the stored contact stays.
			deleteContactQueue.add(contactDao.newLogicalDeleteOpertion(rawContact._id));
			checksumMergedCids.add(rawContact._id);
		} else {
			// try to merge the contact, by core field check sum.
			addOrMergeContact(protoFiles, protoChecksumVo);
		}
	}

	/**
	 * @param rawContact
	 *            The given raw contact record.
	 * @param fields
	 *            The given fields about the specified raw record.
	 * @return the checksum object.
	 */
	public String[] computeChecksum(RawContact rawContact, List<Field> fields) {
		// firstly,gets all groups,convert them from client 'raw id' to
		// 'source id'
		List<Long> groupIds = seperateGroupIds(fields);
		// secondly,generates the checksum string,which formats
		// ordered element.
		String checksumStr = buildChecksumString(fields, groupIds, rawContact.starred == 1);

		// By now fields has been sorted and stripped of GROUP and IMAGE entries. Callers that
		// still need them must pass a copy.
		return ChecksumUtil.computeChecksum(checksumStr);
	}

	/**
	 * Writes one "mimetype:flag:text" line per non-empty field, then a star line, then sorted
	 * group source ids. For example, ids 9 and 4 give "categorys:4 9 ". Sorting makes the result
	 * independent of row order.
	 */
	private String buildChecksumString(List<Field> fields, List<Long> groupIds, boolean starred) {
		Collections.sort(fields);
		Collections.sort(groupIds);
		StringBuilder sb = new StringBuilder();
		for (Field f : fields) {
			String val = f.toString();
			if (!"GROUP".equals(f.mimetype) && !"IMAGE".equals(f.mimetype)) {
				if (!TextUtils.isEmpty(val) && !JSONUtil.isEmpty(f.value)) {
					sb.append(f.mimetype).append(":").append(f.flag).append(":");
					if (f.value != null)
						sb.append(f.toString());
					sb.append('\n');
				}
			}
		}

		sb.append("star:").append(starred ? "true" : "false").append('\n');

		sb.append("categorys:");
		for (Long id : groupIds)
			sb.append(id).append(" ");
		return sb.toString();
	}

	/**
	 * Groups are recorded by server source id, not local id. Groups that are missing, have no
	 * source id, or fail to parse are left out silently. IMAGE rows are also removed from the
	 * list.
	 */
	private List<Long> seperateGroupIds(List<Field> fields) {
		List<Long> groupIds = new ArrayList<Long>();
		// 将所有分组加入分组队列，并从fields集合中除去
		for (int i = fields.size() - 1; i >= 0; i--) {
			Field field = fields.get(i);
			if ("GROUP".equals(field.mimetype)) {
				fields.remove(i);

				try {
					int groupId = Integer.valueOf(field.value.toString());
					Group group = groupDao.queryGroup(groupId);
					if (group != null && group.sourceid != null)
						groupIds.add(Long.valueOf(group.sourceid));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("IMAGE".equals(field.mimetype)) {
				// 当前图片字段不建议作为冲突校验字段，暂时去除这部分干扰
				fields.remove(i);
			}
		}
		return groupIds;
	}

	/**
	 * {"a","b"} gives "a$b", the same string that CheckSumVO.hashCode hashes.
	 */
	private String unionCheckSumCode(String[] checksum) {
		return checksum[0] + "$" + checksum[1];
	}

	/**
	 * Stores the contact's checksum object, or merges the contact into an
	 * earlier one that has the same core field (name and phone) checksum.
	 * 
	 * @param fields
	 * @param protoCheckSumVo
	 */
	private void addOrMergeContact(List<Field> fields, CheckSumVO protoCheckSumVo) {
		// This copy is kept because computeCoreFieldChecksum sorts the list and drops IMAGE
		// fields, while the merge needs them.
		List<Field> protoFields = new ArrayList<Field>(fields);
		// Generates core checksum string.
		String[] coreCheckSum = computeCoreFieldChecksum(fields);
		// No core fields: store the contact as it is.
		if (coreCheckSum == null) {
			allChecksumVOMap.put(protoCheckSumVo.cid, protoCheckSumVo);
			revertAllChecksumVOMap.put(protoCheckSumVo, protoCheckSumVo.cid);

		} else {
			String coreCheckSumCode = unionCheckSumCode(coreCheckSum);
			Integer targetCId = coreFieldChecksumMap.get(coreCheckSumCode);
			List<Field> newFields = targetCId == null ? null : mergeContact(protoFields, targetCId);
			// newFields is null when no earlier contact shares the core checksum, when the
			// target has no fields, or when the merge batch fails. This contact then becomes the
			// holder of the code, replacing any earlier cid.
			if (newFields == null) {
				// Stores the contact on memory.
				coreFieldChecksumMap.put(coreCheckSumCode, protoCheckSumVo.cid);
				allChecksumVOMap.put(protoCheckSumVo.cid, protoCheckSumVo);
				revertAllChecksumVOMap.put(protoCheckSumVo, protoCheckSumVo.cid);
			} else {
				// The target's checksum is recomputed from its merged fields and replaces its
				// entry by cid. The merged-away source is never stored.
				CheckSumVO checkSumVo = getCheckSumObject(newFields);
				allChecksumVOMap.put(checkSumVo.cid, checkSumVo);
				revertAllChecksumVOMap.put(checkSumVo, checkSumVo.cid);
				if (!checksumLikedMergeGroupList.contains(coreCheckSumCode)) {
					checksumLikedMergeGroupList.add(coreCheckSumCode);
				}
			}
		}
	}

	public Integer getCidByCoreChecksumKey(String coreCheckSumCode) {
		return coreFieldChecksumMap.get(coreCheckSumCode);
	}

	public String computeCoreChecksum(List<Field> protoFields) {
		String[] checksum = computeCoreFieldChecksum(protoFields);
		return checksum == null ? null : unionCheckSumCode(checksum);
	}

	/**
	 * Computes the checksum of the core fields (name and phone); photo fields
	 * are removed from the given list first.
	 * 
	 * @param fields
	 *            The specified fields for calculate.
	 * @return not null,if the checksum code has generated; null, if no phone
	 *         field is present.
	 */
	private String[] computeCoreFieldChecksum(List<Field> fields) {
		removePhotoField(fields);
		// Orders core fields required .
		String checksumStr = buildCoreFieldChecksumString(fields);
		// Checks if the core fields empty.
		return TextUtils.isEmpty(checksumStr) ? null : ChecksumUtil.computeChecksum(checksumStr);
	}

	/**
	 * Only NAME and PHONE rows count. Returns null unless at least one non-empty PHONE row is
	 * present.
	 */
	private String buildCoreFieldChecksumString(List<Field> fields) {
		Collections.sort(fields);
		boolean ifindPhone = false;
		StringBuilder sb = new StringBuilder();
		for (Field f : fields) {
			if ("NAME".equals(f.mimetype) || "PHONE".equals(f.mimetype)) {
				String val = f.toString();

				if (!TextUtils.isEmpty(val) && !JSONUtil.isEmpty(f.value)) {
					if ("PHONE".equals(f.mimetype)) {
						ifindPhone = true;
					}
					sb.append(f.mimetype).append(":").append(f.flag).append(":");
					if (f.value != null)
						sb.append(f.toString());
					sb.append('\n');
				}
			}
		}
		// 首先如果手机号不存在，肯定走不了手机号合并的逻辑
		// 所以在这里直接去掉合并流程
		if (!ifindPhone) {
			return null;
		}

		return sb.toString();
	}

	private void removePhotoField(List<Field> fields) {
		for (int i = fields.size() - 1; i >= 0; i--) {
			Field field = fields.get(i);
			if ("IMAGE".equals(field.mimetype))
				fields.remove(i);
		}
	}

	/**
	 * This method merges the given "fromFields" into the specified
	 * "targetContactId" contact.
	 * <p>
	 * "NAME" and "NICKNAME" fields of the source are skipped; any other field
	 * is copied unless the target already has a field of the same mimetype
	 * with the same value (or any "IMAGE" field). The source contact is then
	 * logically deleted.
	 * 
	 * @param fromFields
	 *            The given fields which want to be merged.
	 * @param targetContactId
	 *            The specified contact local id which provides to merged.
	 * @return Return fields merged successfully, or null if the target has no
	 *         fields or the merge batch fails.
	 */
	private List<Field> mergeContact(List<Field> fromFields, int targetContactId) {
		// The source cid comes from the first field, so every field in fromFields must belong to
		// that contact.
		int srouceContactId = fromFields.get(0).cid;
		final int sourceStared = fromFields.get(0) == null ? 0 : fromFields.get(0).stared;
		
		Contact targetContact = queryTargetContact(targetContactId);
		List<Field> toFields = targetContact.fields;
		if ((toFields.size() == 0)) {
			return null;
		}

		String targetServerId = toFields.get(0) == null ? null : toFields.get(0).sid;
		int targetStared = toFields.get(0) == null ? 0 : toFields.get(0).stared;

		List<Field> addFields = new ArrayList<Field>();
		for (Field fromField : fromFields) {
			// only other data fields need to check
			if (!"NAME".equalsIgnoreCase(fromField.mimetype) && !"NICKNAME".equalsIgnoreCase(fromField.mimetype)) {
				boolean ifind = false;
				for (Field toField : toFields) {
					if (toField.mimetype != null && toField.value != null && fromField.value != null
							&& toField.mimetype.equals(fromField.mimetype)) {
						// 如果mime-type类型一致，再开始比较field内容，如果两个字段完全一致，则忽略
						if ("IMAGE".equals(toField.mimetype)) {
							ifind = true;
							break;
						} else if (toField.toString().equalsIgnoreCase(fromField.toString())) {
							ifind = true;
							break;
						}
					}
				}
				if (!ifind) { // 如果不同contact, 不包含的，需要复制进去
					// Copied fields are re-pointed in place to the target's cid, server id and
					// starred flag.
					fromField.cid = targetContactId;
					fromField.sid = targetServerId;
					fromField.stared = targetStared;
					addFields.add(fromField);
				}
			}
		}

		boolean updateStarred = false;
		// Starring only spreads from source to target; a starred target is never unstarred.
		if (targetContact.starred == 0 && sourceStared == 1)
			updateStarred = true;
		List<Field> mergedFields = mergeContactFields(targetContactId, srouceContactId, addFields, toFields,
				updateStarred);

		return mergedFields;
	}

	private Contact queryTargetContact(int queryCid) {
		final Contact contact = new Contact();
		contactDao.traverseContact(new RawContactDao.ContactVisitor() {
			public boolean onVisit(RawContact rawContact, List<Data> datas, int index, int maxIndex) {
				contact._id = rawContact._id;
				contact.starred = rawContact.starred;
				contact.sourceid = rawContact.sourceid;
				for (Data data : datas) {
					Field f = Field.newInstance(data);
					if (f != null) {
						contact.fields.add(f);
					}
				}
				// Returning false stops after the first contact. If none matches, the returned
				// Contact has no fields and mergeContact returns null.
				return false;
			}
		}, String.valueOf(queryCid));
		return contact;
	}

	private List<Field> mergeContactFields(int targetContactId, int srouceContactId, List<Field> addFields,
			List<Field> toFields, boolean updateStarred) {
		// Unlike exact duplicates, a merge is applied at once in its own batch: new fields, an
		// optional star update, then deletion of the source.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		if (addFields.size() > 0) {
			Contact c = new Contact();
			c._id = targetContactId;
			c.fields.addAll(addFields);
			contactDao.buildCreateFieldsOpertions(ops, c);

			// toFields is extended in place, so the returned list is the target's full merged
			// field set.
			toFields.addAll(addFields);
		}

		if (updateStarred) {
			RawContact rc = new RawContact();
			rc._id = targetContactId;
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

	private CheckSumVO getCheckSumObject(List<Field> fields) {
		// 由于使用raw contact query，本记录一定是s开头的raw_contact某个字段的映射或源表记录，其rawId等直接从fields中获取
		RawContact rawContact = RawContact.build(fields.get(0));

		// Photos are checked before computeChecksum strips IMAGE fields. Here the value is a 0/1
		// flag, not a count.
		int photos = 0;
		for (Field field : fields) {
			if ("IMAGE".equals(field.mimetype)) {
				photos = 1;
				break;
			}
		}
		// 计算checksum
		String[] checksum = computeChecksum(rawContact, fields);
		CheckSumVO checksumObj = CheckSumVO.build(rawContact, checksum, photos);
		return checksumObj;
	}

	/**
	 * Applies the given operations as one batch and clears the list.
	 * 
	 * @param deleteContactQueue
	 * @return the batch results, or null if nothing was applied.
	 */
	private ContentProviderResult[] digestDBBatchOperation(List<ContentProviderOperation> deleteContactQueue) {
		// The list is cleared after the attempt whether it succeeds or fails, and a failed batch
		// is only logged. A list that is not an ArrayList fails the cast and is handled like a
		// failed batch.
		if (deleteContactQueue != null && deleteContactQueue.size() > 0) {
			try {
				ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
						(ArrayList<ContentProviderOperation>) deleteContactQueue);
				deleteContactQueue.clear();
				return results;
			} catch (Exception e) {
				e.printStackTrace();
				deleteContactQueue.clear();
			}
		}
		return null;
	}

	protected void batchCommit(List<ContentProviderOperation> deleteContactQueue) {
		int opsLength = deleteContactQueue.size();
		if (opsLength > 0) {
			// Each chunk is a copy, so clearing it leaves deleteContactQueue untouched. For
			// example, 250 operations go out as batches of 100, 100 and 50.
			if (opsLength > DB_COMMIT_SIZE) {
				// batch差分
				int mod = opsLength % DB_COMMIT_SIZE;
				int times = opsLength / DB_COMMIT_SIZE;
				for (int t = 0; t < times; t++) {
					digestDBBatchOperation(new ArrayList<ContentProviderOperation>(deleteContactQueue.subList(t
							* DB_COMMIT_SIZE, (t + 1) * DB_COMMIT_SIZE)));
				}
				if (mod > 0) {
					digestDBBatchOperation(new ArrayList<ContentProviderOperation>(deleteContactQueue.subList(
							times * DB_COMMIT_SIZE, opsLength)));
				}
			} else {
				digestDBBatchOperation(deleteContactQueue);
			}
		}
	}

	/**
	 * @param stepProgressListener
	 *            the stepProgressListener to set
	 */
	public void setStepProgressListener(StepProgressListener stepProgressListener) {
		this.stepProgressListener = stepProgressListener;
	}

	/**
	 * The step progress of checksum builder.
	 * 
	 * 
	 */
	public interface StepProgressListener {
		/**
		 * index is the visited row position plus one.
		 */
		void onStepProgress(int index, int maxIndex, Bundle bundle);
	}

	public static class ChecksumResult {
		public Map<Integer, CheckSumVO> allContactChecksumObjectMap;
		public List<String> canBeMergedContactChecksumList;
	}

}
