/*
 * Finds duplicate contacts on the device and merges each group into one kept contact, returning a
 * map from each kept cid to its record of what was merged. clearup loads every data row into
 * memory through ContactDataVisitor, which groups rows by raw contact and removes duplicate fields
 * within each contact. It then runs four passes in a fixed order: name plus phone, name plus
 * email, name alone, and a checksum for unnamed contacts. All passes share allContacts, which
 * loses each merged-away contact, and clearupRecords, which gains records as groups merge. Each
 * pass queues ContentProvider operations and commits them in batches.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.clearup;

import android.content.ContentProviderOperation;
import android.text.TextUtils;
import android.util.Base64;

import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.StringUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.FieldFormatUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactChecksumUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactRuntimeCacheHolder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 联系人自动清理.
 */
public class ContactAutoClearupService {
	private static final String TAG = "AutoClearup";
	/**
	 * Working copy of every contact keyed by cid; filled during loading and shrunk as merged-away
	 * contacts are removed, so each later pass only sees survivors. It is set to null after
	 * clearup, so an instance serves one clearup call.
	 */
	private Map<Integer, Contact> allContacts = new HashMap<Integer, Contact>();
	/**
	 * Keyed by the kept cid; a record survives across passes and is folded into a new record when
	 * its kept contact is itself merged away.
	 */
	private Map<Integer, ClearupRecord> clearupRecords = new HashMap<Integer, ClearupRecord>(); // 保留的cid=>合并记录
	private RawContactDao contactDao = BizFactory.newRawContactDao();

	/**
	 * 按mimetype、格式化后的值、flag排序
	 */
	private Comparator<? super Field> fieldComparator = new Comparator<Field>() {
		// Null fields sort first; mimetype ties are broken by the comparable value and then the
		// flag, so fields of one kind with equal values end up adjacent for filterRepeatField.
		@Override
		public int compare(Field field1, Field field2) {
			if (field1 == null) return -1;
			if (field2 == null) return 1;

			String m1 = field1.mimetype == null ? "" : field1.mimetype;
			String m2 = field2.mimetype == null ? "" : field2.mimetype;
			if (!m1.equals(m2)) return m1.compareTo(m2);

			// Phones are compared by their formatted number, so raw variants of one number sort
			// together.
			String value1 = formatFieldCompareValue(field1);
			String value2 = formatFieldCompareValue(field2);
			if (!value1.equals(value2)) return value1.compareTo(value2);
			value1 = field1.flag == null ? "" : field1.flag;
			value2 = field2.flag == null ? "" : field2.flag;
			return value1.compareTo(value2);
		}
	};

	/**
	 * 联系人清理:
	 * (1) 把数据库中的联系人数据全部load到内存;
	 * (2) 按key分组遍历联系人, 找出key相等的联系人, 合并联系人信息.
	 *     key分为: 姓名+电话, 姓名+邮箱, 姓名;
	 * (3) 基于联系人checksum, 找出checksum相等的联系人, 合并;
	 * @return 合并的记录列表
	 */
	public Map<Integer, ClearupRecord> clearup() {
		// The passes run from the strictest key to the loosest, so precise matches are merged
		// before name-only and checksum matching. An exception stops the remaining passes, but
		// batches already committed stay, and the partial records are still returned.
		long start = System.currentTimeMillis();
		try {
			// 清理前, 把所有数据都加载到内存;
			loadAllContacts();
			// 基于姓名+电话找出相同联系人, 合并
			clearupByPhone();
			// 基于姓名+email找出相同联系人, 合并
			clearupByNameEmail();
			// 基于姓名找出相同联系人, 合并
			clearupByName();
			// 查找checksum相同的联系人, 合并
			clearupByChecksum();
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			// Runs even after a failure, so caches are refreshed whenever any group was recorded.
			releaseCacheData();
			LogUtil.d(TAG, "auto clearup contact, total cost:" + (System.currentTimeMillis() - start)
					 + ", group:" + clearupRecords.size());
		}
		return clearupRecords;
	}

	/**
	 * 清理时把所有的联系人数据先加载到内存中.
	 */
	private void loadAllContacts() throws ClientDbException {
		// 用于保存去除重复属性的delete/update操作
		ArrayList<ContentProviderOperation> mergeOperations = new ArrayList<ContentProviderOperation>();
		List<Field> oneContactFields = new ArrayList<Field>();
		List<Field> oneContactPhotos= new ArrayList<Field>();
		// 加载所有的contact data;
		contactDao.traverseAllContactData(new ContactDataVisitor(oneContactFields, oneContactPhotos, mergeOperations), "raw_contact_id");
		// The visitor only builds a contact when the cid changes, so the final group is still
		// pending after traversal and must be built here.
		if (oneContactFields.size() > 0) {
			buildOneContact(oneContactFields, oneContactPhotos, mergeOperations);
		}
		if (mergeOperations.size() > 0) {
			// 提交剩余操作
			ContactDButil.commitOperations(mergeOperations);
		}
	}

