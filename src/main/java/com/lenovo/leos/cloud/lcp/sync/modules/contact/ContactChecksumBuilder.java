/*
 * Finds duplicate contacts in the device address book by checksum and, unless merging is turned
 * off, removes or merges them. The visitor reads contact data rows, groups consecutive rows by
 * contact id, and passes each finished group to buildOneContactChecksumRequest. That method
 * computes a full checksum over the sorted fields, the star flag and the group source ids. An
 * exact repeat is queued for deletion. Otherwise, a contact whose name and phone key matches an
 * earlier contact has its new fields copied into that contact and is deleted at once.
 * afterChecksum then applies the queued deletions in batches and returns the checksums, the
 * duplicate keys and the count of removed contacts, all of which build up in this instance's
 * fields.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.JSONUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * 构造联系人的校验和
 * 
 */
public class ContactChecksumBuilder {
    /**
     * Largest batch sent to the contacts provider at one time by batchCommit.
     */
    private static final int DB_COMMIT_SIZE = 100;

    private String currentUser;
    private Context context;
    private StepProgressListener stepProgressListener;
    private RawContactDao contactDao;
    private GroupDao groupDao;
    private Task parentTask;
    /**
     * Set by buidChecksum(boolean) and kept for later calls; when false, checksums are only
     * recorded and nothing is deleted or merged.
     */
    private boolean bMergeContact = true;
    /**
     * Contact id to checksum object for each contact kept so far; contacts that are merged away
     * are removed or never added.
     */
    private Map<Integer, CheckSumVO> allChecksumVOMap = new HashMap<Integer, CheckSumVO>();
    /**
     * Reverse of allChecksumVOMap, used to find the kept contact for an equal checksum object;
     * lookups rely on CheckSumVO's equals and hashCode.
     */
    private Map<CheckSumVO, Integer> revertAllChecksumVOMap = new HashMap<CheckSumVO, Integer>();
    /**
     * Union checksum ("a$b") of each group of exact duplicates, stored once per key.
     */
    private List<String> checksumMergeGroupList = new ArrayList<String>();
    /**
     * Delete operations for exact duplicates; they are applied only in afterChecksum, not while
     * traversing.
     */
    private List<ContentProviderOperation> deleteContactQueue = new ArrayList<ContentProviderOperation>();
    /**
     * Ids of contacts deleted or merged away; its size becomes mergedNum.
     */
    private List<Integer> checksumMergedCids = new ArrayList<Integer>();
    /**
     * Core (name and phone) checksum mapped to the contact kept for it; later contacts with the
     * same key are merged into that one.
     */
    private Map<String, Integer> coreFieldChecksumMap = new HashMap<String, Integer>();
    /**
     * Core keys whose contacts were merged by field union; afterChecksum appends them to the exact
     * duplicate keys.
     */
    private List<String> checksumLikedMergeGroupList = new ArrayList<String>();
    /**
     * Orders fields by mimetype, with null read as "", then by string form, so flags do not affect
     * the core checksum order.
     */
    private Comparator<Field> filedNoFlagComparator = new Comparator<Field>() {

		@Override
		public int compare(Field f1, Field f2) {
			 // A null second field sorts the first one after it.
			 if (f2 == null) {
	                return 1;
	            }
	            String thisM = f1.mimetype == null ? "" : f1.mimetype;
	            String thatM = f2.mimetype == null ? "" : f2.mimetype;
	            if (!thisM.equals(thatM)) {
	                return thisM.compareTo(thatM);
	            }
	            return f1.toString().compareTo(f2.toString());
		}
	};

    /**
     * Result returned by every buidChecksum variant; the collections are this builder's own
     * fields, not copies.
     */
    public static class ChecksumResult {
        public Map<Integer, CheckSumVO> allContactChecksumObjectMap;
        public List<String>  canBeMergedContactChecksumList;
        
        /**
         * Number of contacts removed, or 0 when WRITE_CONTACTS is not granted.
         */
        public int mergedNum;
    }

    public ChecksumResult buidChecksum(boolean bMergeContact) {
        this.bMergeContact = bMergeContact;
        return buidChecksum();
    }
	
    public ChecksumResult buidChecksum() {
        prepareChecksumRequest();
        // A CancellationException thrown during traversal is logged and rethrown by
        // prepareChecksumRequest; this also raises one for a cancel noticed afterwards.
        validateCancel();
        return afterChecksum();
    }
    
