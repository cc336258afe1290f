/*
 * Finds groups of duplicate contacts in the Android contacts provider and merges each chosen group
 * into one raw contact. The lookup side reads name, phone and photo rows through the RawContactDao
 * traversals into one ContactSimpleInfo per raw contact, plus maps from a name or phone key to the
 * set of raw contact ids sharing it. buildResult and buildSimpleResult turn those maps into
 * candidate lists. The merge side gathers each group's Field rows, keeps one name, one photo and
 * de-duplicated other data on a single surviving raw contact, and queues insert and delete
 * operations in the shared ops list. That list is flushed in batches whose size is stored in
 * settings. Field rows are cached in the shared MergeCache, and the isCancel flag is polled by
 * both the scans and the merges.
 */
package com.lenovo.leos.cloud.sync.combine.service.impl;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.ThirdRawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.mms.exception.ValidateErrorException;
import com.lenovo.leos.cloud.sync.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.combine.service.cache.MergeCache;
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo;
import com.lenovo.leos.cloud.sync.combine.util.MergeContactUtil;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.contact.dao.impl.SimRawContactDaoImpl;
import com.lenovo.leos.cloud.sync.contact.util.ContactPhotoProxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MergeContactDaoImpl implements MergeContactDao{
    private static final String TAG = "MergeContactDaoImpl";
    public static final Uri CONTENT_URI_RAWCONTACT = ContactsContract.RawContacts.CONTENT_URI;
    public static final Uri CONTENT_URI_RAWCONTACT_DATA  = ContactsContract.Data.CONTENT_URI;
    /**
     * Column order matters: cursorToContactData reads these by position, 0 to 18 (_id, mimetype,
     * raw_contact_id, data1 to data15, starred), so reordering or inserting a column shifts every
     * value it reads.
     */
    private static final String [] CONTACT_DATA_FIELDS = new String[]{"_id","mimetype","raw_contact_id","data1","data2","data3","data4","data5","data6","data7","data8","data9","data10","data11","data12","data13","data14","data15","starred"};
    /**
     * Prefixes for keys in the scan maps. They let name keys and phone keys share one map without
     * a name that equals a number string landing in the same set, for example "name_Ann" and
     * "phone_" plus the normalized number.
     */
    private static final String NAME_KEY="name_",PHONE_KEY="phone_";
    /**
     * contactDao reads and writes the phone's own contacts, while thirdContactDao and
     * simContactDao are only traversed for third-party and SIM rows. All three are rebuilt for the
     * current user name in refreshDaoForUsername.
     */
    private RawContactDao contactDao,thirdContactDao,simContactDao;
    private GroupDaoImpl groupDao;
    private MergeCache mergeCache;
    private Context context;
    /**
     * Polled by the scan visitors, mergeAll and mergeOne. It is reset to false by clear(),
     * mergeOneGroup and mergeAll, so a cancel only affects the run in progress.
     */
    private boolean isCancel=false;//取消执行
    private ProgressListener taskListener = null;
    protected static final int DB_COMMIT_SIZE = 150;
    /**
     * Pending provider operations shared by the insert and delete helpers. They stay queued across
     * groups until a size check or an explicit commit flushes them, and digestDBBatchOperation
     * empties the list whether the batch succeeds or fails.
     */
    final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    /**
     * Only index 0 changes here: setDialogProgress writes the current percentage into it and hands
     * the whole array to the listener. The other two entries keep 0 and 100.
     */
    protected int [] progressFactor = {-1,0,100};
    protected int progressStatus = 0;
    /**
     * Delegates to refreshDaoForUsername, so a new instance is bound to the user name current at
     * construction.
     */
    public MergeContactDaoImpl(Context context){
        refreshDaoForUsername(context);
    }

    @Override
    public void refreshDaoForUsername(Context context) {
        this.context = context;
        String username = LsfWrapper.getUserName(context);
        contactDao = BizFactory.newRawContactDao();
        thirdContactDao = new ThirdRawContactDaoImpl(username);
        simContactDao = new SimRawContactDaoImpl(context, username);
        groupDao = new GroupDaoImpl(username);
        mergeCache = MergeCache.getMergeCache();
    }
    @Override
    public void clear() {
       mergeCache.clear();
       isCancel = false;
    }
    @Override
    public ArrayList<Integer> getFullContactDataById(int rawContactId) {
        ArrayList<Integer> ids = mergeCache.getFullFiledIdByRawContactId(rawContactId);
        if (ids==null) {
            LogUtil.d(TAG, "find FullContactData for DB");
            ids = queryMergeEntityByDB(rawContactId);
            mergeCache.setFullFiledIdByRawContactId(rawContactId,ids);
        }
        return ids;
    }
    @Override
    public ContactSimpleInfo getSimpleContactDataById(int rawContactId) {
        ContactSimpleInfo mergeEntity = mergeCache.getSimpleContactDataById(rawContactId);
        if (mergeEntity==null) {
            LogUtil.d(TAG, "find SimpleContact for DB");
            List<Integer> ids = getFullContactDataById(rawContactId);
            mergeEntity = new ContactSimpleInfo();
            // These are Field's short mimetype names (NAME, PHONE, IMAGE), unlike the provider
            // MIME strings matched in the scan visitors.
            for (Integer fieldId : ids) {
                Field field = getFieldByFieldId(fieldId);
                if(field==null){
                    continue;
                }
                Data data = field.toData();
                if("NAME".equals(field.mimetype)){
                    String rawContactDisplayName = MergeContactUtil.getContactName(data);
                    if (!TextUtils.isEmpty(rawContactDisplayName)) {
                        mergeEntity.setName(rawContactDisplayName.trim());
                        mergeEntity.setRawContactId(field.cid);
                    }
                }else if("PHONE".equals(field.mimetype)){
                    String phoneNumber = data.data1;
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        MergeContactUtil.buildPhoneNumber(phoneNumber);
                        mergeEntity.setAllPhoneNumber(mergeEntity.getAllPhoneNumber()+phoneNumber+",");
                    }
                }else if("IMAGE".equals(field.mimetype)){
                    mergeEntity.setPhotoId(field.id);
                }
            }
            mergeCache.setSimpleContactDataById(rawContactId,mergeEntity);
        }
        return mergeEntity;
    }
    /**查询数据库，缓存该rawContact下的所有Field并返回其id列表*/
    private ArrayList<Integer> queryMergeEntityByDB(int rawContactId){
        ArrayList<Integer> ids = new ArrayList<Integer>();
        Cursor cursor = this.context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS, "raw_contact_id=?", new String[] {String.valueOf(rawContactId)}, null);
        try {
            if(cursor!=null){
                Data data;
                Field field;
                while (cursor.moveToNext()) {
                    data = cursorToContactData(cursor);
                    field = Field.newInstance(data);
                    if(field==null){
                        continue;
                    }
                    ids.add(field.id);
                    mergeCache.setFieldByFieldId(field.id, field);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return ids;
    }
    @Override
    public Map<String, List<List<ContactSimpleInfo>>> getAllMergeContactsBySimple(){
        Map<Integer, ContactSimpleInfo> allContactMap = new HashMap<Integer, ContactSimpleInfo>();
        HashMap<String, Set<Integer>> idsMap = getPhoneContactCache(allContactMap);
        HashMap<String, Set<Integer>> thirdIdsMap = getThirdContactCache(allContactMap);
        List<List<ContactSimpleInfo>> thirdResult = buildThirdMergeList(idsMap, thirdIdsMap, allContactMap);
        List<List<ContactSimpleInfo>> result = buildResult(idsMap, allContactMap);
        return findAutoAndManualContacts(result,thirdResult,allContactMap);
    }

    @Override
    public List<List<ContactSimpleInfo>> getThirdMergeContactsBySimple() {
        Map<Integer, ContactSimpleInfo> allContactMap = new HashMap<Integer, ContactSimpleInfo>();
        HashMap<String, Set<Integer>> idsMap = getPhoneContactNameCache(allContactMap);
        HashMap<String, Set<Integer>> thirdIdsMap = getThirdContactCache(allContactMap);
        List<List<ContactSimpleInfo>> thirdResult = buildThirdMergeList(idsMap, thirdIdsMap, allContactMap);
        return thirdResult;
    }

    /**
     * For each third-party key that also occurs among the phone contacts' keys, collects the
     * third-party ids filed under it. The phone contact ids are not added to the list. The
     * third-party map only ever holds "name_" keys, so this pairs by trimmed display name. For
     * example, a SIM contact "Ann" and a phone contact "Ann" yield the list [SIM Ann]. A list is
     * kept even when it has a single entry.
     */
    private List<List<ContactSimpleInfo>> buildThirdMergeList(HashMap<String, Set<Integer>> idsMap,
                                                        HashMap<String, Set<Integer>> thirdIdsMap, Map<Integer, ContactSimpleInfo> allContactMap){
        List<List<ContactSimpleInfo>> thirdResult = new ArrayList<List<ContactSimpleInfo>>();
        Set<String> keySet = thirdIdsMap.keySet();
        for (String key : keySet) {
            List<ContactSimpleInfo> mergeList = new ArrayList<ContactSimpleInfo>();
            if(idsMap.containsKey(key)){
                Set<Integer> ids = thirdIdsMap.get(key);
                if(ids!=null){
                    for (Integer id : ids) {
                        ContactSimpleInfo contactSimpleInfo = allContactMap.get(id);
                        if (contactSimpleInfo!=null) {
                            mergeList.add(contactSimpleInfo);
                        }
                    }
                }
            }
            if(mergeList.size()>0){
                thirdResult.add(mergeList);
            }
        }
        return thirdResult;
    }

    /**
     * Splits each connected group from buildResult into auto groups and manual groups. Auto groups
     * are contacts with the same name and an identical phone list. Contacts left alone under their
     * exact key go to manualIds and are then grouped first by name, then by any shared number.
     * When result is empty, the auto and manual entries of the returned map are null.
     */
    private Map<String, List<List<ContactSimpleInfo>>> findAutoAndManualContacts(List<List<ContactSimpleInfo>> result,
                       List<List<ContactSimpleInfo>> thirdResult,Map<Integer, ContactSimpleInfo> allContactMap){
        Map<String, List<List<ContactSimpleInfo>>> autoManualMergeList = new HashMap<String, List<List<ContactSimpleInfo>>>();
        List<List<ContactSimpleInfo>> autoList = null;
        List<List<ContactSimpleInfo>> manualList = null;
        for (List<ContactSimpleInfo> contactSimpleInfos : result) {
            HashMap<String, Set<Integer>> ids = findV52AutoContactIds(contactSimpleInfos);
            Set<Integer> manualIds = new HashSet<Integer>();
            // Singleton key sets are removed by buildResult and their ids added to manualIds,
            // which feeds both manual passes below.
            List<List<ContactSimpleInfo>> autoResult = buildResult(ids, allContactMap,manualIds);
            if (autoList == null) {
                autoList = autoResult;
            } else {
                autoList.addAll(autoResult);
            }

            // By-name manual groups are appended without a containment check.
            List<List<ContactSimpleInfo>> manualResult = buildSimpleResult(
                    findV52ManualContactIds(true, manualIds, allContactMap,
                            autoResult, manualList),allContactMap);
            if (manualList == null) {
                manualList = manualResult;
            } else {
                manualList.addAll(manualResult);
            }

            // By-phone pass. A phone group is skipped when some existing manual list already holds
            // all its members, for example when the same two contacts were already grouped by
            // name.
            manualResult = buildSimpleResult(
                    findV52ManualContactIds(false, manualIds, allContactMap,
                            autoResult, manualList), allContactMap);
            if (manualList == null) {
                manualList = manualResult;
            } else {
                List<List<ContactSimpleInfo>> mls = new ArrayList<List<ContactSimpleInfo>>();
                for (List<ContactSimpleInfo> infoc : manualResult) {
                    boolean noContainsMl = true;
                    for (List<ContactSimpleInfo> manulList : manualList) {
                        // The entries are the same ContactSimpleInfo instances taken from
                        // allContactMap, so containsAll matches them at least by identity.
                        if (manulList.containsAll(infoc)) {
                            noContainsMl = false;
                            break;
                        }
                    }
                    if (noContainsMl) {
                        mls.add(infoc);
                    }
                }
                manualList.addAll(mls);
            }
        }
        autoManualMergeList.put("auto_merge_list", autoList);
        autoManualMergeList.put("manual_merge_list", manualList);
        autoManualMergeList.put("third_merge_list", thirdResult);

        return autoManualMergeList;
    }
    /**
     * Groups contacts that are not part of any auto group under their raw name and under each
     * normalized number, all in one map. Keys carry no prefix here, so a name and a number with
     * the same text share one set. Contacts without a name are skipped before their numbers are
     * looked at.
     */
    private HashMap<String, Set<Integer>> findManualContactIds(Set<Integer> ids, Map<Integer, ContactSimpleInfo> allContactMap, List<List<ContactSimpleInfo>> autoResult){
        HashMap<String, Set<Integer>> manualIdsMap = new HashMap<String, Set<Integer>>();
        for (Integer id : ids) {
            ContactSimpleInfo contactSimpleInfo = allContactMap.get(id);
            boolean isContainsFull = false;
            for (List<ContactSimpleInfo> contactSimpleInfos : autoResult) {
                if (contactSimpleInfos.contains(contactSimpleInfo)) {
                    isContainsFull = true;
                    break;
                }
            }
            if (isContainsFull) {
                continue;
            }
            String name = contactSimpleInfo.getName();
            String allPhoneNumber = contactSimpleInfo.getAllPhoneNumber();

            if (TextUtils.isEmpty(name)) {
                continue;
            }

            // Sets are keyed per name, so two contacts named "Ann" end up in the same set and
            // later form one manual group.
            Set<Integer> iSet = manualIdsMap.get(name);
            if (iSet == null) {
                iSet = new HashSet<Integer>();
            }
            iSet.add(contactSimpleInfo.getRawContactId());
            manualIdsMap.put(name, iSet);

            if (TextUtils.isEmpty(allPhoneNumber)) {
                continue;
            }
            String phones[] = allPhoneNumber.split(",");
            if (phones == null || phones.length == 0) {
                continue;
            }
            for (String phone : phones) {
                phone = MergeContactUtil.buildPhoneNumber(phone);
                iSet = manualIdsMap.get(phone);
                if (iSet == null) {
                    iSet = new HashSet<Integer>();
                }
                iSet.add(contactSimpleInfo.getRawContactId());
                manualIdsMap.put(phone, iSet);
            }

        }
        return manualIdsMap;
    }

    /**按名称或号码对未被自动合并的联系人分组，自动合并后的不需要处理*/
    private HashMap<String, Set<Integer>> findV52ManualContactIds(boolean isByName, Set<Integer> manualIds, Map<Integer, ContactSimpleInfo> allContactMap,
                                  List<List<ContactSimpleInfo>> autoResult,List<List<ContactSimpleInfo>> manualResult){
        HashMap<String, Set<Integer>> manualIdsMap = new HashMap<String, Set<Integer>>();
        for (Integer id : manualIds) {
            ContactSimpleInfo contactSimpleInfo = allContactMap.get(id);
            boolean isContainsFull = false;
            for (List<ContactSimpleInfo> contactSimpleInfos : autoResult) {
                if (contactSimpleInfos.contains(contactSimpleInfo)) {
                    isContainsFull = true;
                    break;
                }
            }
            if (isContainsFull) {
                continue;
            }

            if (isByName) {
                String name = contactSimpleInfo.getName();

                if (TextUtils.isEmpty(name)) {
                    continue;
                }

                Set<Integer> iSet = manualIdsMap.get(name);
                if (iSet == null) {
                    iSet = new HashSet<Integer>();
                }
                iSet.add(contactSimpleInfo.getRawContactId());
                manualIdsMap.put(name, iSet);
            } else {
                String allPhoneNumber = contactSimpleInfo.getAllPhoneNumber();
                if (TextUtils.isEmpty(allPhoneNumber)) {
                    continue;
                }
                // allPhoneNumber is the comma-joined raw data1 values from the scan, so
                // normalization is applied here, per number.
                String phones[] = allPhoneNumber.split(",");
                if (phones == null || phones.length == 0) {
                    continue;
                }
                for (String phone : phones) {
                    phone = MergeContactUtil.buildPhoneNumber(phone);
                    Set<Integer> iSet = manualIdsMap.get(phone);
                    if (iSet == null) {
                        iSet = new HashSet<Integer>();
                    }
                    iSet.add(contactSimpleInfo.getRawContactId());
                    manualIdsMap.put(phone, iSet);
                }
            }

        }
        return manualIdsMap;
    }
    /**
     * Older auto-grouping rule. A phoneless contact goes under a key found by getSameNameMapKey,
     * or else name plus "_". A contact with phones first joins an existing phoneless "name_" set,
     * and only otherwise uses name plus "_" plus each number. Example: "Bob" without a phone makes
     * "Bob_"; a later "Bob" with a number joins that set.
     */
    private HashMap<String, Set<Integer>> findAutoContactIds(List<ContactSimpleInfo> allMergeList){
        HashMap<String, Set<Integer>> mResult = new HashMap<String, Set<Integer>>();
        for (ContactSimpleInfo contactSimpleInfo : allMergeList) {
            String name = contactSimpleInfo.getName();
            String allPhoneNumber = contactSimpleInfo.getAllPhoneNumber();
            // Only skipped when both are null. A null name with phones still produces keys
            // starting with "null_" through string concatenation.
            if(allPhoneNumber==null&&name==null){
                continue;
            }
            if (TextUtils.isEmpty(allPhoneNumber)) {
                String sameNameKey = getSameNameMapKey(name, mResult);
                Set<Integer> iSet = mResult.get(sameNameKey);
                if(iSet==null){
                    sameNameKey = name+"_";
                    iSet = mResult.get(sameNameKey);
                    if (iSet == null) {
                        iSet = new HashSet<Integer>();
                    }
                }
                iSet.add(contactSimpleInfo.getRawContactId());
                mResult.put(sameNameKey, iSet);
                continue;
            }
            String phones[] = allPhoneNumber.split(",");
            if (phones == null || phones.length == 0) {
                continue;
            }
            for (String phone : phones) {
                phone = MergeContactUtil.buildPhoneNumber(phone);
                String key = name+"_";
                Set<Integer> iSet = mResult.get(key);
                if (iSet == null) {
                    key = name+"_"+phone;
                    iSet = mResult.get(key);
                    if (iSet == null) {
                        iSet = new HashSet<Integer>();
                    }
                }
                iSet.add(contactSimpleInfo.getRawContactId());
                mResult.put(key, iSet);
            }
        }
        return mResult;
    }

    /**
     * Auto key is the name, "_", and all normalized numbers comma-joined in stored order. Contacts
     * therefore group automatically only with the same name and the same number list in the same
     * order. For example, "Ann" with "111,222" gives "Ann_111,222" if normalization leaves those
     * unchanged, while "222,111" gives a different key. A phoneless "Ann" uses "Ann_".
     */
    private HashMap<String, Set<Integer>> findV52AutoContactIds(List<ContactSimpleInfo> allMergeList) {
        HashMap<String, Set<Integer>> mResult = new HashMap<String, Set<Integer>>();
        for (ContactSimpleInfo contactSimpleInfo : allMergeList) {
            String name = contactSimpleInfo.getName();
            String allPhoneNumber = contactSimpleInfo.getAllPhoneNumber();
            if (allPhoneNumber == null && name == null) {
                continue;
            }
            if (TextUtils.isEmpty(allPhoneNumber)) {
                String key = name + "_";
                Set<Integer> iSet = mResult.get(key);
                if (iSet == null) {
                    iSet = mResult.get(key);
                    if (iSet == null) {
                        iSet = new HashSet<Integer>();
                    }
                }
                iSet.add(contactSimpleInfo.getRawContactId());
                mResult.put(key, iSet);
                continue;
            }
            String phones[] = allPhoneNumber.split(",");
            // split drops trailing empty strings, so a value made only of commas, such as ",",
            // gives a zero-length array and the contact is skipped.
            if (phones.length == 0) {
                continue;
            }

            StringBuilder phoneBuilder = new StringBuilder();
            for (String phone : phones) {
                phone = MergeContactUtil.buildPhoneNumber(phone);
                if (phoneBuilder.length() > 0)
                    phoneBuilder.append(",");
                phoneBuilder.append(phone);
            }

            String key = name + "_" + phoneBuilder.toString();
            Set<Integer> iSet = mResult.get(key);
            if (iSet == null) {
                iSet = mResult.get(key);
                if (iSet == null) {
                    iSet = new HashSet<Integer>();
                }
            }

            iSet.add(contactSimpleInfo.getRawContactId());
            mResult.put(key, iSet);
        }
        return mResult;
    }
    /**
     * Looks only at the first key the map's iterator yields, not at every key. It returns that key
     * when the text oldName plus "_" occurs anywhere in it, and otherwise oldName itself. indexOf
     * means "Ann_" also matches inside "JoAnn_". A null map returns oldName.
     */
    private String getSameNameMapKey(String oldName,HashMap<String, Set<Integer>> mResult){
        if(mResult==null){
            return oldName;
        }
        Iterator<String> iterator = mResult.keySet().iterator();
        if(iterator.hasNext()){
            String key = iterator.next();
            int indexOf = key.indexOf(oldName+"_");
            if(indexOf>-1){
                return key;
            }
        }
        return oldName;
    }
    /**
     *@param idsMap 以名称/号码为key、rawContactId集合为value的map
     * */
    private List<List<ContactSimpleInfo>> buildResult(HashMap<String, Set<Integer>> idsMap,Map<Integer, ContactSimpleInfo> allContactMap){
        return buildResult(idsMap, allContactMap, null);
    }

    /**
     * Turns every set with two or more ids into its own list, without joining overlapping sets, so
     * one contact can appear in several lists. Single-member sets are removed from the caller's
     * map through the values view. An id missing from allContactMap adds a null entry.
     */
    private List<List<ContactSimpleInfo>> buildSimpleResult(HashMap<String, Set<Integer>> idsMap, Map<Integer, ContactSimpleInfo> allContactMap) {
        List<List<ContactSimpleInfo>> result = new ArrayList<List<ContactSimpleInfo>>();
        Collection<Set<Integer>> values = idsMap.values();
        for (Iterator<Set<Integer>> iterator = values.iterator(); iterator.hasNext();) {
            Set<Integer> set = iterator.next();
            if (set.size() <= 1) {
                // 去除只有单个元素的组
                iterator.remove();
            } else {
                List<ContactSimpleInfo> mlist = new ArrayList<ContactSimpleInfo>();
                for (Integer id : set) {
                    ContactSimpleInfo contactSimpleInfo = allContactMap.get(id);
                    mlist.add(contactSimpleInfo);
                }
                result.add(mlist);
            }
        }

        return result;
    }

    /**
     * Removes single-member sets, recording their ids in excludeSingles when given. It then joins
     * the remaining sets into connected groups: any two sets sharing an id end up in one list. The
     * caller's map is empty afterwards.
     */
    private List<List<ContactSimpleInfo>> buildResult(HashMap<String, Set<Integer>> idsMap,Map<Integer, ContactSimpleInfo> allContactMap,Set<Integer> excludeSingles){
        Collection<Set<Integer>> values = idsMap.values();
        for (Iterator<Set<Integer>> iterator = values.iterator(); iterator.hasNext();) {
            Set<Integer> set = iterator.next();
            if(set.size()<=1){
                // 去除只有单个元素的组
                if (null != excludeSingles) {
                    excludeSingles.addAll(set);
                }
                iterator.remove();
            }
        }
        List<List<ContactSimpleInfo>> result = new ArrayList<List<ContactSimpleInfo>>();
        // Each round removes at least the first remaining set, so the loop ends once every set has
        // been absorbed into some group.
        for(;idsMap.size()!=0;){
            // The first set becomes the growing group; it is the map's own set object and is
            // mutated in place. The same iterator then continues over the rest for a first
            // absorbing pass.
            Iterator<Set<Integer>> outIt = idsMap.values().iterator();
            Set<Integer> ferResultSet = outIt.next();
            outIt.remove();
            for (Iterator<Set<Integer>> iterator = outIt; iterator.hasNext();) {
                Set<Integer> solveSet = iterator.next();
                if(!Collections.disjoint(ferResultSet, solveSet)){
                    ferResultSet.addAll(solveSet);
                    iterator.remove();
                }
            }
            // These passes go over all remaining sets again until none is absorbed, so a set
            // skipped earlier is picked up once the group has grown to overlap it.
            boolean grown = true;
            // Worked example: sets {1,2}, {3,4}, {2,3} in that order. The first pass skips {3,4},
            // absorbs {2,3} to give {1,2,3}, and the next pass absorbs {3,4}, giving {1,2,3,4}.
            while (grown) {
                grown = false;
                for (Iterator<Set<Integer>> iterator = idsMap.values().iterator(); iterator.hasNext();) {
                    Set<Integer> solveSet = iterator.next();
                    if(!Collections.disjoint(ferResultSet, solveSet)){
                        ferResultSet.addAll(solveSet);
                        iterator.remove();
                        grown = true;
                    }
                }
            }
            // Ids are mapped back to their summaries. An id without an entry in allContactMap adds
            // null.
            List<ContactSimpleInfo> mlist = new ArrayList<ContactSimpleInfo>();
            for (Integer id : ferResultSet) {
                ContactSimpleInfo contactSimpleInfo = allContactMap.get(id);
                mlist.add(contactSimpleInfo);
            }
            result.add(mlist);
        }
        return result;
    }
    @Override
    public void setCancel(boolean flag) {
        isCancel = flag;
    }
    public boolean isCancel() {
        return isCancel;
    }
    /**电话本所有名字+电话号码+头像,cache一起*/
    private HashMap<String, Set<Integer>> getPhoneContactCache(final Map<Integer, ContactSimpleInfo> allContactMap) {
        Long start = System.currentTimeMillis();
        clear();
        final HashMap<String, Set<Integer>> cacheMap = new HashMap<String, Set<Integer>>();
        String [] condition = {"vnd.android.cursor.item/name","vnd.android.cursor.item/phone_v2","vnd.android.cursor.item/photo"};
        RawContactDao.DataVisitor visitor = new RawContactDao.DataVisitor() {
            @Override
            public boolean onVisit(Data data, int index, int total) {
                boolean result = true;
                if (isCancel) {
                    result = false;
                } else {
                    putNamePhone2Map(cacheMap, data, allContactMap);
                }
                return result;
            }
        };
        contactDao.traverseContactData(visitor,
                "( mimetype=? or mimetype=? or mimetype=? )", condition, "_id");
        LogUtil.d(TAG, "initAllContactCache find:" + allContactMap.size() + " datas");
        LogUtil.d(TAG, "getAllContactCache time:" + (System.currentTimeMillis() - start));
        return cacheMap;
    }

    /**
     * Same as getPhoneContactCache but visits only name rows, so the map holds only "name_" keys
     * and the summaries carry names without phone numbers or photos.
     */
    private HashMap<String, Set<Integer>> getPhoneContactNameCache(final Map<Integer, ContactSimpleInfo> allContactMap) {
        Long start = System.currentTimeMillis();
        clear();
        final HashMap<String, Set<Integer>> cacheMap = new HashMap<String, Set<Integer>>();
        String [] condition = {"vnd.android.cursor.item/name"};
        RawContactDao.DataVisitor visitor = new RawContactDao.DataVisitor() {
            @Override
            public boolean onVisit(Data data, int index, int total) {
                boolean result = true;
                if (isCancel) {
                    result = false;
                } else {
                    putNamePhone2Map(cacheMap, data, allContactMap);
                }
                return result;
            }
        };
        contactDao.traverseContactData(visitor, "( mimetype=? )",
                condition, "_id");
        LogUtil.d(TAG, "getPhoneContactNameCache find:" + allContactMap.size() + " datas");
        LogUtil.d(TAG,
                "getPhoneContactNameCache time:" + (System.currentTimeMillis() - start));
        return cacheMap;
    }
    /**第三方账户所有名字+电话号码*/
    private HashMap<String, Set<Integer>> getThirdContactCache(final Map<Integer, ContactSimpleInfo> allContactMap) {
        Long start = System.currentTimeMillis();
        clear();
        final HashMap<String, Set<Integer>> cacheMap = new HashMap<String, Set<Integer>>();
        String [] condition = {"vnd.android.cursor.item/name","vnd.android.cursor.item/phone_v2"};
        RawContactDao.DataVisitor visitor = new RawContactDao.DataVisitor() {
            @Override
            public boolean onVisit(Data data, int index, int total) {
                boolean result = true;
                if (isCancel) {
                    result = false;
                } else {
                    putThirdNamePhone2Map(cacheMap, data, allContactMap);
                }
                return result;
            }
        };
        thirdContactDao.traverseContactData(visitor,
                "( mimetype=? or mimetype=? )", condition, "_id");

        //sim联系人
        RawContactDao.DataVisitor visitor1 = new RawContactDao.DataVisitor() {
            @Override
            public boolean onVisit(Data data, int index, int total) {
                boolean result = true;
                if (isCancel) {
                    result = false;
                } else {
                    putThirdNamePhone2Map(cacheMap, data, allContactMap);
                }
                return result;
            }
        };
        simContactDao.traverseContactData(visitor1,
                "( mimetype=? or mimetype=? )", condition, "_id");

        LogUtil.d(TAG, "getThirdContactCache find:" + allContactMap.size() + " datas");
        LogUtil.d(TAG, "getThirdContactCache time:" + (System.currentTimeMillis() - start));
        return cacheMap;
    }

    /**
     * 以name_/phone_为key记录rawContactId，并将名称、号码、头像汇总到ContactSimpleInfo
     */
    private void putNamePhone2Map(HashMap<String, Set<Integer>> cacheMap,Data data,Map<Integer, ContactSimpleInfo> allContactMap) {
        // Worked example: for raw contact 7, rows name "Ann " and phone "111" give "name_Ann"
        // mapped to {7}, "phone_" plus the normalized 111 mapped to {7}, and a summary with name
        // "Ann" and allPhoneNumber "111". The map key uses the normalized number, but the summary
        // keeps the raw data1.
        String type = data.mimetype;
        int contactId = data.rawContactId;
        ContactSimpleInfo contactSimpleInfo = allContactMap.get(contactId);
        // The summary is written back at the end whatever the row type. A row that records
        // nothing, such as an empty name, still leaves an entry for its raw contact.
        if (contactSimpleInfo == null) {
            contactSimpleInfo = new ContactSimpleInfo();
        }
        if ("vnd.android.cursor.item/name".equals(type)) {
            String rawContactDisplayName = MergeContactUtil.getContactName(data);
            if (!TextUtils.isEmpty(rawContactDisplayName)) {
                rawContactDisplayName = rawContactDisplayName.trim();
                String key = NAME_KEY+rawContactDisplayName;
                Set<Integer> iSet = cacheMap.get(key);
                if(iSet==null){
                    iSet = new HashSet<Integer>();
                }
                iSet.add(contactId);
                cacheMap.put(key, iSet);
                contactSimpleInfo.setName(rawContactDisplayName);
                contactSimpleInfo.setRawContactId(contactId);

            }
        } else if ("vnd.android.cursor.item/phone_v2".equals(type)) {
            String phoneNumber = data.data1;
            if (!TextUtils.isEmpty(phoneNumber)) {
                phoneNumber = MergeContactUtil.buildPhoneNumber(phoneNumber);
                String key = PHONE_KEY+phoneNumber;
                Set<Integer> iSet = cacheMap.get(key);
                if(iSet==null){
                    iSet = new HashSet<Integer>();
                }
                iSet.add(contactId);
                cacheMap.put(key, iSet);
                String allPhoneNumber = contactSimpleInfo.getAllPhoneNumber();
                if(TextUtils.isEmpty(allPhoneNumber)){
                    contactSimpleInfo.setAllPhoneNumber(data.data1);
                }else{
                    contactSimpleInfo.setAllPhoneNumber(allPhoneNumber+","+data.data1);
                }
                contactSimpleInfo.setRawContactId(contactId);
            }
        } else if ("vnd.android.cursor.item/photo".equals(type)) {//add photo
            // The photo id stored is the data row's own _id (cid), not the raw contact id.
            contactSimpleInfo.setPhotoId(data.cid);
            contactSimpleInfo.setRawContactId(contactId);
        }
        allContactMap.put(contactId, contactSimpleInfo);
    }
    /**
     * 第三方联系人：只以name_为key记录rawContactId，号码用","拼接到ContactSimpleInfo
     */
    private void putThirdNamePhone2Map(HashMap<String, Set<Integer>> cacheMap,Data data,Map<Integer, ContactSimpleInfo> allContactMap) {
        // A third-party name row gets the same key as a phone contact's name row. That key is what
        // buildThirdMergeList looks up in the phone map.
        String type = data.mimetype;
        int contactId = data.rawContactId;
        ContactSimpleInfo contactSimpleInfo = allContactMap.get(contactId);
        if (contactSimpleInfo == null) {
            contactSimpleInfo = new ContactSimpleInfo();
        }
        if ("vnd.android.cursor.item/name".equals(type)) {
            String rawContactDisplayName = MergeContactUtil.getContactName(data);
            if (!TextUtils.isEmpty(rawContactDisplayName)) {
                rawContactDisplayName = rawContactDisplayName.trim();
                String key = NAME_KEY+rawContactDisplayName;
                Set<Integer> iSet = cacheMap.get(key);
                if(iSet==null){
                    iSet = new HashSet<Integer>();
                }
                iSet.add(contactId);
                cacheMap.put(key, iSet);
                contactSimpleInfo.setName(rawContactDisplayName);
                contactSimpleInfo.setRawContactId(contactId);

            }
        } else if ("vnd.android.cursor.item/phone_v2".equals(type)) {
            // Numbers are only appended to the summary, never keyed, so third-party contacts can
            // only be matched to phone contacts by name.
            String phoneNumber = data.data1;
            if (!TextUtils.isEmpty(phoneNumber)) {
                MergeContactUtil.buildPhoneNumber(phoneNumber);
                String allPhoneNumber = contactSimpleInfo.getAllPhoneNumber();
                if(TextUtils.isEmpty(allPhoneNumber)){
                    contactSimpleInfo.setAllPhoneNumber(data.data1);
                }else{
                    contactSimpleInfo.setAllPhoneNumber(allPhoneNumber+","+data.data1);
                }
                contactSimpleInfo.setRawContactId(contactId);
            }
        }
        allContactMap.put(contactId, contactSimpleInfo);
    }
    /**
     * 注意！！只读取了前9列,所以构造的Data对象不完整
     * @return 该数据库表当前行代表的Data记录
     */
    public Data cursorToContactDataNotFull(Cursor cursor) {
        // Positions follow CONTACT_DATA_FIELDS. An exception from any read is logged, and the
        // partly filled Data is returned with the rest left at its defaults.
        Data data = new Data();
        try {
            data.cid = cursor.getInt(0);
            data.mimetype = cursor.getString(1);
            data.rawContactId = cursor.getInt(2);
            data.data1 = cursor.getString(3);

            data.data2 = cursor.getString(4);

            data.data3 = cursor.getString(5);

            data.data4 = cursor.getString(6);

            data.data5 = cursor.getString(7);

            data.data6 = cursor.getString(8);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return data;
    }
    /**
     * @return 该数据库表当前行代表的Data记录
     */
    public Data cursorToContactData(Cursor cursor) {
        // Reads all 19 positions of CONTACT_DATA_FIELDS. data15 is read as a blob because the
        // provider keeps photo bytes there, and starred goes to the stared field. A failing read
        // is logged, not thrown, so callers can receive a partly filled Data.
        Data data = new Data();
        try {
            data.cid = cursor.getInt(0);
            data.mimetype = cursor.getString(1);
            data.rawContactId = cursor.getInt(2);
            data.data1 = cursor.getString(3);

            data.data2 = cursor.getString(4);

            data.data3 = cursor.getString(5);

            data.data4 = cursor.getString(6);

            data.data5 = cursor.getString(7);

            data.data6 = cursor.getString(8);

            data.data7 = cursor.getString(9);

            data.data8 = cursor.getString(10);

            data.data9 = cursor.getString(11);

            data.data10 = cursor.getString(12);

            data.data11 = cursor.getString(13);

            data.data12 = cursor.getString(14);

            data.data13 = cursor.getString(15);

            data.data14 = cursor.getString(16);

            data.data15 = cursor.getBlob(17);

            data.stared = cursor.getInt(18);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return data;
    }
    @Override
    public List<Field> getSelectContactByIds(List<Integer> selectContactIds) {
        List<Field> selectData = new ArrayList<Field>();
        for (Integer id : selectContactIds) {
            List<Integer> allFullDategIds = getFullContactDataById(id);
            for (Integer fieldId : allFullDategIds) {
                selectData.add(getFieldByFieldId(fieldId));
            }
        }
        return selectData;
    }
    @Override
    public void mergeOneGroup(List<Field> allFullFields,List<Field> selectContacts){
        this.isCancel = false;
        mergeOne(allFullFields, selectContacts);
        commit(ops);
    }
    /**
     * selectContacts are the fields to keep. Each one is re-inserted under the surviving raw
     * contact and its original row deleted. Then every field of every raw contact in the group is
     * deleted, and every raw contact except the survivor is deleted. The survivor's own old rows
     * are deleted too, so it ends up holding only the selected data. Cache entries are cleared for
     * every affected raw contact.
     */
    private void mergeOne(List<Field> allFullFields,List<Field> selectContacts){
        if(isCancel){
            return;
        }
        Set<Integer> deleteRawContactIdSet = new HashSet<Integer>();
        //校验
        int selectRawContactId = validateAndFindSelectContactId(selectContacts);
        //组装更新操作(插入到选中的rawContact，并删除原数据)
        for (Field field : selectContacts) {
            Data data = field.toData();
            data.rawContactId = selectRawContactId;
            // cid is the raw contact the photo came from. rawContactId is switched to it only
            // while buildHDPhoto looks up that contact, then set back to the survivor for the
            // insert.
            if("IMAGE".equals(field.mimetype)&&field.cid!=0){
                data.rawContactId = field.cid;
                buildHDPhoto(data);
                data.rawContactId = selectRawContactId;
            }
            if("PHONE".equals(field.mimetype)){//规范化phone格式
                data.data1 = MergeContactUtil.buildPhoneNumber(data.data1);
            }
            insertRawContactData(data);
            deleteRawContactDataById(field.id);
        }
        //组装删除操作
        for (Field field : allFullFields) {
            deleteRawContactDataById(field.id);
            deleteRawContactIdSet.add(field.cid);
        }
        //组装删除操作,rawContact
        for (int rawContactId :deleteRawContactIdSet){
            if(rawContactId!=selectRawContactId){
                deleteRawContactById(rawContactId);
            }
            mergeCache.clearById(rawContactId);
        }

    }
    /**
     * Resolves the raw contact to its aggregate contactId, opens that contact's photo stream
     * through ContactPhotoProxy and replaces data15 with every byte read. When the stream is null
     * or an IOException occurs, data15 keeps the stored photo bytes. The stream is closed in
     * finally.
     */
    private void buildHDPhoto(Data data) {
        // 获取高清图像，更新photo数据。
        InputStream is =null;
        try {
            RawContact contact = contactDao.queryRawContact(data.rawContactId);
            is = ContactPhotoProxy.openContactPhotoInputStream(context,
                    contact.contactId);
            if (is != null) {
                data.data15 = IOUtil.readBytes(is);
            }
        } catch (IOException e) {
            LogUtil.e(e);
        }finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtil.e(e);
                }
            }
        }
    }
    /**一个合理的合并组，至多只有一个name 与一个photo*/
    private Integer validateAndFindSelectContactId(List<Field> selectContacts) {
        // Examples: [PHONE cid 5, NAME cid 9] returns 9; [PHONE cid 5, PHONE cid 6] returns 5. A
        // second NAME or IMAGE, or a group with neither NAME nor PHONE, throws
        // ValidateErrorException.
        Integer selectId = null;
        Field nameF = null,photoF = null;;
        for (Field field : selectContacts) {
            if(field==null){
                continue;
            }
            if("NAME".equals(field.mimetype)){
                if(nameF!=null){
                    throw new ValidateErrorException(404, "合并联系人,找到多个相同name,old:"+nameF+",new:"+field);
                }
                selectId = field.cid;
                nameF=field;
            }else if("IMAGE".equals(field.mimetype)){
                if(photoF!=null){
                    throw new ValidateErrorException(404, "合并联系人,找到多个相同photo,old:"+photoF+",new:"+field);
                }
                photoF = field;
            }
        }
        if(nameF==null){//如果合并组中没有名称，取第一个电话数据所属的id
            for (Field field : selectContacts) {
                if(field==null){
                    continue;
                }
                if("PHONE".equals(field.mimetype)){
                    selectId = field.cid;
                    break;
                }
            }
        }
        if(selectId==null){
            throw new ValidateErrorException(404, "合并联系人,未找到必填项[name:"+nameF+",photo:"+photoF);
        }
        return selectId;
    }
    /** The stored commit size, lowered after a failed batch; 150 until then. */
    private int dbCommitSize() {
        // Read on every call, so a lowered value from a failed batch applies to the very next size
        // check.
        return SettingTools.readInt("CONTACT_DB_COMMIT_SIZE", DB_COMMIT_SIZE);
    }
    /**
     * The pending ops are flushed before adding whenever more than the stored commit size (150 by
     * default) are queued. A single
     * group's inserts and deletes can therefore be applied in separate batches.
     */
    private void insertRawContactData(Data data) {
        // newCreateDataOperation appends to ops itself, and data.rawContactId is already the
        // survivor when called from mergeOne.
        if (ops.size() > dbCommitSize()) {//注意！这里可能会出现数据库事务的进行阶段分离，需考虑
            commit(ops);
        }
        contactDao.newCreateDataOperation(ops, data, data.rawContactId);
        LogUtil.d(TAG, "insertRawContactData通过[data:"+data+"]插入成功");
    }
    private void deleteRawContactById(int rawContactId) {
        // Same size check as the other helpers. ContactUtil queues the deletion of the raw contact
        // into ops.
        if (ops.size() > dbCommitSize()) {
            commit(ops);
        }
        LogUtil.devDebug("deleteContact", "MergeContactDaoImpl deleteRawContactById:" + rawContactId);
        ContactUtil.buildDeleteContactOperations(contactDao, ops, rawContactId);
        LogUtil.d(TAG, "deleteRawContactById通过[id:"+rawContactId+"]");
    }
    private void deleteRawContactDataById(int id) {
        // Deletes one data row by its _id.
        if (ops.size() > dbCommitSize()) {
            commit(ops);
        }
        ContentProviderOperation operation = contactDao.newDeleteFieldDataOpertion(id);
        ops.add(operation);
        LogUtil.d(TAG, "deleteRawContactDataById通过[id:"+id+"]");
    }
    /**
     * Returns the number of groups processed, including those that failed validation. Returns 0
     * for a null list. A ValidateErrorException only skips its own group, a failed database write
     * is thrown on, and cancellation returns the count so far without the final commit.
     */
    @Override
    public int mergeAll(ArrayList<Set<Integer>> allContactIds) {
        // Shows 1% and sleeps 250 ms before any work starts.
        mockProgress(1);
        isCancel = false;
        if(allContactIds==null){
            return 0;
        }
        // Shallow copy of the outer list, so iteration does not follow later changes to the
        // caller's list; the inner sets are shared.
        ArrayList<Set<Integer>> realAllContactIds = (ArrayList<Set<Integer>>) allContactIds.clone();
        int currentNum=0;
        // Percent per group. For example, 4 groups give 25, and a single group gives 100, which
        // first shows a mock 50%. An empty list gives Infinity, so the loop is skipped and the
        // method goes straight to commit and finish.
        float ratio = 100.0f/realAllContactIds.size(); // 合并进度
        if (ratio == 100.0f) {
            mockProgress(50);
        }
        for (Iterator<Set<Integer>> contactIdsIterator = realAllContactIds.iterator();contactIdsIterator.hasNext();) {
            if(isCancel){
                return currentNum;
            }
            List<Field> allFullFields = new ArrayList<Field>();
            List<Field> selectContacts = new ArrayList<Field>();
            Set<Integer> ids = contactIdsIterator.next();
            Field nameF=null,photoF=null;
            // Selection rules: the first NAME found, the first IMAGE with non-empty photo bytes,
            // each PHONE whose normalized number is not yet selected, and the listed types through
            // filterSameData. Every other type is kept as is. allFullFields still collects every
            // field, so all originals get deleted.
            for (Iterator<Integer> idsIterator = ids.iterator(); idsIterator.hasNext();) {
                Integer rawContactId = idsIterator.next();
                List<Integer> allDateIds = getFullContactDataById(rawContactId);
                for (Integer fieldId : allDateIds) {
                    Field field = getFieldByFieldId(fieldId);
                    if(field==null){
                        continue;
                    }
                    allFullFields.add(field);
                    if("NAME".equals(field.mimetype)){
                        if(nameF==null){
                            selectContacts.add(field);
                            nameF = field;
                        }
                    }else if("IMAGE".equals(field.mimetype)){//需要非空判定
                        if(photoF==null){
                            if (field.toData().data15 != null && field.toData().data15.length > 0) {
                                selectContacts.add(field);
                                photoF = field;
                            }
                        }
                    }else if ("PHONE".equals(field.mimetype)) {
                        String phoneNumber = MergeContactUtil.buildPhoneNumber(field.toData().data1);
                        boolean isContatin = false;
                        for (Field addeField : selectContacts) {
                            if ("PHONE".equals(addeField.mimetype)) {
                                String addeFieldNumber = MergeContactUtil
                                        .buildPhoneNumber(addeField.toData().data1);
                                if(phoneNumber.equals(addeFieldNumber)){
                                    isContatin = true;
                                    break;
                                }
                            }
                        }
                        if (!isContatin) {
                            selectContacts.add(field);
                        }
                    } else if ("EMAIL".equals(field.mimetype)) {
                        filterSameData(field,selectContacts);
                    } else if ("ADDRESS".equals(field.mimetype)) {
                        filterSameData(field,selectContacts);
                    } else if ("GROUP".equals(field.mimetype)) {
                        filterSameData(field,selectContacts);
                    } else if ("NOTES".equals(field.mimetype)) {
                        filterSameData(field,selectContacts);
                    } else if ("EVENT".equals(field.mimetype)) {
                        filterSameData(field,selectContacts);
                    } else if ("WEBSITES".equals(field.mimetype)) {
                        filterSameData(field,selectContacts);
                    } else if ("ORGANIZATION".equals(field.mimetype)) {
                        filterSameData(field,selectContacts);
                    } else if("IM".equals(field.mimetype)){
                        filterSameData(field,selectContacts);
                    }else{
                        selectContacts.add(field);
                    }
                }
            }

            // Only validation errors are caught here. A RuntimeException from a failed batch
            // leaves the loop and the method.
            try{
                mergeOne(allFullFields,selectContacts);
                LogUtil.d(TAG, "成功合并group:"+ids);
            }catch(ValidateErrorException e){
                LogUtil.e("合并失败group:"+ids+",msg:"
                        + e.getErrorMsg()+",msg:"+e.getMessage());
                LogUtil.e(e);
            }
            currentNum++;
            float currentProgress = currentNum*ratio;
            // Progress under 1% is not reported. For example, with 200 groups, ratio 0.5 gives 0.5
            // after the first group and 1.0 after the second.
            if(currentProgress>=1.0f){
                setDialogProgress((int)currentProgress);
            }
        }
        // Flushes whatever is still pending. This is reached only when the loop ends without
        // cancellation.
        commit(ops);
        setDialogFinish(100);
        return currentNum;

    }
    /**
     * Reports the percentage, then blocks the calling thread for 250 ms; an interrupt only ends
     * the sleep early.
     */
    public void mockProgress(int percentage){
            setDialogProgress(percentage);
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
    }
    private void filterSameData(Field someField,List<Field> selectContacts){
        boolean isContatin = false;
        Data someFieldData = someField.toData();
        if ("ORGANIZATION".equals(someField.mimetype)) {
            String someFieldOrg =MergeContactUtil.getOrganization(someFieldData);
            for (Field addeField : selectContacts) {
                if (someField.mimetype.equals(addeField.mimetype)) {
                    String addeFieldOrg =MergeContactUtil.getOrganization(addeField.toData());
                    if (someFieldOrg.equals(addeFieldOrg)) {
                        isContatin = true;
                        break;
                    }
                }
            }
        }else if("ADDRESS".equals(someField.mimetype)){
            String someFieldAddr = MergeContactUtil.getAddress(someFieldData);
            for (Field addeField : selectContacts) {
                if (someField.mimetype.equals(addeField.mimetype)) {
                    String addeFieldAddr =MergeContactUtil.getAddress(addeField.toData());
                    if (someFieldAddr.equals(addeFieldAddr)) {
                        isContatin = true;
                        break;
                    }
                }
            }
        }else if("EVENT".equals(someField.mimetype)){
            for (Field addeField : selectContacts) {
                if (someField.mimetype.equals(addeField.mimetype)&&someField.flag.equals(addeField.flag)) {
                    if(someField.toData().data1.equals(addeField.toData().data1)){
                        isContatin = true;
                        break;
                    }
                }
            }
        }else{
            if (someFieldData.data1 != null) {
                String someFieldDesc = someFieldData.data1.trim();
                for (Field addeField : selectContacts) {
                    if (someField.mimetype.equals(addeField.mimetype)) {
                        Data addeFieldData = addeField.toData();
                        if (addeFieldData != null) {
                            String addeFieldDesc = addeFieldData.data1;
                            if (addeFieldDesc != null) {
                                addeFieldDesc = addeFieldDesc.trim();
                                if (someFieldDesc.equals(addeFieldDesc)) {
                                    isContatin = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!isContatin) {
            selectContacts.add(someField);
        }

    }
    /**
     * Caps the value at 100 and stores it in progressFactor even when no listener is set. The
     * listener receives the shared array and an empty Bundle.
     */
    private void setDialogProgress(int p) {
        if(p>100){
            p = 100;
        }
        progressFactor[0] = p;
        Bundle data = new Bundle();
        if (null != taskListener) {
            taskListener.onProgress(0, progressFactor, data);
        }
    }

    /**
     * Sends onFinish with an empty Bundle; the percentage argument is not forwarded.
     */
    private void setDialogFinish(int p) {
        Bundle data = new Bundle();
        if (null != taskListener) {
            taskListener.onFinish(data);
        }
    }

    @Override
    public String getGroupName(String groupId) {
        Group group = groupDao.loadGroup(groupId);
        if(group!=null){
            return group.title;
        }
        return null;
    }
    /**
     * Delegates to digestDBBatchOperation, discarding the results.
     */
    private void commit(ArrayList<ContentProviderOperation> batchOperationlist) {
        digestDBBatchOperation(batchOperationlist);
    }
    /**
     * Any failure drops every pending operation, lowers the stored "CONTACT_DB_COMMIT_SIZE" to
     * half plus one and is thrown on, so the merge stops. For example, 150 becomes 76, and 76
     * becomes 39. The list is cleared in both branches, so it never carries operations into the
     * next batch.
     */
    protected ContentProviderResult[] digestDBBatchOperation(ArrayList<ContentProviderOperation> batchOperationlist) {
        // A null or empty list returns null without touching the provider. Otherwise all ops are
        // applied in one applyBatch call against the contacts authority.
        ContentProviderResult[] results = null;
        if (batchOperationlist != null && batchOperationlist.size() > 0) {
            try {
                ContentResolver resolver = this.context.getContentResolver();
                results = resolver
                        .applyBatch(ContactsContract.AUTHORITY, batchOperationlist);
                batchOperationlist.clear();
            } catch (Exception e) {
                LogUtil.e(e);
                batchOperationlist.clear();
                int size = SettingTools.readInt("CONTACT_DB_COMMIT_SIZE",
                        DB_COMMIT_SIZE);
                size = size/2+1;//保守，降低批量操作的最大容忍数量。
                SettingTools.saveInt("CONTACT_DB_COMMIT_SIZE", size);
                throw new RuntimeException(e);
            }
        }
        return results;
    }
    @Override
    public Field getFieldByFieldId(int fieldId) {
        Field field = mergeCache.getFieldByFieldId(fieldId);
        if (field==null) {
            LogUtil.d(TAG, "find FieldByFieldId for DB");
            Cursor cursor = this.context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS, "_id=?", new String[] {String.valueOf(fieldId)}, null);
            try {
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        Data pim = MergeContactDaoImpl.this.cursorToContactData(cursor);
                        field = Field.newInstance(pim);
                        if(field!=null){
                            mergeCache.setFieldByFieldId(field.id, field);
                        }
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return field;
    }

	@Override
	public void setTaskListener(ProgressListener taskListener) {
		this.taskListener  = taskListener;
	}
}