	private void releaseCacheData() {
		// Frees the in-memory contacts; any later use of allContacts on this instance would fail.
		allContacts.clear(); allContacts = null;
		// 若有合并的联系人,刷新内部缓存 & MetadataManager最后修改时间
		if (clearupRecords.size() > 0) {
			ContactRuntimeCacheHolder.getInstance().clearCache();
			ContactMetadataManagerImpl.getInstance().resetLastestLocalChange();
		}
	}

	/**
	 * 按姓名+电话key分组后进行关联联系人查找, 把关联联系人合并成一个联系人
	 */
	private void clearupByPhone() throws ClientDbException {
		long start = System.currentTimeMillis();
		Map<String, Collection<Integer>> phoneKeyCids = new HashMap<String, Collection<Integer>>();
		Map<Integer, Collection<String>> cidPhoneKeys = new HashMap<Integer, Collection<String>>();
		// Fills both maps, key to cids and cid to keys, because the group search needs to walk in
		// both directions.
		buildNamePhoneKeyMap(phoneKeyCids, cidPhoneKeys);
		clearupKeyEqualContact(phoneKeyCids, cidPhoneKeys);
		LogUtil.d(TAG, "clearupByPhone, cost:" + (System.currentTimeMillis() - start) + ", group:" + clearupRecords.size());
	}

	/**
	 * 把有姓名和电话的联系人按姓名+电话key分组, 包括反向映射
	 * @param phoneKeyCids 联系人属性key=>同属性key的联系人cid
	 * @param cidPhoneKeys 联系人cid=>key
	 */
	private void buildNamePhoneKeyMap(Map<String, Collection<Integer>> phoneKeyCids, Map<Integer, Collection<String>> cidPhoneKeys) {

		// One contact with two phones yields two keys, and it can link two groups that share no
		// single key.
		for (Iterator<Contact> it = allContacts.values().iterator(); it.hasNext();) {
			Field name = null;
			List<Field> oncePhones = null;
			Contact contact = it.next();
			for (Field field : contact.fields) {
				// If a contact has more than one NAME field, the last one seen is used.
				if ("NAME".equals(field.mimetype)) {
					name = field;
				} else if ("PHONE".equals(field.mimetype) && StringUtil.isNotBlank(field.toString())) {
					if (oncePhones == null) oncePhones = new ArrayList<Field>();
					oncePhones.add(field);
				}
			}
			// Contacts with no usable name or no non-blank phone take no part in this pass.
			if (name != null && !TextUtils.isEmpty(FieldFormatUtil.formatName(name)) && (oncePhones != null && oncePhones.size() > 0)) {
				for (Field field : oncePhones) {
					String key = buildNamePhoneKey(name, field);
					Collection<Integer> cids = phoneKeyCids.get(key);
					if (cids == null) {
						cids = new HashSet<Integer>();
						phoneKeyCids.put(key, cids);
					}
					// The HashSet keeps a contact once per key even if two of its phones format to
					// the same number.
					cids.add(field.cid); // 联系人有可能拥有相同属性的key

					Collection<String> keys = cidPhoneKeys.get(field.cid);
					if (keys == null) {
						keys = new HashSet<String>();
						cidPhoneKeys.put(field.cid, keys);
					}
					keys.add(key);
				}
			}
		}
	}