    /**
     * rawContactIds is placed unchanged inside an SQL "in ( ... )" clause, so it must be a
     * comma-separated id list; a null value scans all contacts.
     */
    public ChecksumResult buidChecksum(String rawContactIds) {
        prepareChecksumRequest(rawContactIds);
        return afterChecksum();
    }

	/**
	 * Applies the queued deletions before building the result, so the deletions are done by the
	 * time the caller gets the counts.
	 */
	private ChecksumResult afterChecksum() {
		if(deleteContactQueue.size() > 0)
			LogUtil.devDebug("deleteContact", "after checksum deleteContactQueue:"+deleteContactQueue.size());
		 batchCommit(deleteContactQueue); //提交关联合并后台联系人
        ChecksumResult result = new ChecksumResult();
        result.allContactChecksumObjectMap = allChecksumVOMap;
        // Mutates checksumMergeGroupList, so after a call the list holds both exact and core-key
        // duplicate keys.
        this.checksumMergeGroupList.addAll(checksumLikedMergeGroupList);
        result.canBeMergedContactChecksumList = this.checksumMergeGroupList;
        // mergedNum is the size of checksumMergedCids only when WRITE_CONTACTS is granted;
        // otherwise it is 0.
        result.mergedNum = checksumMergedCids != null &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED ?
                checksumMergedCids.size() : 0;
        // 所有联系人checksum，重复联系人checksum，被合并联系人id
        return result;
	}

    /**
     * 只对某联系人进行checksum计算和判断是否存在合并屏蔽
     * @param rawContactIds
     */
    private void prepareChecksumRequest(String rawContactIds) {
    	try {
	        List<Field> oneClientContact = new ArrayList<Field>();
	        List<Field> oneClientContactPhotos = new ArrayList<Field>();
	        // The visitor starts a new contact only when cid changes, so rows are expected to
	        // arrive grouped by raw contact.
	        if (rawContactIds != null) {
	        	String where = "raw_contact_id in ( " + rawContactIds + " )";
	        	contactDao.traverseContactData(new ContactDataVisitor(oneClientContact, oneClientContactPhotos), where, null, null);
	        } else {
	        	contactDao.traverseAllContactData(new ContactDataVisitor(oneClientContact, oneClientContactPhotos), "raw_contact_id");
	        }
	        // Cancellation is checked again here so a cancel that stops the traversal early does
	        // not checksum a partial last contact.
	        if(parentTask != null && parentTask.isCancelled()) {
	            throw new CancellationException();
	        }
	        // The visitor builds a contact only when the next contact's first row arrives, so the
	        // last group is built here.
	        if(oneClientContact.size() > 0) {
	            buildOneContactChecksumRequest(oneClientContact, oneClientContactPhotos);
	        }
    	} catch (RuntimeException e) {
    		LogUtil.e(e);
    		throw e;
    	}
    }

    private void prepareChecksumRequest() {
        prepareChecksumRequest(null);
    }

    /**
     * Collects rows into the two lists it shares with prepareChecksumRequest: all fields of the
     * current contact, plus its IMAGE fields, which are kept separately for the photo count.
     */
    private class ContactDataVisitor implements RawContactDao.DataVisitor {

		private List<Field> oneClientContact;
		private List<Field> oneClientContactPhotos;

		private ContactDataVisitor(List<Field> oneClientContact, List<Field> oneClientContactPhotos) {
			this.oneClientContact = oneClientContact;
			this.oneClientContactPhotos = oneClientContactPhotos;
		}

