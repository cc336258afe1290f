/*
 * Lists the contacts in the server's recycle bin, restores chosen ones into the local Android
 * contacts provider, or clears them from the server for good. A restore runs in steps: it builds
 * provider operations for each contact and commits them in batches, maps each new raw contact back
 * to its server sid, streams photos into the restored rows, records raw contact versions, and then
 * posts the restored sids to the server. Every public entry point calls initParams first, which
 * fills the shared contactDao and currentUser. operationIndex2SidList links the operations in the
 * pending cache to server sids and is read and emptied by each commit. The isCancelled flag set by
 * cancel() is checked between steps of a restore or clear.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.Progressable;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream.PhotoStreamExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChangeVerifyChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BizHttpUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.task.vo.RecyclableContact;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactRecycleBinTask implements Task
{
	/**
	 * Keys used in the query result map and in the result bundle of a restore or clear.
	 */
	public static final String RECYCLEBIN_DATA_LIST = "dataList";
	public static final String RECYCLEBIN_REVERT_DESCRPTION = "revertDescription";
	public static final String RECYCLEBIN_TOTAL_COUNT = "totalCount";
    /**
     * Sent as the query's limit, so one query asks for every entry after the offset.
     */
    public static final int RECYCLEBIN_PAGE_SIZE = Integer.MAX_VALUE;
    /**
     * A restore commits its cache once it holds more than this many operations; photo saving
     * commits above half of it.
     */
    public static final int DB_COMMIT_SIZE = 100;
    /**
     * The three progress shares add up to 100: 5 for preparing, then 5–55 for contacts, then
     * 55–100 for photos.
     */
    private static final int RECYCLE_PREPARE_PROGRESS = 5;
    private static final int RECYCLE_CONTACT_PROGRESS = 50;
    private static final int RECYCLE_PHOTO_PROGRESS = 45;
    private RawContactDao contactDao;
    private Map<Long, RecyclableContact> latestRecycleMap = new HashMap<Long, RecyclableContact>();
    private Context context;
    /**
     * Counts photos received over all photo batches of one restore; it is reset when the photo
     * step starts and drives photo progress.
     */
    private int contactIconRecyclePosition = 0;
    /**
     * Reused for every photo batch; cancel() also cancels it.
     */
    private PhotoStreamDownloaderForRecycle netTask;
    /**
     * Each entry is {index of a contact's first create operation in the pending cache, server
     * sid}. The indexes only hold until the cache is committed, so commit empties this list.
     */
    private List<Integer[]> operationIndex2SidList = new ArrayList<Integer[]>();
    /**
     * Set only by cancel() and never reset, so a cancelled instance throws UserCancelException at
     * the first check of any later restore or clear.
     */
    boolean isCancelled = false;
    /**
     * Account name that scopes every PrivateContactData lookup; filled by initParams.
     */
    private String currentUser;
    
    public ContactRecycleBinTask(Context context)
    {
        this.context = context;
        this.isCancelled = false;
        this.netTask = new PhotoStreamDownloaderForRecycle();
        this.contactIconRecyclePosition = 0;
    }

    /**
     * Blocking form of the query; exceptions reach the caller, and the map is filled by
     * backgroundQueryRecyclableContacts.
     */
    public Map<String, Object> syncQueryRecyclableContacts(final int offset, final String keyWord) throws ResourceNotFoundException,
            BadHttpCodeException, IOException, JSONException, ServiceException, UserCancelException
            {
                Map<String, Object> map = new HashMap<String, Object>();
                initParams();
                backgroundQueryRecyclableContacts(offset, keyWord, map);
                return map;
            }
	
    public interface RecycleCallback{
        void onCallback(Map<String, Object> result);
    }
    
    /**
     * Runs the query on a LeRunnable thread and calls the callback once on that thread, even on
     * failure. Failures become a "result" code: 4 for authorization, 1 for cancel, 6 for an
     * unknown host, 699 for other I/O errors, and 2 for anything else. UnknownHostException is
     * caught before IOException because it is a subclass of it.
     */
    public void queryRecyclableContacts(final int offset, final String keyWord, final RecycleCallback callback)
    {
        new LeRunnable(() -> {
                    Map<String, Object> map = new HashMap<String, Object>();
                    try {
                        initParams();
                        backgroundQueryRecyclableContacts(offset, keyWord, map);
                    } catch (STAuthorizationException e) {
                        LogUtil.e(e);
                        map.put("result", 4);
                    } catch (UserCancelException e) {
                        LogUtil.e(e);
                        map.put("result", 1);
                    } catch (UnknownHostException e) {
                        LogUtil.e(e);
                        map.put("result", 6);
                    } catch (IOException e) {
                        LogUtil.e(e);
                        map.put("result", 699);
                    } catch (Exception e) {
                        LogUtil.e(e);
                        map.put("result", 2);
                    } catch (Error e) {
                        LogUtil.e(e);
                        map.put("result", 2);
                    }
                    callback.onCallback(map);
                }, "queryRecyclableContacts").start(2);
    }
    
    /**
     * Posts limit, offset, an optional keyword and an empty "ct" array to queryrecycle.action. A
     * "result" of 0 adds the total count and the parsed list to the map; any other value only logs
     * the raw response.
     */
    private void backgroundQueryRecyclableContacts(int offset, String keyWord,
            Map<String, Object> map) throws JSONException,
            STAuthorizationException, IOException, ServiceException,
            ResourceNotFoundException, BadHttpCodeException, UserCancelException
    {
        // get data from network
        JSONObject requestObj = new JSONObject();
        requestObj.put("limit", RECYCLEBIN_PAGE_SIZE);
        requestObj.put("offset", offset);
        // A blank or whitespace-only keyword, such as "  ", is left out, so the server gets an
        // unfiltered query.
        if(!TextUtils.isEmpty(keyWord)&&!keyWord.trim().equals("")){
            requestObj.put("keyword", keyWord);
        }
        requestObj.put("ct", queryDeletedContact());
        String response = BizHttpUtil.postForText(true,
                ContactUtil.getURIRoller("v4/queryrecycle.action"), requestObj.toString());

        JSONObject respJson = new JSONObject(response);

        // optInt gives 0 when "result" is missing, so a response without that field is treated as
        // success.
        map.put("result", respJson.optInt("result"));
        if (respJson.optInt("result") == 0)
        {
            map.put(RECYCLEBIN_TOTAL_COUNT, respJson.optInt("count"));
            map.put(RECYCLEBIN_DATA_LIST, convertRespJson2List(respJson));
        }
        else
        {
            LogUtil.i(response);
        }
    }
	/**
	 * Always an empty array here.
	 */
	private JSONArray queryDeletedContact() {
		return new JSONArray();
	}
	 /**
	  * Keys each entry by its sid, so when two entries share a sid only the last one stays.
	  */
	 private Map<Long, RecyclableContact> convertRespJson2Map(JSONObject respJson)
	    {
		 	Map<Long, RecyclableContact> returnMap = new HashMap<Long, RecyclableContact>();
	        JSONArray ctJsonArray = respJson.optJSONArray("ct");
	        if (ctJsonArray != null && ctJsonArray.length() > 0)
	        {
	            for (int i = 0; i < ctJsonArray.length(); i++)
	            {
	                JSONObject jsonObject = ctJsonArray.optJSONObject(i);
	                RecyclableContact vcard = new RecyclableContact(jsonObject);
	                returnMap.put(vcard.sid, vcard);
	            }
	        }
	        return returnMap;
	    }
    
    /**
     * convert data from json to List
     * @param respJson
     * @return
     */
    private List<RecyclableContact> convertRespJson2List(JSONObject respJson)
    {

        // Keeps the server's order and keeps duplicates; a missing or empty "ct" gives an empty
        // list.
        List<RecyclableContact> returnList = new ArrayList<RecyclableContact>();
        JSONArray ctJsonArray = respJson.optJSONArray("ct");
        if (ctJsonArray != null && ctJsonArray.length() > 0)
        {
            for (int i = 0; i < ctJsonArray.length(); i++)
            {
                JSONObject jsonObject = ctJsonArray.optJSONObject(i);
                RecyclableContact vcard = new RecyclableContact(jsonObject);
                returnList.add(vcard);
            }
        }
        return returnList;
    }

    /**
     * recycle(restore) or clear selected contacts
     */
    public Bundle syncRecycleContacts(Boolean isDelete, List<RecyclableContact> selectedContacts,
            ProgressListener listener){
        // Restores the contacts when isDelete is false or null and clears them only when it is
        // true. In every case the finally block reports 100, refreshes statistics, drops the
        // running flag and calls onFinish with the same bundle that is returned.
        Bundle bundle = new Bundle();
        try {
            if (listener != null)
            {
                listener.onProgress(RECYCLE_PREPARE_PROGRESS, 100L, new Bundle());
            }
            initParams();
            // Marks a contact change as in progress for the length of the work; the finally block
            // sets it back to false even when the work fails.
            SettingTools.saveBoolean("CONTACT_MODIFY_TASK_RUNNING", true);
			
            if (isDelete != null && isDelete)
            {
                backgroundOperaterContacts(selectedContacts, bundle, listener);
            }
            else
            {
                backgroundRecycleContacts(selectedContacts, bundle, listener);
            }
        } catch (Exception e) {
            LogUtil.e(e);
            // The result code comes from ResultCodeUtil, which derives it from the exception.
            bundle.putInt("result", ResultCodeUtil.parseResultCode(e));
            // A failed restore may already have committed earlier batches locally, so checksums
            // are rebuilt only on the restore path.
            if(isDelete==null || !isDelete){
                checkAndMergeContact();
            }
        } catch (Throwable e) {
            LogUtil.e(e);
            bundle.putInt("result", 2);
        } finally {
            if (listener != null) {
                listener.onProgress(100L, 100L, new Bundle());
            }
            reloadStatisticData(context);
            SettingTools.saveBoolean("CONTACT_MODIFY_TASK_RUNNING", false);
            if (listener != null) {
                listener.onFinish(bundle);
            }
        }
        return bundle;
    
    }
	
	/**
	 * Returns at once; the outcome reaches the caller only through the listener's onFinish.
	 */
	public void recycleContacts(final Boolean isDelete, final List<RecyclableContact> selectedContacts,
			final ProgressListener progressListener){
        new LeRunnable(new Runnable() {
            @Override
            public void run() {
                syncRecycleContacts(isDelete, selectedContacts, progressListener);
            }   
        }, "recycleContacts").start(2);
	}

    /** The older form: restores the contacts and tells the app's own listener. */
    public void recycleContacts(List<RecyclableContact> selectedContacts,
            final com.lenovo.leos.cloud.sync.common.task.ProgressListener listener) {
        // Adapts the app's Progressable listener: current and total are cast to int, and
        // sub-progress is passed on as transfer progress.
        recycleContacts(false, selectedContacts, new ProgressListener() {
            @Override
            public void onStart(Bundle bundle) {
                listener.onProgress(Progressable.STATUS_START, new int[] {0, 100}, bundle);
            }

            @Override
            public void onProgress(long current, long total, Bundle bundle) {
                listener.onProgress(Progressable.STATUS_ONGOING, new int[] {(int) current, (int) total}, bundle);
            }

            @Override
            public void onSubProgress(long current, long total, Bundle bundle) {
                listener.onTransferProgress(Progressable.STATUS_ONGOING, new int[] {(int) current, (int) total}, bundle);
            }

            @Override
            public void onFinish(Bundle bundle) {
                listener.onFinish(bundle);
            }
        });
    }

    /**
     * Builds checksums through ContactChangeVerifyChecksumBuilder with a null argument.
     */
    private void checkAndMergeContact() {
        ContactChangeVerifyChecksumBuilder contactChangeVerifyChecksumBuilder = new ContactChangeVerifyChecksumBuilder(null);
        contactChangeVerifyChecksumBuilder.buidChecksum();
    }
	
	/**
	 * clear selected contacts
	 * @param selectedContacts
	 * @param bundle
	 * @param listener
	 */
	private void backgroundOperaterContacts(List<RecyclableContact> selectedContacts, Bundle bundle,
							ProgressListener listener) throws JSONException, UserCancelException,
							IOException, BusinessException, ServiceException, ResourceNotFoundException, BadHttpCodeException
	{
		// Clearing touches only the server: it posts the selected sids to clearrecycle.action with
		// pid and device_id set to "-1". Any result other than 0 becomes 2. countOfAdd is the
		// number of sids sent, and the description list stays empty.
		if (isCancelled())
		{
			throw new UserCancelException();
		}
		List<String> revertDescription = new ArrayList<String>();
        JSONObject requestObj = new JSONObject();
        int resultCode = 0;
        
        JSONArray deletedList = getDeleteJSONArray(selectedContacts);
        requestObj.put("pid", "-1");
        requestObj.put("device_id", "-1");
        requestObj.put("ct", deletedList);
        String response = BizHttpUtil.postForText(true,
                ContactUtil.getURIRoller("v4/clearrecycle.action"), requestObj.toString());
        JSONObject respJson = new JSONObject(response);
        resultCode = respJson.optInt("result");
        resultCode = resultCode == 0 ? resultCode : 2;
        bundle.putInt("result", resultCode);
        bundle.putInt("countOfAdd", deletedList.length());
        bundle.putStringArrayList(RECYCLEBIN_REVERT_DESCRPTION, (ArrayList<String>) revertDescription);
	}

    /**
     * Keeps the selection order and keeps duplicates.
     */
    private JSONArray getDeleteJSONArray(List<RecyclableContact> selectedContacts) {
        JSONArray deletedList = new JSONArray();
        for (RecyclableContact recycableContact: selectedContacts) {
            deletedList.put(recycableContact.sid);
        }
        return deletedList;
    }

    /**
     * recycle(restore) selected contact
     * @param selectedContacts
     * @param bundle
     * @param listener
     * @throws JSONException
     * @throws UserCancelException
     * @throws ClientDbException
     * @throws IOException
     * @throws BusinessException
     * @throws ServiceException
     * @throws ResourceNotFoundException
     * @throws BadHttpCodeException
     */
	private void backgroundRecycleContacts(List<RecyclableContact> selectedContacts, Bundle bundle, ProgressListener listener) throws JSONException,
			UserCancelException, ClientDbException, IOException, BusinessException, ServiceException, ResourceNotFoundException, BadHttpCodeException
	{
		// The order is: local inserts, server version reset, photos, version snapshot, and only
		// then the revertrecycle post, so the server hears of the restore only after local work
		// finishes without throwing. Unlike a clear, the server's result code is passed on
		// unchanged.
		if (isCancelled())
		{
			throw new UserCancelException();
		}
		List<String> revertDescription = new ArrayList<String>();
        JSONObject requestObj = new JSONObject();
        int resultCode = 0;
        
        JSONArray addReturnList = new JSONArray();
        // The request holds the same array object, so the sids added to addReturnList later are
        // the ones sent.
        requestObj.put("ct", addReturnList);
        
        List<RecyclableContact> hasPicContacts = new ArrayList<RecyclableContact>();
        //batch recycle/restore contacts
        StringBuilder checkSumSb = recycleContacts(selectedContacts,
				listener, revertDescription, addReturnList, hasPicContacts);
        
        // reset the stored last server version
        ContactDButil.writeLastServerVersion(ApplicationUtil.getAppContext(), 0L);
        
        recycleContactPortrait(hasPicContacts, listener);
        generateSnapshotVersion(checkSumSb);
        //send contact info to server
        String response = BizHttpUtil.postForText(true,
                ContactUtil.getURIRoller("v4/revertrecycle.action"), requestObj.toString());
        JSONObject respJson = new JSONObject(response);
        resultCode = respJson.optInt("result");
        bundle.putInt("result", resultCode);
        bundle.putInt("countOfAdd", addReturnList.length());
        bundle.putStringArrayList(RECYCLEBIN_REVERT_DESCRPTION, (ArrayList<String>) revertDescription);
	}

  /**
   * For each contact it builds delete and create operations, records its sid and adds its share to
   * progress. Example with 4 contacts: after the 2nd, 2*50/4+5 = 30. It checks for cancellation
   * twice per contact. Batches already committed stay in the provider when a cancel throws. It
   * returns ",cid" entries for every contact mapped by commit.
   */
  private StringBuilder recycleContacts(
        List<RecyclableContact> selectedContacts, ProgressListener listener,
        List<String> revertDescription, JSONArray addReturnList,  List<RecyclableContact> hasPicContacts) throws UserCancelException {
    // An empty selection skips the loop, so the division below never runs with a zero count.
    int contactCount = selectedContacts.size();
    int progressCount = 0;
    StringBuilder checkSumSb = new StringBuilder();
    List<ContentProviderOperation> contactCache = new ArrayList<ContentProviderOperation>();
    for (RecyclableContact recyclebleContact : selectedContacts) {
      Contact ts = convert2Contact(recyclebleContact);
      restoreAddContact(contactDao, contactCache, ts, recyclebleContact.sid.toString());
      
      addReturnList.put(recyclebleContact.sid);
      progressCount++;
      int progress = (progressCount * RECYCLE_CONTACT_PROGRESS) / contactCount + RECYCLE_PREPARE_PROGRESS;
      if (listener != null) {
          listener.onProgress(progress, 100L, new Bundle());
      }
      if (isCancelled()) {
          throw new UserCancelException();
      }

      // Keeps at most the first three non-empty display names for the result summary.
      if (revertDescription.size() < 3 && !TextUtils.isEmpty(recyclebleContact.displayName)) {
        revertDescription.add(recyclebleContact.displayName);
      }
      

      // The size is checked only after a whole contact has been added, so a batch can go past 100
      // by one contact's operations and a contact's operations are never split.
      if (contactCache.size() > DB_COMMIT_SIZE) {
          commit(contactDao, currentUser, contactCache, checkSumSb);  
      }
      
      if(recyclebleContact.photoed){
    	  hasPicContacts.add(recyclebleContact);
      }
      if (isCancelled()) {
          throw new UserCancelException();
      }
    }
    // Commits whatever is left; commit does nothing when the cache is empty.
    commit(contactDao, currentUser, contactCache, checkSumSb);  
    if (isCancelled()) {
        throw new UserCancelException();
    }
    return checkSumSb;
  }

    /**
     * Sets sourceid to the server sid and maps starred to 1 or 0. Group fields are added only when
     * the contact has at least one other field.
     */
    private Contact convert2Contact(RecyclableContact crvc) {
        Contact ts = new Contact();
        ts.sourceid = crvc.sid.toString();
        ts.starred = crvc.starred ? 1 : 0;
        if (crvc.fields != null && crvc.fields.length() > 0)
        {
            for (int i = 0; i < crvc.fields.length(); i++)
            {
                JSONObject fieldObj = crvc.fields.optJSONObject(i);
                ts.fields.add(Field.newInstance(fieldObj));
            }
            buildContactGroupFields(ts, crvc.cg);
        }
        return ts;
	}

	/**
	 * Maps each server group sid to the local group id for currentUser; a group with no local id
	 * (0 or less) is skipped.
	 */
	private void buildContactGroupFields(Contact ts, JSONArray groups) {
        if (groups == null)
        {
            return;
        }
        int length = groups.length();
        for (int i = 0; i < length; i++)
        {
            Field field = Field.newInstance("GROUP");
            String sid = groups.optString(i);
            int cid = PrivateContactData.getGroupCid(sid, currentUser);
            if (cid > 0)
            {
                field.value = cid;
                ts.fields.add(field);
            }
        }
            
    }

    /**
     * If a local contact already has this sourceid, its delete operations go into the same batch
     * and its sid mapping is removed, so a restore replaces the contact instead of making a copy.
     */
    private void restoreAddContact(RawContactDao contactDao, List<ContentProviderOperation> syncCache, Contact remoteContact, String sid) {
        int cid = contactDao.queryContactCId(remoteContact.sourceid);
        if (cid > 0)
        { //已经存在
        	LogUtil.devDebug("deleteContact", "ContactRecycleBinTask restoreAddContact delete:"+cid);
            ContactUtil.buildDeleteContactOperations(contactDao, syncCache, cid);
            PrivateContactData.delContactSid(cid, currentUser);
        }

        // remember where this contact's operations start and its server sid
        Integer[] operationIndex2Sid = new Integer[]{syncCache.size(),Integer.parseInt(sid)};
        operationIndex2SidList.add(operationIndex2Sid);
        
        contactDao.buildCreateContactOpertions((ArrayList) syncCache, remoteContact);
    }
    
    /**
     * After a successful batch, each recorded pair maps a result URI to a cid. For example,
     * .../raw_contacts/57 gives path segment 1 = "57". The pair's sid is then saved on that raw
     * contact, its checksum is cached for currentUser, and ",57" is added to checkSumSb. A failure
     * on one contact is printed and skipped; a failure outside that stops the rest. A failed batch
     * (null results) drops its mappings, so those contacts get no sid update.
     */
    private void commit(RawContactDao contactDao, String currentUser,
            List<ContentProviderOperation> cache, StringBuilder checkSumSb) {
        ContentProviderResult[] results = digestDBBatchOperation(cache);
        if (results != null)
        {
            try{
            for(Integer keyValue[] : operationIndex2SidList){
                Integer operationNumber = keyValue[0];
                Integer sid = keyValue[1];
                if(operationNumber==null || sid==null){
                    continue;
                }
                String cidStr = results[operationNumber].uri.getPathSegments().get(1);
                Integer cid = Integer.valueOf(cidStr);
                RawContact contact = new RawContact(cid, String.valueOf(sid));
                contactDao.updateContactGSid(contact);
                
                //添加checksum缓存
                ContactChangeVerifyChecksumBuilder builder = new ContactChangeVerifyChecksumBuilder(null);
                try {
                    CheckSumVO vo = builder.buidChecksum(String.valueOf(cid)).allContactChecksumObjectMap.get(cid);
                    if (vo != null && PrivateContactData.getContactChecksumMap(currentUser) != null)
                    {
                        PrivateContactData.getContactChecksumMap(currentUser).put(cid, vo);
                    }
                    if(checkSumSb!=null){
                    	checkSumSb.append(",");
                    	checkSumSb.append(cid);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            }catch (Exception e) {
                e.printStackTrace();
            }finally{
                operationIndex2SidList.clear();
            }
        }
        operationIndex2SidList.clear();
    }
    
    /**
     * Applies the cache to the contacts authority and returns null when the list is empty or the
     * batch throws. The cache is emptied in both cases, so a failed batch is not retried.
     */
    protected ContentProviderResult[] digestDBBatchOperation(List<ContentProviderOperation> operations)
    {
        ContentProviderResult[] results = null;
        if ((operations != null) && (operations.size() > 0))
        {
            try
            {
                results = context.getContentResolver().applyBatch("com.android.contacts",
                        (ArrayList<ContentProviderOperation>) operations);
                operations.clear();
            }
            catch (Exception e)
            {
            	e.printStackTrace();
                operations.clear();
                // A failure halves the stored CONTACT_DB_COMMIT_SIZE and adds one: the default 150
                // becomes 76.
                int cur = SettingTools.readInt("CONTACT_DB_COMMIT_SIZE", 150);
                SettingTools.saveInt("CONTACT_DB_COMMIT_SIZE", cur / 2 + 1);
            }
        }
        return results;
    }

    /**
     * recycle photos of selected contacts
     * @param selectedContacts
     * @param listener
     * @throws UserCancelException
     * @throws IOException
     * @throws ClientDbException
     * @throws BusinessException
     */
	private void recycleContactPortrait(List<RecyclableContact> selectedContacts, ProgressListener listener)
			throws UserCancelException, IOException, ClientDbException, BusinessException
	{
		// Queues photo sids and downloads once more than 10 are queued, so full batches hold 11.
		// The remainder goes after the loop. Cancellation is checked after each sid is queued.
		if(selectedContacts==null||selectedContacts.size()==0){
			return;
		}
		String deviceId = LsfWrapper.getDeviceId(context);
		String pid = Utility.getPID(context);
		
		ContactPhotoRestoreRequest request = new ContactPhotoRestoreRequest(deviceId, pid);
		int contactCount = selectedContacts.size();
		// Reset here so photo progress starts from 55 in every restore.
		contactIconRecyclePosition = 0;
		for (RecyclableContact vcard : selectedContacts)
		{
			request.addPortrait(String.valueOf(vcard.sid));
			if (request.getPortraitSize() > 10)
			{
				batchDownloadPortrait(request, listener, contactCount);
			}
			if (isCancelled())
			{
				throw new UserCancelException();
			}
		}
		if (request.getPortraitSize() > 0)
		{
			batchDownloadPortrait(request, listener, contactCount);
		}
	}
    
	private void batchDownloadPortrait(ContactPhotoRestoreRequest request, ProgressListener listener, int contactCount)
			throws IOException, ClientDbException, BusinessException
	{
		streamPortraitRestore(request, listener, contactCount);
		// Emptied after each stream so the next batch holds only new sids.
		request.clearPortraits();
	}
    
	/**
	 * The visitor handles one photo at a time: it bumps the shared counter, queues the photo row
	 * and reports progress. Example: 20 photo contacts and the 10th photo give 10*45/20+50+5 = 77.
	 * A ClientDbException loses only that photo. Operations still queued after execute() returns
	 * are committed here.
	 */
	private void streamPortraitRestore(ContactPhotoRestoreRequest request, final ProgressListener progressListener, final int contactCount)
			throws IOException, ClientDbException, BusinessException
	{
		final List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		netTask.setRequestBody(request);
		netTask.setVisitor(new PhotoStreamExecutor.PhotoVisitor() {
            @Override
            public void onVisit(String lsid, byte[] photo)
            {
                try
                {
                    contactIconRecyclePosition++;
                    saveSinglePhoto(ops, lsid, photo);
                    int progress = contactIconRecyclePosition * RECYCLE_PHOTO_PROGRESS/ contactCount + RECYCLE_CONTACT_PROGRESS + RECYCLE_PREPARE_PROGRESS;
                    if (progressListener != null) {
                        progressListener.onProgress(progress, 100L, new Bundle());
                    }
                }
                catch (ClientDbException e)
                {
                    e.printStackTrace();
                }
            }
        });
		netTask.execute();
		if (ops.size() > 0)
		{
			ContactDButil.commitOperations(context, ops);
			ops.clear();
		}
	}

	private void saveSinglePhoto(List<ContentProviderOperation> ops, String lsid, byte[] photo) throws ClientDbException
	{
		// Looks up the local id in PrivateContactData first and falls back to a provider query by
		// sourceid. A photo with no local contact is dropped.
		Integer cid = PrivateContactData.getContactCid(lsid, currentUser);
		if (cid == 0)
		{
			int queryCid = contactDao.queryContactCId(lsid);
			if (queryCid != 0) {
			  cid = Integer.valueOf(queryCid);
			} 
		}
		if (cid != null && cid != 0)
		{
			buildSinglePhotoOperation(ops, photo, null, cid);
		}
		// Commits once more than 50 photo operations are queued, which keeps batches of large
		// photo blobs small.
		if (ops.size() > DB_COMMIT_SIZE/2)
		{
			ContactDButil.commitOperations(context, ops);
			ops.clear();
		}
	}

	/**
	 * save contact photo
	 * @param ops
	 * @param photo
	 * @param viodDataId 旧有数据dataId
	 * @param cid contactCid
	 */
	private void buildSinglePhotoOperation(List<ContentProviderOperation> ops, byte[] photo, Integer viodDataId, Integer cid)
	{
		// With no old data id it only inserts the photo row; with one, it first deletes that row.
		// The only caller in this class passes null.
		Data portrait = new Data();
		portrait.mimetype = "vnd.android.cursor.item/photo";
		portrait.rawContactId = cid;
		portrait.data15 = photo;
		if (viodDataId == null)
		{//不存在旧有数据，直接插入
			contactDao.newCreateDataOperation(ops, portrait,cid);
		}
		else
		{
			ops.add(contactDao.newDeleteFieldDataOpertion(viodDataId));
			contactDao.newCreateDataOperation(ops, portrait,cid);
		}
	}
	
	private void generateSnapshotVersion(StringBuilder checkSumSb) {
	  doSnapshotRawContact(checkSumSb);
  }
	
	/**
	 * Removes the leading comma, for example ",57,58" becomes "57,58", and queries "_id in
	 * (57,58)" to store the version of each raw contact that has a sourceid. persist runs even
	 * when nothing was restored.
	 */
	private void doSnapshotRawContact(StringBuilder modifiedList){
		if(modifiedList.length()>1){//replace the first char ','
			modifiedList.deleteCharAt(0);
    		RawContactDao.RawContactVisitor contactVisitor = new RawContactDao.RawContactVisitor() {
    			
    			public boolean onVisit(RawContact contact, int index, int total) {
    				if (!TextUtils.isEmpty(contact.sourceid)) {
    					PrivateContactData.setRawContactVersion(contact.cid, contact.version, currentUser);
    				}
    				return true;
    			}
    		};
    
    		String selection = "_id in (" + modifiedList.toString() + ")";
    		contactDao.traverseRawContacts(contactVisitor, selection, null);
    		  
      }
			PrivateContactData.persist(ApplicationUtil.getAppContext());
	}
	
	/**
	 * Creates both only when either one is missing; once both are set, they are not refreshed for
	 * a later change of account.
	 */
	private RawContactDao initParams(){
	    if (contactDao == null || currentUser == null) {
	        currentUser = LsfWrapper.getUserName(context); 
	        contactDao = BizFactory.newRawContactDao();
	    }
        return contactDao;
	}
	
	/**
	 * Runs in the finally block of every restore and clear. It stores the server version only if
	 * it is greater than 0, then updates the fast-check flag and reloads the contact counts used
	 * for statistics.
	 */
	private void reloadStatisticData(Context context){
	    Long lastServerVersion = ContactUtil.getServerVersion();
        if (lastServerVersion > 0) {
            SettingTools.saveLong("CONTACT_BUBBLE_LAST_SERVER_VERSION", lastServerVersion);
            ContactDButil.writeLastServerVersion(context, lastServerVersion);
        }
        updateFastCheckSign(context);
        StatisticsInfoDataSource ssource = StatisticsInfoDataSource.getInstance(context);
        ssource.doLoadContactBubbleNumber();
        ssource.reloadContactData();
	}
    
    /**
     * Allows the local fast check only when the cloud and local contact counts are equal. Any
     * exception leaves the stored flag as it was.
     */
    private void updateFastCheckSign(Context ctx)
    {
        try{
            int cloudCount = ContactUtil.doQueryCloudContactNumber();
            int localCount = contactDao.queryLocalContactNumber();
            if(cloudCount != localCount)
                SettingTools.saveBoolean("CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED", false);
            else
                SettingTools.saveBoolean("CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED", true);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Running loops see the flag at their next check; the photo downloader is cancelled at once.
     */
    @Override
    public void cancel()
    {
        this.isCancelled = true;
        if (netTask != null)
        {
            this.netTask.cancel();
        }
    }

    /**
     * These Task methods hold no state or behaviour: getResult gives 0, getParams and getTaskId
     * give null, and setters do nothing.
     */
    @Override
    public void forceContinue()
    {
        
    }

    @Override
    public Bundle getParams()
    {
        return null;
    }

    @Override
    public int getResult()
    {
        return 0;
    }

    @Override
    public TaskID getTaskId()
    {
        return null;
    }

    @Override
    public long getTimeCost()
    {
        return 0;
    }

    @Override
    public boolean isCancelled()
    {
        return isCancelled;
    }

    @Override
    public void setProblemResolver(ProblemResolver resolver)
    {
        
    }

    @Override
    public void setProgressListener(ProgressListener listener)
    {
        
    }

    @Override
    public void setResult(int result)
    {
        
    }

    /**
     * Does nothing; work starts only through the query and recycle methods above.
     */
    @Override
    public void start()
    {
        
    }
}