	/**
	 * 对相同key的联系人进行关联查找(若联系人B与联系人A有相同key, 跟A有相同key的联系人也可能与A、B有另一个相同的key, 跟B、A相同key的联系人都合为一组),
	 * 然后合并联系人信息
	 * @param keyCids key=>同key的cids
	 * @param cidKeys cid=>key
	 */
	private void clearupKeyEqualContact(Map<String, Collection<Integer>> keyCids, Map<Integer, Collection<String>> cidKeys) throws ClientDbException {
		ArrayList<ContentProviderOperation> mergeOperations = new ArrayList<ContentProviderOperation>();
		// Clearing a visited key's cid set inside findRelatedEqualContacts leaves it at size 0, so
		// a group is never built a second time from another key it shares.
		for (Collection<Integer> cids : keyCids.values()) { // 遍历所有属性, 查找联系人
			if (cids.size() > 1) { // 同属性联系人大于1个才需要处理
				// Example: k1={A,B}, k2={B,C}. Starting from k1, relatedCids=[A,B]; visiting B
				// reaches k2 and adds C, giving [A,B,C] as one merge group.
				List<Integer> relatedCids = new ArrayList<Integer>(cids);
				// Iterates a copy, since the recursion appends newly found cids to relatedCids.
				for (Integer cid : new ArrayList<Integer>(cids)) { // 逐个联系人进行关联联系人查找
					findRelatedEqualContacts(keyCids, cidKeys, relatedCids, cid);
				}
				buildClearupOperations(relatedCids, mergeOperations);
				// Commits early once more than 50 operations are pending, to keep any single batch
				// from growing large.
				if (mergeOperations.size() > 50) {
					ContactDButil.commitOperations(mergeOperations); // big batch, commit now
				}
			}
		}
		if (mergeOperations.size() > 0) {
			// 提交剩余操作
			ContactDButil.commitOperations(ContextUtil.getContext(), mergeOperations);
		}
	}

	/**
	 * 递归查找与cid有相同key的联系人, 加入relatedCids
	 */
	private void findRelatedEqualContacts(Map<String, Collection<Integer>> phoneKeyCids, Map<Integer, Collection<String>> cidPhoneKeys, List<Integer> relatedCids, Integer cid) {
		// 同key联系人group中cid key集合
		Collection<String> keys = cidPhoneKeys.get(cid);
		for (String key : keys) {
			Collection<Integer> cids = phoneKeyCids.get(key);
			// Iterates a copy, because the recursion may clear this same set.
			for (Integer relatedCid: new ArrayList<Integer>(cids)) {
				 // filter same cid
				if (!relatedCids.contains(relatedCid)) {
					relatedCids.add(relatedCid);
					findRelatedEqualContacts(phoneKeyCids, cidPhoneKeys, relatedCids, relatedCid);
				}
			}
			// 一旦检查过相同key后, 把所有关联contact合并进来了, 该属性就不再需要了, 清空, 避免其它联系人重复关联该属性的contact
			cids.clear();
		}
	}

	/**
	 * 合并联系人, 保留一个联系人: 优先已有合并记录的, 其次有头像的, 再次曾上传过的, 否则第一个
	 * @param cids 需要合并的联系人cid
	 * @param mergeOperations 合并所需的Operation
	 */
	private void buildClearupOperations(List<Integer> cids, ArrayList<ContentProviderOperation> mergeOperations) {
		LogUtil.i(TAG, "auto merge group, ids:" + cids);
		Integer hasRecordContactId = null;
		Integer hasUploadContactId = null;
		Integer hasPortraitContactId = null;
		// A contact that already holds a record wins outright, so the loop can stop; portrait and
		// upload candidates keep the first match found.
		for (Integer cid : cids) {
			// 如果有已合并的记录, 合并到该记录;
			if (clearupRecords.get(cid) != null) {
				hasRecordContactId = cid;
				break;
			}
			// 基于cid查找sid, 若不为空说明曾上传过
			if (!TextUtils.isEmpty(PrivateContactData.getContactSid(cid, LSFUtil.getUserName()))) {
				if (hasUploadContactId == null) {
					hasUploadContactId = cid;
				}
			}
			Contact contact = allContacts.get(cid);
			boolean hasPortrait = (contact != null && contact.portrait != null);
			if (hasPortrait) {
				if (hasPortraitContactId == null) {
					hasPortraitContactId = cid;
				}
			}
		}
		// Example: cids [5,8,9] with no records, 8 having a portrait and 9 uploaded: 8 is kept,
		// and 5 and 9 are merged into it.
		Integer mergeToContactId = cids.get(0);
		if (hasRecordContactId != null) {
			mergeToContactId = hasRecordContactId;
		} else if (hasPortraitContactId != null) {
			mergeToContactId = hasPortraitContactId;
		} else if (hasUploadContactId != null) {
			mergeToContactId = hasUploadContactId;
		}

		// mergeToContactId is an Integer, so this removes that element by value and not by index,
		// leaving only the contacts to merge away.
		cids.remove(mergeToContactId);
		buildClearupOperations(cids, mergeToContactId, mergeOperations);
	}