		@Override
		public boolean onVisit(Data data, int current, int total) {
			if(parentTask != null && parentTask.isCancelled()) {
                throw new CancellationException();
            }
			Field curField = Field.newInstance(data);
			// Rows that Field cannot map are skipped, and returning true keeps the traversal
			// going.
			if(curField == null) { // Unknown field type
				LogUtil.d("TaskContactAdapter", "Unknown client field:" + data);
				return true;
			}
			Field lastField = null;
			boolean rtn = true;
			if (oneClientContact.size() != 0) {
				lastField = oneClientContact.get(oneClientContact.size() - 1);
			}
			// The first row, or a row with the same cid as the last field, extends the current
			// contact.
			if (lastField == null || curField.cid == lastField.cid) {
				if("IMAGE".equals(curField.mimetype)) {
					oneClientContactPhotos.add(curField);
				}
				oneClientContact.add(curField);
			    
			} else {
			    // A new cid ends the previous contact: it is checksummed before the lists are
			    // reset to hold the new row.
			    buildOneContactChecksumRequest(oneClientContact, oneClientContactPhotos);
				oneClientContact.clear();
				oneClientContact.add(curField);
				oneClientContactPhotos.clear();
				if ("IMAGE".equals(curField.mimetype)) {
					oneClientContactPhotos.add(curField);
				}
			}
			
			if(stepProgressListener != null) {
				// current is passed on as current + 1, so progress counts from 1.
				stepProgressListener.onStepProgress(current + 1, total, null);
			}
			// Returning false asks the DAO to stop the traversal after a cancel.
			if(parentTask != null && parentTask.isCancelled()) {
				rtn = false;
			}
			return rtn;
		}
    }
    
    /**
     * Looks up the user name once and caches it for the sid calls in fixSidMapCid.
     */
    public String getUserName() {
        if(currentUser == null) {
            currentUser = LSFUtil.getUserName();
        }
        return currentUser;
    }
    