	/**
	 * 把fromContactIds合并到mergeToContactId:
	 * (1) 删除from联系人;
	 * (2) 把from中目标联系人没有的属性追加到目标联系人, 姓名除外;
	 * (3) 目标联系人没有头像时使用from头像;
	 * (4) from有收藏时, 目标联系人设为收藏;
	 * (5) 重建目标联系人的全部属性, 并记录合并结果.
	 * @param fromContactIds 把该联系人们合并到目标联系人
	 * @param mergeToContactId 目标联系人cid
	 * @param mergeOperations 待提交的ContentProvider数据
	 */
	private void buildClearupOperations(List<Integer> fromContactIds, int mergeToContactId, ArrayList<ContentProviderOperation> mergeOperations) {
		LogUtil.i(TAG, "auto merge group, from:" + fromContactIds + ", to: " + mergeToContactId);
		// The target must still be in allContacts; each pass builds its groups from allContacts,
		// so merged-away cids do not reappear.
		Contact mergeToContact = allContacts.get(mergeToContactId);
		List<Field> mergeToFields = mergeToContact.fields;
		// 保留合并前的副本, 用于记录合并结果
		Contact originMergeToContact = copyContact(mergeToContact);
		Map<Integer, Contact> fromContactMap = new HashMap<Integer, Contact>();
		// 把所有from联系人自身 & 属性都变成delete操作
		for (int i = 0; i < fromContactIds.size(); i++) {
			// Removing from allContacts keeps later passes from matching a contact that is queued
			// for deletion.
			Contact fromContact = allContacts.remove(fromContactIds.get(i));
			fromContactMap.put(fromContact.cid, fromContact);
			// Deletes are only queued here; the rows stay readable until the batch is committed,
			// which lets buildHDPhoto still read a from contact's photo below.
			ContactUtil.buildDeleteContactOperations(contactDao, mergeOperations, fromContact.cid);
		}

		// 把from属性数据合并到mergeToContact
		boolean hasStarred = false;
		for (Contact fromContact : fromContactMap.values()) {
			List<Field> fromFields = fromContact.fields;
			for (Field field : fromFields) {
				// 姓名属性不合并
				if ("NAME".equals(field.mimetype)) continue;
				// 头像以mergeToContact为主, 不存在则使用from
				if ("IMAGE".equals(field.mimetype)) {
					if (mergeToContact.portrait == null) {
						// mergeToContact没有头像, 用from头像(base64格式), 并存到mergeToContact
						buildHDPhoto(field);
						field.cid = mergeToContact.cid;
						mergeToFields.add(field);
						mergeToContact.portrait = field;
					} else {
						// mergeToContact有头像, from的丢弃, 但需要重新load到base64
						buildHDPhoto(mergeToContact.portrait);
					}
				} else {
					// 属性不存在于目标联系人中, 追加
					if (!mergeToFields.contains(field)) {
						field.cid = mergeToContact.cid;
						mergeToFields.add(field);
					} else {
						// 电话已存在且原始值不同时, 把目标属性值设为格式化后的号码
						if ("PHONE".equals(field.mimetype)) {
							// Finds the target's equal phone so that a differing raw value is
							// replaced with the formatted number on both sides.
							int idx = mergeToFields.lastIndexOf(field);
							if (idx != -1) {
								Field originField = mergeToFields.get(idx);
								if (!compareFieldValueWithoutFormat(originField, field)) {
									originField.value = FieldFormatUtil.formatPhone(field);
								}
							}
						}
					}
				}
			}
			// 原先mergeToContact无收藏, 且当前的from有收藏, 则mergeToContact收藏
			if (mergeToContact.starred == 0 && fromContact.starred == 1) {
				mergeToContact.starred = 1;
				hasStarred = true;
			}
		}

		// mergeToContact新的属性集合进入操作队列, 持久化到数据库中
		if (originMergeToContact.portrait != null) {
			buildHDPhoto(mergeToContact.portrait);
		}
		// Delete must be queued before create: the batch runs in order, so reversing them would
		// wipe the rebuilt fields too.
		contactDao.buildDeleteAllFieldsOpertions(mergeOperations, mergeToContact.cid);
		contactDao.buildCreateFieldsOpertions(mergeOperations, mergeToContact);

		// 合并后需收藏, 更新收藏状态
		if (hasStarred) {
			RawContact updateContact = new RawContact();
			updateContact.cid = mergeToContact.cid;
			updateContact.starred = 1;
			// Only the starred column is written, and only when a from contact gained the target a
			// star.
			mergeOperations.add(contactDao.newUpdateOpertion(updateContact, "starred"));
		}
		// 记录合并结果
		recordClearupContacts(mergeToContact, originMergeToContact, fromContactMap);
	}

	private void buildHDPhoto(Field photoField) {
		InputStream is = null;
		try {
			// Looks up the raw contact to get its contactId, which the photo stream is opened
			// with; when there is no raw contact or no stream, the field value is left unchanged.
			RawContact contact = contactDao.queryRawContact(photoField.cid);
			if (contact != null) {
				is = ContactPhotoProxy.openContactPhotoInputStream(ContextUtil.getContext(), contact.contactId);
				if (is != null) {
					// Replaces the field value with the whole photo as Base64, so the data can be
					// rewritten into the new data rows.
					photoField.value = Base64.encodeToString(IOUtil.readBytes(is), Base64.DEFAULT);
				}
			}
		} catch (IOException e) {
			LogUtil.e(e);
		} finally {
			if (is != null) {
				try { is.close(); } catch (IOException ex) { LogUtil.e(ex); }
			}
		}
	}

	private void recordClearupContacts(Contact mergeToContact, Contact originMergeToContact, Map<Integer, Contact> fromContactMap) {
		// When a merged-away contact held its own record, its earlier from-contacts are folded in.
		// putAll also replaces that contact's merged state with its pre-merge snapshot, so the
		// record keeps original contacts.
		for (Integer fromCid : new ArrayList<Integer>(fromContactMap.keySet())) {
			ClearupRecord fromRecord = clearupRecords.remove(fromCid);
			if (fromRecord != null) {
				fromContactMap.putAll(fromRecord.from);
			}
		}
		// Records are keyed by the kept cid, which is the same for the target and its snapshot.
		ClearupRecord record = clearupRecords.get(originMergeToContact.cid);
		if (record == null) {
			record = new ClearupRecord();
			// A new record also keeps the target's pre-merge snapshot among the from contacts, so
			// the record lists every original contact of the group.
			fromContactMap.put(originMergeToContact.cid, originMergeToContact);
			record.from = fromContactMap;
			clearupRecords.put(mergeToContact.cid, record);
		} else {
			// merge group record;
			record.from.putAll(fromContactMap);
		}

		// to always points at the latest merged state, even when an earlier record is being
		// extended.
		record.to = mergeToContact;
	}

	private Contact copyContact(Contact contact) {
		// The lists are new, but the fields, groups and portrait are the same objects as in the
		// source contact.
		Contact result = new Contact();
		result.cid = contact.cid;
		result.fields = new ArrayList<Field>(contact.fields);
		result.groups = new ArrayList<>(contact.groups);
		result.portrait = contact.portrait;
		result.starred= contact.starred;
		return result;
	}

	/**
	 * 按姓名+Email key分组后进行关联联系人查找, 把关联联系人合并成一个联系人
	 */
	private void clearupByNameEmail() throws ClientDbException {
		long start = System.currentTimeMillis();
		Map<String, Collection<Integer>> fieldKeyCids = new HashMap<String, Collection<Integer>>();
		Map<Integer, Collection<String>> cidFieldKeys = new HashMap<Integer, Collection<String>>();
		buildNameEmailKeyMap(fieldKeyCids, cidFieldKeys);
		clearupKeyEqualContact(fieldKeyCids, cidFieldKeys);
		LogUtil.d(TAG, "clearupByEmail, cost:" + (System.currentTimeMillis() - start) + ", group:" + clearupRecords.size());
	}

	/**
	 * 把有姓名和email的联系人按姓名+email key分组, 包括反向映射
	 * @param fieldKeyCids 联系人属性key=>同属性key的联系人cid
	 * @param cidFieldKeys 联系人cid=>key
	 */
	private void buildNameEmailKeyMap(Map<String, Collection<Integer>> fieldKeyCids, Map<Integer, Collection<String>> cidFieldKeys) {

		for (Iterator<Contact> it = allContacts.values().iterator(); it.hasNext();) {
			Field name = null;
			List<Field> onceFields = null;
			Contact contact = it.next();
			for (Field field : contact.fields) {
				if ("NAME".equals(field.mimetype)) {
					name = field;
				} else if ("EMAIL".equals(field.mimetype) && StringUtil.isNotBlank(field.toString())) {
					if (onceFields == null) onceFields = new ArrayList<Field>();
					onceFields.add(field);
				}
			}
			if (name != null && !TextUtils.isEmpty(FieldFormatUtil.formatName(name)) && (onceFields != null && onceFields.size() > 0)) {
				for (Field field : onceFields) {
					String key = buildNameEmailKey(name, field);
					Collection<Integer> cids = fieldKeyCids.get(key);
					if (cids == null) {
						cids = new HashSet<Integer>();
						fieldKeyCids.put(key, cids);
					}
					cids.add(field.cid); // 联系人有可能拥有相同属性的key

					Collection<String> keys = cidFieldKeys.get(field.cid);
					if (keys == null) {
						keys = new HashSet<String>();
						cidFieldKeys.put(field.cid, keys);
					}
					keys.add(key);
				}
			}
		}
	}