    /**
     * When contact cid is removed in favour of targetCid, copies cid's stored sid to targetCid if
     * targetCid has none; a 0 id means no contact and skips the copy.
     */
    private void fixSidMapCid(int cid, int targetCid)  {
        if(cid != 0 && targetCid != 0) {
            String sid = PrivateContactData.getContactSid(cid, getUserName());
            String targetSid = PrivateContactData.getContactSid(targetCid, getUserName());
            if(!TextUtils.isEmpty(sid) && TextUtils.isEmpty(targetSid)) {
                PrivateContactData.setContactSid(targetCid, sid, getUserName());
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void buildOneContactChecksumRequest(List<Field> clientContact, List<Field> oneClientContactPhotos) {
        // The cid and star flag come from the first field of the group.
        RawContact cidAndStar = ContactUtil.buildRawContact(clientContact.get(0));
        // Copy taken before computeChecksum sorts clientContact in place, so the merge path sees
        // the fields in traversal order.
        ArrayList<Field> checksumFields = new ArrayList<Field>(clientContact);
        String[] checksum = computeChecksum(cidAndStar, clientContact);
        String unionChecksum = unionCheckSumCode(checksum);
        // The photo count comes from the IMAGE fields gathered by the visitor.
        CheckSumVO checksumVO = CheckSumVO.build(cidAndStar, checksum, oneClientContactPhotos.size());
        if(bMergeContact) {
            saveChecksumAndMergeContact(cidAndStar, checksumFields, unionChecksum, checksumVO);
        } else {
            // Without merging, only the cid map is filled; the reverse map and core keys stay
            // empty.
            allChecksumVOMap.put(checksumVO.cid, checksumVO);
        }
    }

	private void saveChecksumAndMergeContact(RawContact cidAndStar, List<Field> checksumFields,
			String unionChecksumCode, CheckSumVO checksumVO) {
		// An equal checksum object already recorded means every checksummed field, the star flag
		// and the groups match; containsValue scans all values.
		if(allChecksumVOMap.containsValue(checksumVO)) {
			if(!checksumMergeGroupList.contains(unionChecksumCode)) {
				checksumMergeGroupList.add(unionChecksumCode);
			}
			Integer existTarcid = null;
			// Photos are not part of the checksum, so a duplicate with photos replaces a kept
			// contact that has none instead of being deleted.
			if(checksumVO.photos > 0) {
				existTarcid = revertAllChecksumVOMap.get(checksumVO);
			    if(existTarcid != null && allChecksumVOMap.get(existTarcid) != null
			            && allChecksumVOMap.get(existTarcid).photos <= 0) {
			        // 该联系人所有字段都一样, 但去除部分有图片
			        ContactUtil.buildDeleteContactOperations(contactDao, deleteContactQueue, existTarcid);
			        checksumMergedCids.add(existTarcid);
			        allChecksumVOMap.remove(existTarcid);
			        allChecksumVOMap.put(checksumVO.cid, checksumVO);
			        revertAllChecksumVOMap.put(checksumVO, checksumVO.cid);
			        fixSidMapCid(existTarcid, checksumVO.cid);
			        // Core keys that pointed at the removed contact are redirected so later
			        // core-key merges target the survivor.
			        for (Map.Entry<String, Integer> entry : coreFieldChecksumMap.entrySet()) {
			            if (existTarcid.equals(entry.getValue())) {
			                entry.setValue(checksumVO.cid);
			            }
			        }
			        return;
			    }
			}
			// Otherwise the newer contact is dropped; the loop finds the kept contact with the
			// equal checksum so its sid can be filled in.
			ContactUtil.buildDeleteContactOperations(contactDao, deleteContactQueue, cidAndStar.cid);
			checksumMergedCids.add(cidAndStar.cid);
			for(CheckSumVO chk : allChecksumVOMap.values()) {
			    if(chk.equals(checksumVO)) {
			        existTarcid = chk.cid;
			        break;
			    }
			}
			fixSidMapCid(cidAndStar.cid, existTarcid == null ? 0 : existTarcid);
			} else {
				// Not an exact duplicate, so try the name and phone match.
				addOrMergeContact(checksumFields, checksumVO);
			}
	}
    
    /**
     * Returns ChecksumUtil's array; unionCheckSumCode reads its first two entries. Sorts
     * clientContact in place as a side effect.
     */
    public String[] computeChecksum(RawContact cidAndStar, List<Field> clientContact) {
        List<Long> categoryInt = seperateGroupIds(clientContact);
        boolean isStar = cidAndStar.starred == 1;
        String checksumStr = buildChecksumString(clientContact, categoryInt, isStar);
        return ChecksumUtil.computeChecksum(checksumStr);
    }

	/**
	 * Builds one line "mimetype:flag:text" per field, skipping GROUP, IMAGE, blank and empty
	 * fields, then appends the star flag and the sorted group ids. For example, a starred contact
	 * with one phone field in groups with source ids 7 and 3 gives
	 * "PHONE:<flag>:<text>\nstar:true\ncategorys:3 7 ".
	 */
	private String buildChecksumString(List<Field> clientContact, List<Long> categories, boolean isStar) {
        // Both lists are sorted so that the same contact gives the same string whatever order the
        // rows were read in.
        Collections.sort(clientContact);
        Collections.sort(categories);
        StringBuilder buf = new StringBuilder();
        for (Field field : clientContact) {
            String sKey = field.toString();
			if ("GROUP".equals(field.mimetype)
                    || "IMAGE".equals(field.mimetype)
                    || isBlank(sKey) || JSONUtil.isEmpty(field.value)) {
                continue;
            }
            buf.append(field.mimetype);
			buf.append(":");
			buf.append(field.flag).append(":");
			
            if(field.value != null) {
                buf.append(field.toString());
            }
            buf.append('\n');
        }
        buf.append("star:");
        buf.append(isStar ? "true" : "false");
        buf.append('\n');
        buf.append("categorys:");
        for(Long category : categories) {
            buf.append(category);
            buf.append(" ");
        }
        return buf.toString();
	}

    /**
     * True for null, an empty string or a string of only whitespace.
     */
    public static boolean isBlank(String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

	/**
	 * Turns each GROUP field's value into a group id, looks the group up and collects its source
	 * id as a Long.
	 */
	private List<Long> seperateGroupIds(List<Field> clientContact) {
	    List<Field> clientContactCopy = new ArrayList<Field>(clientContact);
        List<Long> categoryInt = new ArrayList<Long>();
		// Runs backwards so remove(i) does not shift entries not yet visited.
		for(int i = clientContactCopy.size() - 1;i >= 0; i--) {
		    Field field = clientContactCopy.get(i);
			if("GROUP".equals(field.mimetype)) {
			    clientContactCopy.remove(i);
			    try {
                    int categoryId = Integer.valueOf(field.value.toString());
			        Group group = groupDao.queryGroup(categoryId);
			        if(group != null && group.sourceid != null) {
			            categoryInt.add(Long.valueOf(group.sourceid));
			        }
			    } catch(Exception e) {
			        e.printStackTrace();
			        continue;
			    }
			} else if("IMAGE".equals(field.mimetype)) {
			    clientContactCopy.remove(i);
			}
		}
		return categoryInt;
	}

    /**
     * Joins the first two checksum parts with "$"; for {"a", "b"} the result is "a$b".
     */
    private String unionCheckSumCode(String[] checksum) {
        String unionChecksum = checksum[0] + "$" + checksum[1];
        return unionChecksum;
    }
	
	/**
	 * {@link #saveChecksumAndMergeContact(RawContact, List, String, CheckSumVO)}
	 * @param contact
	 * @param checkSumVO
	 */
	private void addOrMergeContact(List<Field> contact, CheckSumVO checkSumVO) {
		// computeCoreFieldChecksum removes IMAGE fields from contact in place, so this copy keeps
		// photos for the merge.
		ArrayList<Field> contactCpy = new ArrayList<Field>(contact);
		String[] coreFieldChecksum = computeCoreFieldChecksum(contact);
		// No phone field means no core key: the contact is recorded but can never be merged by
		// core key.
		if(coreFieldChecksum == null) {
		    allChecksumVOMap.put(checkSumVO.cid, checkSumVO);
            revertAllChecksumVOMap.put(checkSumVO, checkSumVO.cid);
		    return;
		}
        String unionChecksum = unionCheckSumCode(coreFieldChecksum);
		Integer existCid = coreFieldChecksumMap.get(unionChecksum);
		// An earlier contact with the same name and phone key is the merge target; this contact's
		// missing fields move to it and this contact is deleted.
		if(existCid != null) {
		    List<Field> cmpFields = mergeContact(contactCpy, existCid);
		    if(cmpFields != null) {
		        // The checksum is recomputed from the target's merged fields; it is stored under
		        // the target's cid and replaces that cid's old entry.
		        CheckSumVO checksumVO = getCheckSumObject(cmpFields);
		        allChecksumVOMap.put(checksumVO.cid, checksumVO);
		        revertAllChecksumVOMap.put(checksumVO, checksumVO.cid);
		        if(!checksumLikedMergeGroupList.contains(unionChecksum)) {
		            checksumLikedMergeGroupList.add(unionChecksum);
		        }
		        return;
		    }
		}
        // Also reached when the target contact could not be read or the merge batch failed
        // (mergeContact returned null); the key then points to the new contact.
        coreFieldChecksumMap.put(unionChecksum, checkSumVO.cid);
		allChecksumVOMap.put(checkSumVO.cid, checkSumVO);
		revertAllChecksumVOMap.put(checkSumVO, checkSumVO.cid);
	}

    /**
     * Returns the cid kept for a core key, or null if no contact with a phone produced it.
     */
    public Integer getCidByCoreChecksumKey(String unionChecksum) {
        return coreFieldChecksumMap.get(unionChecksum);
    }

    /**
     * Returns "a$b" for the name and phone checksum, or null without a phone field; IMAGE fields
     * are removed from the passed list.
     */
    public String computeCoreChecksum(List<Field> fields) {
        String[] coreFieldChecksum = computeCoreFieldChecksum(fields);
        if(coreFieldChecksum == null) {
            return null;
        }
        return unionCheckSumCode(coreFieldChecksum);
    }

    private String[] computeCoreFieldChecksum(List<Field> contact) {
        removePhotoField(contact);
        String checksumStr = buildCoreFieldChecksumString(contact);
        if(isBlank(checksumStr)) {
            return null;
        }
        return ChecksumUtil.computeChecksum(checksumStr);
	}

    /**
     * Uses only NAME and PHONE fields, sorted without regard to flag, one "mimetype:text" line
     * each. Returns null unless at least one non-blank PHONE field exists, so name-only contacts
     * never get a core key.
     */
    private String buildCoreFieldChecksumString(List<Field> checksumFields) {
        List<Field> clientContactCopy = new ArrayList<Field>(checksumFields);
        Collections.sort(clientContactCopy, filedNoFlagComparator);
        boolean hasPhone = false;
        StringBuilder buf = new StringBuilder();
        for (Field field : clientContactCopy) {
            String key = field.toString();
            // Skips any field that is neither NAME nor PHONE, or whose text or value is empty.
            if (!"NAME".equals(field.mimetype)
                    && !"PHONE".equals(field.mimetype)
                    || isBlank(key) || JSONUtil.isEmpty(field.value)) {
                continue;
            }
            if("PHONE".equals(field.mimetype)) {
                hasPhone = true;
            }
            buf.append(field.mimetype);
            buf.append(":");
            if (field.value != null) {
                buf.append(field.toString());
            }
            buf.append('\n');
        }
        if(hasPhone) {
            return buf.toString();
        }
        return null;
    }

    /**
     * Removes IMAGE fields in place, iterating backwards so indexes stay valid.
     */
    private void removePhotoField(List<Field> contact) {
        for(int i = contact.size() - 1;i >= 0; i--) {
            Field field = contact.get(i);
            if("IMAGE".equals(field.mimetype)) {
                contact.remove(i);
            }
        }
    }

    /**
     * serverContact holds the fields of the contact being merged away and tarcid is the contact
     * kept. Each field not already on the target is re-pointed at the target, with the target's
     * sid and star.
     */
    private List<Field> mergeContact(List<Field> serverContact, int tarcid) {
        int cid = serverContact.get(0).cid;
        int serverStar = serverContact.get(0) == null ? 0 : serverContact.get(0).stared;
        // If no contact is found for tarcid, the fields stay empty and the merge is skipped.
        Contact tarContact = queryTargetContact(tarcid);
        List<Field> clientFields = tarContact.fields;
        if(clientFields.size() == 0) {
        	return null;
        }
        String cliSid = clientFields.get(0) == null ? null : clientFields.get(0).sid;
        int clientStar = clientFields.get(0) == null ? 0 : clientFields.get(0).stared;
        List<Field> createClientFields = new ArrayList<Field>();
        for(Field clientField : serverContact) {
        	// NAME and NICKNAME are treated as present, so the target keeps its own names.
        	boolean foundIt = "NAME".equalsIgnoreCase(clientField.mimetype)
        	        || "NICKNAME".equalsIgnoreCase(clientField.mimetype);
        	//NAME 不比较 flag
        	if(!foundIt) {
        		for(Field tarField : clientFields) {
        			if (tarField.mimetype != null && tarField.value != null
                            && clientField.value != null
                            && tarField.mimetype.equals(clientField.mimetype)) {
                        // Any target image counts as a match, so at most the target's own photos
                        // remain.
                        if("IMAGE".equals(tarField.mimetype)) {
        					foundIt = true;
        					break;
        				} else if("EVENT".equals(tarField.mimetype)) {
                            // Events match only with the same non-null flag and the same text,
                            // ignoring case.
                            if(clientField.flag == null || !clientField.flag.equals(tarField.flag)
                                    || !clientField.toString().equalsIgnoreCase(tarField.toString())) {
                                continue;
                            }
        					foundIt = true;
        					break;
                        } else if(tarField.toString().equalsIgnoreCase(clientField.toString())) {
        					foundIt = true;
        					break;
        				}
        			}
        		}
        	}
			if(!foundIt) {
				clientField.cid = tarcid;
				clientField.sid = cliSid;
				clientField.stared = clientStar;
				createClientFields.add(clientField);
			}
        }
        // The star is raised only when the target is unstarred and the merged contact is starred.
        return mergeContactFields(tarcid, cid, createClientFields, clientFields, tarContact.starred == 0 && serverStar == 1);
    }

	/**
	 * Reads one contact by id; the visitor returns false after the first contact to stop the
	 * traversal.
	 */
	private Contact queryTargetContact(int tarcid) {
	    final Contact contact = new Contact();
		contactDao.traverseContact(new RawContactDao.ContactVisitor() {
            
            @Override
            public boolean onVisit(RawContact raw, List<Data> data, int current, int total) {
                contact.cid = raw.cid;
                contact.starred = raw.starred;
                contact.sourceid = raw.sourceid;
                for(Data obj : data) {
                    Field field = Field.newInstance(obj);
                    if(field != null) {
                        contact.fields.add(field);
                    }
                }
                return false;
            }
        }, String.valueOf(tarcid));
        return contact;
    }

    /**
     * cid is the kept contact and scid the one deleted. The operations are applied at once, not
     * queued. The returned list is clientContact with the new fields appended, or null if the
     * batch fails.
     */
    private List<Field> mergeContactFields(int cid, int scid, List<Field> serverContact,
			List<Field> clientContact, boolean bupdateStar) {
		// Field inserts, the optional star update and the delete of scid go into one batch.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		if(serverContact.size() > 0) {
			Contact contact = new Contact();
		    contact.cid = cid;
		    contact.fields.addAll(serverContact);
			contactDao.buildCreateFieldsOpertions(operations, contact);
			// Appended so the caller's recomputed checksum covers the merged contact.
			clientContact.addAll(serverContact);
		}
		if(bupdateStar) {
			RawContact updateContact = new RawContact();
			updateContact.cid = cid;
			updateContact.starred = 1;
			ContentProviderOperation starOp = contactDao.newUpdateOpertion(updateContact, "starred");
			operations.add(starOp);
		}
		LogUtil.devDebug("deleteContact", "checksum like merge contactid:"+scid);
		ContactUtil.buildDeleteContactOperations(contactDao, operations, scid);
		if (digestDBBatchOperation(operations) == null) {
			return null;
		}
		// The removed contact is counted only after the batch succeeds.
		checksumMergedCids.add(scid);
		return clientContact;
	}

	/**
	 * Rebuilds a checksum object for the merged field list; photos is recorded as 1 or 0, not as a
	 * count.
	 */
	private CheckSumVO getCheckSumObject(List<Field> cmpFields) {
	    boolean hasPhotos = false;
		RawContact cidAndStar = ContactUtil.buildRawContact(cmpFields.get(0));
		for(Field field : cmpFields) {
		    if("IMAGE".equals(field.mimetype)) {
		        hasPhotos = true;
		        break;
		    }
		}
		String[] checksum = computeChecksum(cidAndStar, cmpFields);
		CheckSumVO chkObject =  CheckSumVO.build(cidAndStar, checksum, hasPhotos ? 1 : 0);
		return chkObject;
	}
	
	/**
	 * Checks for a cancel before each batch, then applies it to the "com.android.contacts"
	 * provider. The list is cast to ArrayList, which every caller here passes, and it is cleared
	 * on success or failure.
	 */
	private ContentProviderResult[] digestDBBatchOperation(List<ContentProviderOperation> operations) {
		validateCancel();
		if(operations != null && operations.size() > 0) {
			try {
				ContentProviderResult[] result = context
						.getContentResolver()
						.applyBatch("com.android.contacts",
								(ArrayList<ContentProviderOperation>) operations);
				operations.clear();
				return result;
			} catch (Exception e) {
			    // A failed batch is only printed and its operations are dropped; null tells
			    // mergeContactFields that nothing was merged.
			    e.printStackTrace();
                operations.clear();
			}
		}
		return null;
	}
	/**
	 * Raises CancellationException when the parent task has been cancelled.
	 */
	public void validateCancel() {
        if (parentTask != null && parentTask.isCancelled()) {
            throw new CancellationException();
        }
    }
	/**
	 * Splits the queue into batches of DB_COMMIT_SIZE. For 250 operations: batches for indexes
	 * 0–99 and 100–199, then the remainder of 50 for 200–249. In the split path the sublist copies
	 * are cleared, not the queue itself.
	 */
	protected void batchCommit(List<ContentProviderOperation> deleteContactQueue) {
		int itemCount = deleteContactQueue.size();
		if(itemCount > 0){
			if(itemCount > DB_COMMIT_SIZE){
				ArrayList<ContentProviderOperation> itemOPs; //分批次处理数据库操作
				int remainder = itemCount % DB_COMMIT_SIZE;
				for(int i = itemCount/DB_COMMIT_SIZE, j=0; j < i; j++){
					itemOPs = new ArrayList<ContentProviderOperation>(deleteContactQueue.subList(j*DB_COMMIT_SIZE, (j+1)*DB_COMMIT_SIZE));
					digestDBBatchOperation(itemOPs);
				}
				if(remainder > 0){
					itemOPs =new ArrayList<ContentProviderOperation>(deleteContactQueue.subList(itemCount-remainder ,itemCount));
					digestDBBatchOperation(itemOPs);
				}
			}else{
				digestDBBatchOperation(deleteContactQueue);
			}
		}
	}
	
	/**
	 * The context, contact DAO and a group DAO tied to the user name at construction are fixed for
	 * this builder's lifetime.
	 */
	public ContactChecksumBuilder(Task parentTask) {
	    context = ContextUtil.getContext();
        String userId = LSFUtil.getUserName();
        contactDao = BizFactory.newRawContactDao();
        groupDao = new GroupDaoImpl(userId);
        this.parentTask = parentTask;
    }
	
	/**
	 * Receives one step per data row read, counted from 1.
	 */
	public void setStepProgressListener(StepProgressListener stepListener) {
		this.stepProgressListener = stepListener;
	}
}