	private String buildNamePhoneKey(Field name, Field phone) {
		// Example key: n:<formatted name>#p:<formatted phone>. The prefixes keep the name and
		// number parts apart inside the key.
		return "n:"+FieldFormatUtil.formatName(name)+"#p:"+FieldFormatUtil.formatPhone(phone);
	}

	private String buildNameEmailKey(Field name, Field email) {
		return "n:"+FieldFormatUtil.formatName(name)+"#e:" + email.toString();
	}

	/**
	 * 从所有数据中基于姓名找出相同联系人，合并
	 */
	private void clearupByName() throws ClientDbException {
		long start = System.currentTimeMillis();
		// 姓名=>有电话的联系人cid, 姓名=>有邮箱(无电话)的联系人cid
		Map<String, Integer> nameKeyPhoneCid = new HashMap<String, Integer>();
		Map<String, Integer> nameKeyEmailCid = new HashMap<String, Integer>();
		// 姓名=>无电话无邮箱的联系人cid
		Map<String, List<Integer>> nameKeyOtherCid = new HashMap<String, List<Integer>>();
		buildNameKeyMap(nameKeyPhoneCid, nameKeyEmailCid, nameKeyOtherCid);
		clearupNameEqualContact(nameKeyPhoneCid, nameKeyEmailCid, nameKeyOtherCid);
		LogUtil.d(TAG, "clearupByName, cost:" + (System.currentTimeMillis() - start) + ", group:" + clearupRecords.size());
	}

	/**
	 * Sorts each named contact into exactly one bucket: it has a phone, else it has an email, else
	 * it has neither. Only the third bucket keeps every cid.
	 */
	private void buildNameKeyMap(Map<String, Integer> nameKeyPhoneCid, Map<String, Integer> nameKeyEmailCid, Map<String, List<Integer>> nameKeyOtherCid) {
		for (Contact contact : allContacts.values()) {
			Field name = null;
			List<Field> oncePhones = null;
			List<Field> onceEmails = null;
			for (Field field : contact.fields) {
				if ("NAME".equals(field.mimetype)) {
					name = field;
				} else if ("PHONE".equals(field.mimetype) && StringUtil.isNotBlank(field.toString())) {
					if (oncePhones == null) oncePhones = new ArrayList<Field>();
					oncePhones.add(field);
				} else if ("EMAIL".equals(field.mimetype) && StringUtil.isNotBlank(field.toString())) {
					if (onceEmails== null) onceEmails= new ArrayList<Field>();
					onceEmails.add(field);
				}
			}
			if (name != null && !TextUtils.isEmpty(FieldFormatUtil.formatName(name))) {
				// The name must format to something non-empty, but the grouping key comes from
				// compositeName.
				String nameKey = FieldFormatUtil.compositeName(name);
				if (oncePhones != null && oncePhones.size() > 0) {
					nameKeyPhoneCid.put(nameKey, contact.cid);
				} else if (onceEmails != null && onceEmails.size() > 0) {
					nameKeyEmailCid.put(nameKey, contact.cid);
				} else {
					List<Integer> cids = nameKeyOtherCid.get(nameKey);
					if (cids == null) {
						cids = new ArrayList<Integer>();
						nameKeyOtherCid.put(nameKey, cids);
					}
					cids.add(contact.cid);
				}
			}
		}
	}

	/**
	 * 基于姓名合并: 同名且无电话/邮箱的联系人合并到同名有电话(其次有邮箱)的联系人, 若没有则合并到第一个
	 */
	private void clearupNameEqualContact(Map<String, Integer> nameKeyPhoneCid, Map<String, Integer> nameKeyEmailCid, Map<String, List<Integer>> nameKeyOtherCid) throws ClientDbException {
		Set<Map.Entry<String, List<Integer>>> entrySet = nameKeyOtherCid.entrySet();
		ArrayList<ContentProviderOperation> mergeOperations = new ArrayList<ContentProviderOperation>();  //保存ContentProvider数据
		// Only names with bare contacts (no phone, no email) drive merges here, so two same-named
		// contacts that both have phones are not merged by this pass.
		for (Map.Entry<String, List<Integer>> entry : entrySet) {
			String nameKey = entry.getKey();
			List<Integer> cids = entry.getValue();
			Integer phoneCid = nameKeyPhoneCid.get(nameKey);
			Integer emailCid = nameKeyEmailCid.get(nameKey);
			// The phone contact is put in front so that it becomes the target. Example: "Li" with
			// phone cid 10 and bare cids 11 and 12 gives [10,11,12], and 11 and 12 merge into 10.
			if (phoneCid != null && phoneCid > 0) {
				cids.add(0, phoneCid);
			} else if (emailCid != null && emailCid > 0) {
				cids.add(0, emailCid);
			}
			// A lone bare contact with no phone or email peer is left alone.
			if (cids.size() > 1) {
				// subList is a view; the target method only reads it, so the backing list is left
				// unchanged.
				List<Integer> remainIds = cids.subList(1, cids.size());
				buildClearupOperations(remainIds, cids.get(0), mergeOperations);
				if (mergeOperations.size() > 50) {
					ContactDButil.commitOperations(mergeOperations);
				}
			}
		}
		if (mergeOperations.size() > 0) {
			ContactDButil.commitOperations(mergeOperations);
		}
	}

	/**
	 * 从所有数据中查找checksum相同的联系人，合并
	 */
	private void clearupByChecksum() throws ClientDbException {
		long start = System.currentTimeMillis();
		Map<String, List<Integer>> checksumCids = new HashMap<String, List<Integer>>();
		buildChecksumKeyMap(checksumCids);
		clearupChecksumEqualContact(checksumCids);
		LogUtil.d(TAG, "clearupByChecksum, cost:" + (System.currentTimeMillis() - start) + ", group:" + clearupRecords.size());
	}

	/**
	 *  有姓名的联系人不参与checksum的比较
	 */
	private void buildChecksumKeyMap(Map<String, List<Integer>> checksumCids) {
		for (Contact contact : allContacts.values()) {
			// Named contacts were handled by earlier passes, so only contacts without a usable
			// name are grouped by checksum here.
			if ((contact.structName == null) || TextUtils.isEmpty(FieldFormatUtil.formatName(contact.structName))) {
				// The checksum covers the starred state and all fields, so only contacts with the
				// same data and star state group together.
				String checksum = ContactChecksumUtil.computeChecksumString(contact.starred == 1, contact.fields);
				List<Integer> cids = checksumCids.get(checksum);
				if (cids == null) {
					cids = new ArrayList<Integer>();
					checksumCids.put(checksum, cids);
				}
				cids.add(contact.cid);
			}
		}
	}

	private void clearupChecksumEqualContact(Map<String, List<Integer>> checksumCids) throws ClientDbException {
		Collection<List<Integer>> values = checksumCids.values();
		ArrayList<ContentProviderOperation> mergeOperations = new ArrayList<ContentProviderOperation>();  //保存ContentProvider数据
		for (List<Integer> cids : values) {
			if (cids.size() > 1){
				// Picks the target by the same record, portrait and upload priority, and removes
				// it from the list.
				buildClearupOperations(cids, mergeOperations);
				if (mergeOperations.size() > 50) {
					ContactDButil.commitOperations(mergeOperations);
				}
			}
		}
		if (mergeOperations.size() > 0) {
			ContactDButil.commitOperations(mergeOperations);
		}
	}

	/**
	 * 去重并组装Contact
	 */
	private void buildOneContact(List<Field> oneContactFields, List<Field> oneContactPhotos, ArrayList<ContentProviderOperation> mergeOperations) {
		Field nameField = null;
		try {
			// If a batch commit inside the filter fails, the error is logged and the contact is
			// still built, with a null name field.
			nameField = filterRepeatField(oneContactFields, mergeOperations); // 内部会把重复的属性从集合中删除
		} catch (ClientDbException e) {
			LogUtil.e(e);
		}
		Contact oneContact = buildContact(oneContactFields, oneContactPhotos, nameField);
		allContacts.put(oneContact.cid, oneContact);
	}

	/**
	 * 把联系人的属性按顺序排好, 若两个属性相同, 删除一个
	 * @param mergeOperations 保存ContentProvider数据
	 * @return 姓名属性
	 */
	private Field filterRepeatField(List<Field> oneContactFields, ArrayList<ContentProviderOperation> mergeOperations) throws ClientDbException {
		// Sorting brings equal fields next to each other, so duplicates can be caught by comparing
		// each field with the previous one.
		Collections.sort(oneContactFields, fieldComparator);
		// Iterates over a copy, since duplicates are removed from oneContactFields during the
		// loop.
		List<Field> fields = new ArrayList<Field>(oneContactFields);
		Field lastField = null;
		Field nameField = null;
		boolean needPhoneUpdate = false; // 重复电话被格式化后, 需更新保留的电话属性
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			if ("NAME".equals(field.mimetype)) {
				nameField = field;
			}
			// In a run of equal fields, each step deletes the previous one and keeps the current,
			// so only the last of the run survives.
			if (field.equals(lastField)) {
				if ("PHONE".equals(field.mimetype)) {
					// 两个电话原始值不同时, 使用格式化后的号码
					if (!compareFieldValueWithoutFormat(lastField, field)) {
						field.value = FieldFormatUtil.formatPhone(field);
						needPhoneUpdate = true;
					}
				}
				oneContactFields.remove(lastField); // 删除冗余属性
				// 删除冗余属性对应的数据
				mergeOperations.add(contactDao.newDeleteFieldDataOpertion(lastField.id));
			} else {
				// The run of equal fields has just ended at lastField, so its formatted value is
				// written back once.
				if (needPhoneUpdate) {
					mergeOperations.add(contactDao.newUpdateFieldDataOperation(lastField.toData()));
					needPhoneUpdate = false;
				}
			}
			lastField = field;
		}

		// Covers a run of phones that ends at the last field, where no following field triggers
		// the update.
		if (needPhoneUpdate) {
			mergeOperations.add(contactDao.newUpdateFieldDataOperation(lastField.toData()));
		}
		if (mergeOperations.size() > 50) {
			ContactDButil.commitOperations(mergeOperations);
		}
		return nameField;
	}

	private Contact buildContact(List<Field> oneContactFields, List<Field> oneContactPhotos, Field nameField) {
		// The visitor only builds non-empty groups, and filtering always keeps one field of each
		// run, so index 0 exists; all fields in a group share a cid.
		Field field = oneContactFields.get(0);
		Contact oneContact = new Contact();
		oneContact.cid = field.cid;
		oneContact.starred = field.stared;
		oneContact.fields.addAll(oneContactFields);
		if (oneContactPhotos.size() > 0) {
			// The first IMAGE row of the raw contact becomes the portrait; any other IMAGE rows
			// stay only in fields.
			oneContact.portrait = oneContactPhotos.get(0);
		}
		oneContact.structName = nameField;
		return oneContact;
	}

	private static String formatFieldCompareValue(Field field) {
		if ("PHONE".equals(field.mimetype)) {
			return FieldFormatUtil.formatPhone(field);
		}
		return field.toString();
	}

	/**
	 * Returns false when either value is null, so such phones count as differing and take the
	 * formatted value.
	 */
	private boolean compareFieldValueWithoutFormat(Field field1, Field field2) {
		if (field1 != null && field1.value != null &&
				field2 != null && field2.value != null) {
			return field1.value.equals(field2.value);
		}
		return false;
	}

	private class ContactDataVisitor implements RawContactDao.DataVisitor {

		/**
		 * Tracks the previous row's field so that a change of cid marks the end of a contact.
		 */
		private Field lastField = null;
		private List<Field> oneContactFields, oneContactPhotos;
		private ArrayList<ContentProviderOperation> mergeOperations;
		private ContactDataVisitor(List<Field> oneContactFields, List<Field> oneContactPhotos, ArrayList<ContentProviderOperation> mergeOperations) {
			this.oneContactFields = oneContactFields;
			this.oneContactPhotos = oneContactPhotos;
			this.mergeOperations = mergeOperations;
		}

		@Override
		public boolean onVisit(Data data, int curIndex, int totalCount) {
			Field field = Field.newInstance(data);
			// Rows that Field.newInstance cannot map are logged and skipped without touching the
			// current group.
			if (field == null) {
				LogUtil.d(TAG, "Unknown client field:" + data);
				return true;
			}
			// The previous contact is built first; the lists are then cleared and restarted with
			// the current row, so each row lands in exactly one group.
			if (lastField != null && (field.cid != lastField.cid)) { // 按raw_contact_id排序过的数据, 同一个联系人的数据相邻
				buildOneContact(oneContactFields, oneContactPhotos, mergeOperations);
				oneContactPhotos.clear();
				oneContactFields.clear();
				if ("IMAGE".equals(field.mimetype)) {
					oneContactPhotos.add(field);
				}
				oneContactFields.add(field);
			} else {
				if ("IMAGE".equals(field.mimetype)) {
					oneContactPhotos.add(field);
				}
				oneContactFields.add(field);
			}
			lastField = field;
			return true;
		}

	}


}
