/*
 * Runs one contact sync job and, before the server compare, deduplicates the local contacts.
 * start() first checks that the server can be reached and asks the subclass for a backup type. It
 * then runs the group sub-task, the contact step, the optional photo sub-task and finally saves
 * the status on a background thread. The shared field result carries each stage's status, and
 * every later stage runs only while it is still 0. For the compare, local data rows are grouped
 * per raw contact and given checksums. Exact duplicates and contacts that share core-field
 * checksums are deleted or merged locally, and only the surviving checksums are sent.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskResult;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ChecksumRequest;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.CommonSyncResponse;
import com.lenovo.leos.cloud.sync.contact.task.vo.ContactTaskResult;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Subclasses supply the direction-specific hooks declared abstract below. The ProgressListener
 * callbacks record the photo count and relay progress from sub-tasks.
 */
public abstract class ContactTaskAdapter extends BaseTaskAdapter implements ProgressListener {
    private static final String TAG = "ContactTaskAdapter";

    public static final String KEY_RESULT_GROUP_ADD = "countOfGroupAdd";
    public static final String KEY_RESULT_GROUP_UPDATE = "countOfGroupUpdate";
    public static final String KEY_RESULT_GROUP_DELETE = "countOfGroupDelete";
    
    protected static final int REQ_CONTACT_PAGE_SIZE = 1100;
    /**
     * Value written to virtualTaskProgressNumber once all four virtual progress messages have been
     * shown.
     */
    protected static final int VIRTUAL_TASK_MAX_PROGRESS = 5;
    
    
    protected TaskAdapter groupTask;
    int photoBackuped;
    protected TaskAdapter photoTask;
    /**
     * Chunk size for batchCommit; defaults to 150 and can be overridden by the
     * CONTACT_DB_COMMIT_SIZE setting. It must be positive, because batchCommit divides and takes
     * the remainder by it.
     */
    protected int DB_COMMIT_SIZE = 150;
    /**
     * Server id to local id for each checksum entry that has a non-empty sid, filled while
     * building the checksum request.
     */
    protected Map<String, Integer> sid2cidMap = new HashMap<String, Integer>();

    /**
     * Set by deleteRepeatContactsV3 to exact-duplicate groups plus fuzzy-merge groups; the cloud
     * count comes from the checksum response.
     */
    protected int localMergeGroupCount = 0;
    protected int cloudMergeGroupCount = 0;

    /**
     * 本机通过模糊匹配的合并的数量
     */
    private int localMergeCountByLike = 0;
    
    /**
     * 通过模糊匹配，云端合并的数据
     */
    private int cloudMergeCountByLike = 0;
    
    protected boolean hasContact = false;
    protected boolean isVitualRunning = false;
    
    /**
     * Last status reported through onProgress; 2009 means a sub-task asked for the virtual
     * progress sequence.
     */
    protected int groupProgressStatus = 1;
    
    protected int virtualTaskProgressNumber = 0;
    
    /**
     * Written by the caller and read by the executor thread in virtualNetWork, hence volatile.
     */
    private volatile boolean doingNetWork = true;
    
    /**
     * Local ids of raw contacts deleted as exact duplicates or consumed as merge sources during
     * the compare preparation.
     */
    protected List<Integer> checksumMergedCids = new ArrayList<Integer>();
    
    /**
     * Distinct combined checksum codes that had at least one exact duplicate; its size is the
     * exact-merge group count.
     */
    private List<String> checksumMergeGroupListV3=new ArrayList<String>();
    /**
     * Distinct core-field checksum codes under which a fuzzy merge happened.
     */
    private List<String> checksumLikedMergeGroupListV3=new ArrayList<String>();
    /**
     * Core-field checksum code mapped to the id of the first kept contact with that core checksum,
     * the target of later fuzzy merges.
     */
    private Map<String,Integer> coreFieldChecksumMapV3=new HashMap<String,Integer>();
    /**
     * Id mapped to checksum object for every contact that will be sent. The reverse map is kept in
     * step by setAllChecksumVOMap, and its lookups rely on CheckSumVO's equals and hashCode.
     */
    protected Map<Integer,CheckSumVO> allChecksumVOMapV3=new HashMap<Integer,CheckSumVO>();
    protected Map<CheckSumVO,Integer> revertAllChecksumVOMapV3=new HashMap<CheckSumVO,Integer>();
    /**
     * Logical delete operations for exact duplicates, held back and committed together in
     * deleteRepeatContactsV3.
     */
    private ArrayList<ContentProviderOperation> deleteContactQueueV3=new ArrayList<ContentProviderOperation>();
    
    /**
     * initExtraTask runs inside this constructor, so in a subclass it executes before that
     * subclass's own field initializers.
     */
    public ContactTaskAdapter(Context context) {
        super(context);
        initExtraTask(context);
        DB_COMMIT_SIZE = SettingTools.readInt(context, "CONTACT_DB_COMMIT_SIZE", DB_COMMIT_SIZE);
    }

    /**
     * Result codes set here: 4 authorization failure, 1 user cancel, 6 unknown host, -3 other I/O
     * error, 2 unexpected error with network present, 3 unexpected error without network. A backup
     * type of 0 skips every stage, but the finally block still runs.
     */
    @Override
    public synchronized int start() {
        
        long start = System.currentTimeMillis();
        
        try {
            setProgressStatus(1);
            // An unreachable server is reported as IOException so it takes the I/O branch: -3, or
            // 1 if already cancelled.
            if (!Utility.isServerReachable(context, netCancelLister)) {
                throw new IOException();
            }
            
            long netCheckTime = System.currentTimeMillis();
            Log.d("#######", "netCheckTime:" + (netCheckTime - start) / 1000f);
            backupType = queryBackupType();
            
            long backTypeTime = System.currentTimeMillis();
            Log.d("#######", "backTypeTime:" + (backTypeTime - netCheckTime) / 1000f);
            
            if (backupType != 0) {
                if (backupType == 1) {
                    // Type 1 shows simulated progress up front; startContactTask then skips the
                    // checksum compare entirely.
                    startNoChecksumVirtualTask();
                }
                long virtualTime = System.currentTimeMillis();
                startGroupTask();
                long groupBackTime = System.currentTimeMillis();
                Log.d("#######", "groupBackTime:" + (groupBackTime - virtualTime) / 1000f);
                // groupTask.start() overwrites result when a group task exists; otherwise result
                // keeps its earlier value.
                if (result == 0) {
                    startContactTask();
                }
                
                long contactBackTime = System.currentTimeMillis();
                Log.d("#######", "contactBackTime:" + (contactBackTime - groupBackTime) / 1000f);
                // The photo stage also needs the AUTO_CONTACT_PHOTO setting, which counts as on
                // when unset.
                if (result == 0 && SettingTools.readBoolean(context, "AUTO_CONTACT_PHOTO", true)) {
                    startPhotoTask();
                }
                
                long photoBackTime = System.currentTimeMillis();
                Log.d("#######", "photoBackTime:" + (photoBackTime - contactBackTime) / 1000f);
                if (result == 0) {
                    saveTaskResult();
                }
            }
        } catch (STAuthorizationException ste) {
            ste.printStackTrace();
            result = 4;
        } catch (UserCancelException e) {
            getUserActionCancel();
            result = 1;
        } catch (UnknownHostException e) {
            result = 6;
        } catch (IOException e) {
            // A cancel that surfaces as an I/O failure is reported as a cancel rather than a
            // network error.
            result = isCancelled() ? 1 : -3;
        } catch (Exception e) {
            e.printStackTrace();
            ReaperUtil.traceThrowableLog(e);
            if (isCancelled()) {
                result = 1;
            } else {
                // Error feedback is sent only for failures that are not cancellations.
                result = Utility.isNetworkConnected(context) ? 2 : 3;
                Utility.errorFeedBack(context, e, getTaskTypeString());
            }
        } finally {
            // Runs on every exit path, so the finish hook, tracking and finish notification happen
            // even after errors or when no stage ran.
            getUserActionFinish();
            long end=System.currentTimeMillis();
            trackAction(end - start);
            Log.d("#######", "totalBackTime:" + (end - start) / 1000f);           
            notifyFinish();
        }

        return result;
    } 
 
    
        
    /**
     * Reports user, changed-contact total, photo count, real traffic and duration. The duration
     * goes through a string parse, so a value outside int range, such as 3000000000 ms, fails the
     * parse and is sent as 0.
     */
    void trackAction(long timeCost) {
        ReaperUtil.setParam(1, "userName", currentUser);
        ReaperUtil.setParam(2, "contactNum", String.valueOf(opAddCount + opDeleteCount + opUpdateCount));
        ReaperUtil.setParam(3, "photoNum", String.valueOf(photoBackuped));
        ReaperUtil.setParam(4, "realFlow", String.valueOf(realFlow));
        int timeCostInt=0;
        try	
        {
        	timeCostInt=Integer.parseInt(timeCost+"");
        }
        catch (Exception e) {
		}        
        ReaperUtil.trackEvent("PCMContact", getTrackActionName(), String.valueOf(result),
        		                         timeCostInt);
     }
    
    /**
     * Unless the type is 1, compares checksums first. Response result 2 becomes -3, any other
     * non-zero becomes -2, and the subclass step is then skipped. With type 1 the subclass
     * receives a null checksum response.
     */
    private void startContactTask() throws Exception {
        
        long bct = System.currentTimeMillis();
        
        ChecksumResponse checksumResponse = null;
        if (backupType != 1) {
            checksumResponse = doContactCompare();
            if (checksumResponse.getResult() != 0) {
                errorMsg = checksumResponse.getError();
                if (checksumResponse.getResult() == 2) {
                    result = -3;
                } else {
                    result = -2;
                }
                return;
            }
            cloudMergeGroupCount = checksumResponse.getCloudMergeCount();
        }
        
        long ct = System.currentTimeMillis();
        
        Log.d("#######", "checksum compare time:" + (ct - bct) / 1000f);
        
        CommonSyncResponse syncResponse = onStartContactTask(checksumResponse);
        // A null sync response leaves result unchanged and skips onPostContactTask.
        if (syncResponse != null) {
            if (syncResponse.getResult() != 0) {
                errorMsg = syncResponse.getError();
                if (syncResponse.getResult() == 2) {
                    result = -3;
                } else {
                    result = -2;
                }
            } else {
                onPostContactTask(syncResponse);
            }
            Log.d(TAG, "action time:" + (System.currentTimeMillis() - ct) / 1000);
        }
    }

    protected abstract CommonSyncResponse onStartContactTask(ChecksumResponse checksumResponse) throws Exception;

    
    /**
     * onStartGroupTask may create groupTask; its result replaces this task's result and its
     * traffic is added to the totals.
     */
    private void startGroupTask() {
        onStartGroupTask();
        if (groupTask != null) {
            
            result = groupTask.start();

            flow += groupTask.flow;
            realFlow += groupTask.realFlow;
        }
    }

    /**
     * The photo task's result replaces result, so a photo failure also prevents saveTaskResult.
     */
    private void startPhotoTask() {
        onStartPhotoTask();
        if (photoTask != null) {
            

            result = photoTask.start();

            flow += photoTask.flow;
            realFlow += photoTask.realFlow;
        }
    }
    
    /**
     * Cancellation is forwarded to both sub-tasks, if they exist.
     */
    @Override
    public void cancel() {
        super.cancel();
        if (groupTask != null) {
            groupTask.cancel();
        }
        if (photoTask != null) {
            photoTask.cancel();
        }
    }
    
    @Override
    protected void addOtherFinishParam(Bundle params) {
        
        params.putInt("countOfAdd", opAddCount);
        params.putInt("countOfUpdate", opUpdateCount);
        params.putInt("countOfDel", opDeleteCount);
        params.putInt("countOfLocalMerge", localMergeGroupCount);
        params.putInt("countOfCloudMerge", cloudMergeGroupCount);
        
        // Group counts are included only when the group sub-task itself ended with 0.
        if (groupTask != null) {
            TaskResult group = groupTask.getDetailResult();
            if (group.result == 0) {
                params.putInt(KEY_RESULT_GROUP_ADD, group.opAdd);
                params.putInt(KEY_RESULT_GROUP_UPDATE, group.opUpdate);
                params.putInt(KEY_RESULT_GROUP_DELETE, group.opDelete);
            }
        }
    }

    /**
     * Builds a fresh snapshot of the current counters plus the sub-tasks' own detail results.
     */
    @Override
    public ContactTaskResult getDetailResult() {
        ContactTaskResult ctr = new ContactTaskResult();
        ctr.result = result;
        ctr.opAdd = opAddCount;
        ctr.opUpdate = opUpdateCount;
        ctr.opDelete = opDeleteCount;
        ctr.cloudMergeCount = cloudMergeGroupCount;
        ctr.localMergeCount = localMergeGroupCount;
        if (groupTask != null) {
            ctr.groupReuslt = groupTask.getDetailResult();
        }
        if (photoTask != null) {
            ctr.photoReuslt = photoTask.getDetailResult();
        }
        return ctr;
    }
    
    private void saveTaskResult() {
        // 10000 is the completion stage; setProgressStatus fills the sub-progress for it.
        setProgressStatus(10000);
        asyncSaveStatus();
    }

    /**
     * The background-task counter is raised before the thread starts and lowered after the save
     * steps finish, so pending work is visible in between. The steps run in order: last sync user,
     * version snapshot, onSuccess hook, statistics reload, then checksum storage.
     */
    private void asyncSaveStatus() {
        ApplicationUtil.increaseBackgroundTask();
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                long start=System.currentTimeMillis();
                SettingTools.saveString(ContactTaskAdapter.this.context, "CONTACT_LAST_SYNC_USER", currentUser);
                doSnapshotRawContact();
                onSuccess(); 
                StatisticsInfoDataSource.getInstance(context).reloadContactDataClearPrepareOperate();
                saveContactChecksumValue();
                long end=System.currentTimeMillis();
                Log.d(TAG, "save cost:" + (end-start));
                
                ApplicationUtil.decreaseBackgroundTask(context);
            }
        }).start();
    }
    
    /**
     * Clears the stored versions, then records the current version of each raw contact that has a
     * source id. Ids stored for the user that no longer match such a contact lose their sid
     * mapping. For example, stored ids {1,2,3} with sourced contacts 1 and 3 remove the entry for
     * 2. The result is then persisted.
     */
    private void doSnapshotRawContact() {
        PrivateContactData.clearRawContactVersion(currentUser);
        Map<Integer, String> contactMap = PrivateContactData.getClonedContactData(currentUser).keyMap();
        final Set<Integer> tempCIds = new HashSet<Integer>(contactMap.keySet());
        // 保存成功后，快照也做完。所以，这里是做快照
        contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
            
            @Override
            public boolean onVisit(RawContact contact, int cur, int total) {
                if (!TextUtils.isEmpty(contact.sourceid)) {
                    PrivateContactData.setRawContactVersion(contact._id, contact.version, currentUser);
                    tempCIds.remove(contact._id);
                }
                return true;
            }
        }, null, null);
        for (Integer cid : tempCIds) {
            PrivateContactData.delContactSid(cid, currentUser);
        }
        PrivateContactData.persist(context);
    }
    /**
     * Recomputes checksums over the local contacts and stores the map for the current user,
     * replacing what the compare step used.
     */
    protected void saveContactChecksumValue(){
    	ContactChecksumBuilder.ChecksumResult  result=new ContactChecksumBuilder(null).buidChecksum(false);
    	Map<Integer,CheckSumVO> checksumMap=result.allContactChecksumObjectMap;
    	PrivateContactData.setContactChecksumMap(context, currentUser, checksumMap);
    	PrivateContactData.persist(context);
    }

    protected abstract void onSuccess();
    
    @Override
	public void onFinish(Bundle bundle) {
        String module = bundle.getString("module");
        // Only the photo module's finish bundle carries the backed-up photo count.
        if ("photo".equals(module)) {
            photoBackuped = bundle.getInt("photoBackuped");
        }
	}

	@Override
	public void onProgress(int status, int progressFactor[], Bundle bundle) {
	    groupProgressStatus = status;
        if(groupProgressStatus==2009)
        {
	       int cost = bundle.getInt("virtual_task_cost");
	       // Status 2009 triggers the blocking virtual progress sequence on the calling thread.
	       startVirtualTask(2, cost);
        }
        else
        {
            // Fraction is (factor0 - factor1) / (factor2 - factor1); for example [50, 0, 200]
            // gives 0.25.
            notifySubProgress(1.0f * (progressFactor[0] - progressFactor[1]) / (progressFactor[2] - progressFactor[1]));
	    }
	}

	@Override
	public void onTransferProgress(int status, int progressFactor[], Bundle bundle) {
	}
	
	 /**
	  * Fills the sub-progress bar for the stage being left before switching to the new stage
	  * number.
	  */
	 protected void setProgressStatus(int progressStatus) {
	      
         notifySubProgress(1.0f);
	    	
         this.progressStatus = progressStatus;
         
         if (progressStatus == 10000) {
             
             notifySubProgress(1.0f);
         }
         
     }
	 
	protected abstract String getActionDescription();
	
	protected abstract void startNoChecksumVirtualTask();
	
    protected abstract void onStartGroupTask();
    
    protected abstract void onStartPhotoTask();
    
    protected abstract void onPostContactTask(CommonSyncResponse syncResponse) throws Exception;
 
    protected abstract int queryBackupType();
    
    protected abstract void getUserActionFinish();
    
    protected abstract void getUserActionCancel();

    protected abstract int getCompareNetActionValue();

    protected abstract int getCompareDiffDBActionValue();

    protected abstract String getTaskTypeString();
    
    protected abstract void initExtraTask(Context context);

    protected abstract void notifySubProgress(float f);
    
    //虚拟进度条同步的虚拟部分的描述
    protected String getGroupSyncTicket(){
    	return "";
    }
    
    //统计事件的action名称
    protected String getTrackActionName(){
    	return "";
    }
    
    /**
     * Shows four timed status messages about one second apart, blocking the caller for about three
     * seconds. isVitualRunning is set and never cleared here, so the sequence runs at most once
     * per instance. A cancel returns early, and then virtualTaskProgressNumber is not set.
     */
    protected void startVirtualTask(int type, int cost) {

        if (!isVitualRunning)
        {
            long virtualStart=System.currentTimeMillis();
        	
            isVitualRunning = true;
        	notifyProgress(progressFactor[0] + 1,
        			context.getString(R.string.progress_contact_restore_encrpty));
          Utility.sleepForSeconds(1);
          if (cancelled) return;
          notifyProgress(progressFactor[0] + 1,
        			  context.getString(R.string.progress_contact_restore_gzip));
          Utility.sleepForSeconds(1);
         if (cancelled) return;
          notifyProgress(progressFactor[0] + 1,
                                         getGroupSyncTicket());
          Utility.sleepForSeconds(1);
          if (cancelled) return;
          notifyProgress(progressFactor[0] + 1,
    			         getActionDescription());            
          virtualTaskProgressNumber = VIRTUAL_TASK_MAX_PROGRESS;
          Log.d("#######", "virtualTime:" + (System.currentTimeMillis() - virtualStart) / 1000f);
        }
    }
    
    /**
     * Fake network progress on a single-thread executor; shutdown after submitting lets that
     * thread end once the loop exits.
     */
    protected void startVirtualNetWorkTask() {
        doingNetWork = true;
        ExecutorService exec = Executors.newFixedThreadPool(1);
        exec.execute(virtualNetWork);
        exec.shutdown();
    }
    
    /**
     * The loop sees the cleared flag at its next check, up to one second later because of the
     * sleep.
     */
    protected void stopVirtualNetWorkTask() {
        doingNetWork = false;
    }
    
    Runnable virtualNetWork = new Runnable() {
        
        float step = 0.05f;
        
        @Override
        public void run() {
            float curProgress = 0f;
            // Advances 0.05 per second until stopped, cancelled or past 1.0, so it runs for
            // roughly twenty seconds at most.
            while (doingNetWork && !cancelled) {
                curProgress += step;
                if (curProgress > 1f) break;
                notifySubProgress(curProgress);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Building the request also deletes and merges local duplicates, so the database changes
     * before anything is sent. The body goes over SSL to the checksum endpoint, and the reply is
     * read as gzip text.
     */
    protected ChecksumResponse doContactCompare() throws Exception {
        String requestUrl = "v4/checksum.action?gzip=true";
        HttpURIMaker uriMaker = Utility.getContactURIMaker(context, requestUrl);
        uriMaker.setSSL(true);
        setProgressStatus(getCompareDiffDBActionValue());
        long start=System.currentTimeMillis();
        ChecksumRequest requestBody = buildContactChecksumRequest_V3(context); 
        long end=System.currentTimeMillis();
        Log.d(TAG, "checksum cost:" + (end - start) / 1000.0);
        
        if (isCancelled()) throw new UserCancelException();
        
        setProgressStatus(getCompareNetActionValue());        
        InputStream is = postRequest(uriMaker, requestBody);
        
        notifySubProgress(0.8f);
        
        ChecksumResponse response = new ChecksumResponse(readTextFromGzipStream(is));
        return response;
    }
    
   
    
    private RawContact buildBasicRawContact(Field f)
    {
    	RawContact rawContact=new RawContact();
    	rawContact._id = f.cid;
        rawContact.starred = f.stared;
        rawContact.sourceid = f.sid;
	    return rawContact;
    }
    
    
    /**
     * Commits the list in chunks of DB_COMMIT_SIZE. For example, 320 operations with size 150 give
     * batches of 150, 150 and 20. An empty list commits nothing, and a list no larger than the
     * size goes as a single batch.
     */
    protected void batchCommit(ArrayList<ContentProviderOperation> ops){
    	int opsLength=ops.size();
    	if(opsLength>0)
    	{
    	   if(opsLength>DB_COMMIT_SIZE)
    	   {
    		   int mod=opsLength%DB_COMMIT_SIZE;
    		   int times=opsLength/DB_COMMIT_SIZE;
    		   for(int t=0;t<times;t++)
    		   {
    			   ArrayList<ContentProviderOperation> subList=
    					   new ArrayList<ContentProviderOperation>(ops.subList(t*DB_COMMIT_SIZE,(t+1)*DB_COMMIT_SIZE));
    			   digestDBBatchOperation(subList);
    		   }
    		   if(mod>0)
    		   {
    			   ArrayList<ContentProviderOperation> subList=
    					   new ArrayList<ContentProviderOperation>(ops.subList(times*DB_COMMIT_SIZE,opsLength));
    			   digestDBBatchOperation(subList);
    		   }    		   
    	   }  	  
    	   else
    	   {
    		   digestDBBatchOperation(ops); 
    	   }
    	}	
    }
    
	/**
	 * Order matters: preparation fills the maps and the delete queue, the deletes are committed,
	 * and only then is the request built from the entries that remain.
	 */
	private ChecksumRequest buildContactChecksumRequest_V3(Context context)
			throws UserCancelException {
		prepareChecksumRequest();
		// 删除重复联系人
		deleteRepeatContactsV3();
		// 构建发送信息
		return buildCheckSumRequest(context, this.allChecksumVOMapV3);
	}
    
	
	/**
	 * 准备checksum，删除本地相同以及模糊匹配的联系人，保留有照片的联系人
	 * @throws UserCancelException 
	 */
	protected void prepareChecksumRequest() throws UserCancelException {
		final List<Field> fields = new ArrayList<Field>();
		final List<Field> photos = new ArrayList<Field>();

		contactDao.traverseAllContactData(new RawContactDao.DataVisitor() {
			@Override
			public boolean onVisit(Data data, int cur, int total) {
				Field field = Field.newInstance(data);
				// Rows that Field cannot represent are skipped and do not advance the progress
				// bar.
				if (field==null) {
					Log.d("TaskContactAdapter", "Unknown client field:" + data);
					return true;
				}else {
					Field last = fields.size() == 0 ? null : fields
							.get(fields.size() - 1);
					if (last == null || field.cid == last.cid) {
						if ("IMAGE".equals(field.mimetype)) {
							photos.add(field);
						}
						fields.add(field);
					} else {
						buildOneContactChecksumRequest(fields, photos);
						fields.clear();
						fields.add(field);
						photos.clear();
						if ("IMAGE".equals(field.mimetype)) {
							photos.add(field);
						}
					}

					notifySubProgress((float) (cur + 1)
							/ (total * 1.0f));
				}
				// Returning false stops the traversal so a cancel is noticed promptly; the
				// exception is raised after it returns.
				return isCancelled() ? false : true;
			}
		}, "raw_contact_id");
		if(isCancelled())
		{
			throw new UserCancelException();
		}
		// Flushes the last contact, which no following id change would trigger.
		if (fields.size() > 0) {
			buildOneContactChecksumRequest(fields, photos);
		}
	}
	
	/** 
	 * 删除本地重复的联系人，删除动作在deleteContactQueueV3中
	 */
	protected void deleteRepeatContactsV3(){
        batchCommit(deleteContactQueueV3);
        localMergeGroupCount = checksumMergeGroupListV3.size();
        localMergeCountByLike = checksumLikedMergeGroupListV3.size();
        Log.d(TAG, "Find and delete contact, same:" + localMergeGroupCount + ",like:" + localMergeCountByLike);
        localMergeGroupCount+=localMergeCountByLike;
	}    
    
    /**
     * 通过字段构造联系人的checksum对象，并且存储到全局变量中
     * @param fields
     * @param photos 联系人中的照片字段
     */
    private void buildOneContactChecksumRequest(List<Field> fields,List<Field> photos){
    	   Field f=fields.get(0);   	
		   RawContact rawContact=buildBasicRawContact(f);
		   List<Field> protoFiles =new ArrayList<Field>(fields);
		   String[] checksum=computeChecksum(rawContact,fields);
		   String checkSumCode=unionCheckSumCode(checksum);
		   CheckSumVO protoChecksumVo=buildCheckSumVO(rawContact, checksum, photos);	   
		   //完全相同的联系人
		   if(allChecksumVOMapV3.containsValue(protoChecksumVo))
		   {  
			   //合并联系人群
			   if(!checksumMergeGroupListV3.contains(checkSumCode))
			   {
				   checksumMergeGroupListV3.add(checkSumCode);
			   }			   
			   //删除没有照片的联系人
			   if(protoChecksumVo.photos>0)
			   {
				   Integer cid=revertAllChecksumVOMapV3.get(protoChecksumVo);
				   if(cid!=null)
				   {
					   if(allChecksumVOMapV3.get(cid)!=null&&allChecksumVOMapV3.get(cid).photos<=0)
					   {				       
					       deleteContactQueueV3.add(contactDao.newLogicalDeleteOpertion(cid));
					       checksumMergedCids.add(cid);
					       allChecksumVOMapV3.remove(cid);
					       setAllChecksumVOMap(protoChecksumVo);
					       for (Map.Entry<String, Integer> entry : coreFieldChecksumMapV3.entrySet()) {
					           if (cid.equals(entry.getValue())) {
					               entry.setValue(protoChecksumVo.cid);
					           }
					       }
					       return;
					   }
				   }					   				   
			   }
			   // Reached when the newcomer has no photo, or the stored contact also has one: the
			   // later contact is the one deleted.
			   deleteContactQueueV3.add(contactDao.newLogicalDeleteOpertion(rawContact._id));
		       checksumMergedCids.add(rawContact._id);
		   }	   
		   else
			 //模糊匹配联系人 和 正常联系人 
			  addOrMergeContact(protoFiles, protoChecksumVo, checkSumCode);								
    }   

    /**
     * 通过核心字段进行模糊匹配，一般的联系人将直接添加到 local map 中，模糊匹配的的联系人将进行本地合并
     * @param fields 联系人字段
     * @param protoCheckSumVo 未经处理的联系人对象
     * @param checkSumCode 联系人checksum编码
     */
    private void addOrMergeContact(List<Field> fields,CheckSumVO protoCheckSumVo,String checkSumCode){   	
    	List<Field> protoFields=new ArrayList<Field>(fields); 
    	String[] coreCheckSum=computeCoreFieldChecksum(fields);
    	//不包含核心信息的联系人，例如：没有电话，email，照片 等
    	if(coreCheckSum==null){
    		setAllChecksumVOMap(protoCheckSumVo);
    	}
    	else
    	{
	    	String coreCheckSumCode=unionCheckSumCode(coreCheckSum);
	    	Integer targetCId=coreFieldChecksumMapV3.get(coreCheckSumCode);
	    	//01联系人核心字段有重复 
	    	if(targetCId!=null){
	    		List<Field> newFields=mergeContact(protoFields, targetCId);
	    		if(newFields!=null)
	    		{	  	    			
	    			CheckSumVO checksumObj=getCheckSumObject(newFields);
	    			setAllChecksumVOMap(checksumObj);
	    			if(!checksumLikedMergeGroupListV3.contains(coreCheckSumCode))
	    			{
	    				checksumLikedMergeGroupListV3.add(coreCheckSumCode);
	    			}
	    			return;
	    		}
	    	}   	
	    	//02正常联系人
	    	coreFieldChecksumMapV3.put(coreCheckSumCode, protoCheckSumVo.cid);
	    	setAllChecksumVOMap(protoCheckSumVo);
    	}
    } 
    
    /**
     * Both directions are always written together so the id lookup and the object lookup stay
     * consistent.
     */
    private void setAllChecksumVOMap(CheckSumVO protoCheckSumVo){
    	allChecksumVOMapV3.put(protoCheckSumVo.cid, protoCheckSumVo);
    	revertAllChecksumVOMapV3.put(protoCheckSumVo, protoCheckSumVo.cid);
    }
    
    protected Integer getCidByCoreChecksumKey(String coreCheckSumCode){
    	return coreFieldChecksumMapV3.get(coreCheckSumCode);
    }
    /**
     * 返回核心字段的组合编码
     * @param fields
     * @return
     */
    protected String computeCoreChecksum(List<Field> fields) {
    	String[] checksum=computeCoreFieldChecksum(fields);
        return checksum==null?null:unionCheckSumCode(checksum);
    }
    
    /**
     * 返回联系人checksum的编码 签名$摘要
     * @param checksum
     * @return
     */
    protected String unionCheckSumCode(String[] checksum){ 
    	return checksum[0] + '$' + checksum[1];
    }
    
    /**
     * 根据checksum数据构建一个联系人checksum对象
     * @param rawcontact
     * @param checksum
     * @param photos
     * @return
     */
    protected CheckSumVO buildCheckSumVO(RawContact rawcontact,String[] checksum,List<Field> photos){
    	CheckSumVO checksumObj = new CheckSumVO();
	    checksumObj.alger = checksum[0];
	    checksumObj.crc = checksum[1];
	    checksumObj.sid = rawcontact.sourceid;
	    checksumObj.cid = rawcontact._id;
	    checksumObj.photos = photos.size();	
	    return checksumObj;
    }
    

    /**
     * Adds every remaining checksum object; the order follows HashMap iteration and is
     * unspecified. sid2cidMap is filled here as a side effect.
     */
    private ChecksumRequest buildCheckSumRequest(Context context, Map<Integer,CheckSumVO> checksumObjList) {
        String deviceId = PsDeviceInfo.getDeviceId(context);
        ChecksumRequest request = ChecksumRequest.newContactChecksumRequest(deviceId);
        
        ArrayList<CheckSumVO> vol = new ArrayList<CheckSumVO>(checksumObjList.values());
        for (CheckSumVO checksum : vol) {
        	request.addContact(checksum.cid, checksum.sid, checksum.alger, checksum.crc);
        	if (!TextUtils.isEmpty(checksum.sid)) {
        		sid2cidMap.put(checksum.sid, checksum.cid);
        	}
        }
        
        return request;
    }  
        
    /**
     * Name and nickname rows are never merged. A source field counts as already present when the
     * target has the same mimetype with both values non-null, and either it is an image (any
     * target image suffices) or the text forms match ignoring case. Missing fields are re-pointed
     * to the target's id, sid and starred value.
     */
    private List<Field> mergeContact(List<Field> fromFields,final int targetContactId)
	{
	  	Contact targetContact;
	  	int srouceContactId=fromFields.get(0).cid;
	  	int sourceStared=fromFields.get(0)==null?0:fromFields.get(0).stared;
		targetContact = queryTargetContact(targetContactId);		
	    //删除本地重复的联系人
	  	List<Field> toFields=targetContact.fields;
	    // A target with no fields (for example, none found) yields null, and the caller then
	    // treats the source as a normal contact.
	    if(toFields.size()==0)return null;
	    String targetServerId=toFields.get(0)==null?null:toFields.get(0).sid;
	    int targetStared=toFields.get(0)==null?0:toFields.get(0).stared;
	    List<Field> addFields=new ArrayList<Field>();
	    //剔除不需要进行合并的字段
	    for(Field fromField:fromFields){
	    	if("NAME".equalsIgnoreCase(fromField.mimetype)||"NICKNAME".equalsIgnoreCase(fromField.mimetype)){
	    		continue;
	    	}
	    	boolean ifind=false;
	    	for(Field toField:toFields){
	    		if(toField.mimetype!=null
	    				&& toField.value != null
	    				&& fromField.value != null
	    				&& toField.mimetype.equals(fromField.mimetype)){
	    		 if("IMAGE".equals(toField.mimetype)){
	    			 ifind=true;
	    			 break;
	    		 }
	    		
	    		 if(toField.toString().equalsIgnoreCase(fromField.toString())){
	    			 ifind=true;
	    			 break;
	    		 }
	    		}
	    	}
	    	
	        if(!ifind){
	        	 fromField.cid=targetContactId;
	        	 fromField.sid=targetServerId;
	        	 fromField.stared=targetStared;
	        	 addFields.add(fromField);
            } 
	    }

	    // Star is only promoted, from 0 to 1, when the source was starred; it is never removed.
	    boolean updateStarred = (targetContact.starred == 0 && sourceStared == 1);
        
		return mergeContactFields(targetContactId, srouceContactId, addFields, toFields,
				updateStarred);
	}
	
	/**
	 * Applies at once, not via the delete queue: inserts the new fields into the target,
	 * optionally stars it, then logically deletes the source. The returned list is toFields with
	 * the added fields appended.
	 */
	private List<Field> mergeContactFields(int targetContactId,int srouceContactId,
			   List<Field> addFields,List<Field> toFields,boolean updateStarred){
		ArrayList<ContentProviderOperation> ops=new ArrayList<ContentProviderOperation>();	
		if(addFields.size()>0)
		{
			Contact c = new Contact();
			c._id = targetContactId;
			c.fields.addAll(addFields);
			contactDao.buildCreateFieldsOpertions(ops, c);
			toFields.addAll(addFields);
		}
		if (updateStarred) {
			 RawContact rc = new RawContact();
			 rc._id = targetContactId;
			 rc.starred = 1;
			 ops.add(contactDao.newUpdateOpertion(rc, "starred"));
		}	
		ops.add(contactDao.newLogicalDeleteOpertion(srouceContactId));
		checksumMergedCids.add(srouceContactId);
		digestDBBatchOperation(ops);
		return toFields;
	}
    
    /**
     * Selects by the target id and returns false after the first visit to stop traversal. If
     * nothing matches, the contact keeps empty fields.
     */
    private Contact queryTargetContact(final int targetContactId){
    	final Contact contact = new Contact();    	
    	contactDao.traverseContact(new RawContactDao.ContactVisitor() {
			@Override
			public boolean onVisit(RawContact rawContact,
					List<Data> datas, int cur, int total) {
				contact._id = rawContact._id;
				contact.starred = rawContact.starred;
				contact.sourceid = rawContact.sourceid; 
				for(Data data:datas){
					 Field f=Field.newInstance(data);
					 if(f!=null)
				         contact.fields.add(f);
				}
				return false;
			}
		}, String.valueOf(targetContactId));	  	
	  	return contact;
    }
      
    /**
     * Identity comes from the first field, which for a merged list is the target's, so the object
     * is stored under the target's id.
     */
    private CheckSumVO getCheckSumObject(List<Field> fields){
    	Field f=fields.get(0);   	
		RawContact rawContact=buildBasicRawContact(f);
		CheckSumVO checksumObj = new CheckSumVO();
		for (Field field : fields) {
			if ("IMAGE".equals(field.mimetype)) {
				checksumObj.photos = 1;
				break;
			}
		}
		String[] checksum=computeChecksum(rawContact,fields);
	    checksumObj.alger = checksum[0];
	    checksumObj.crc = checksum[1];
	    checksumObj.sid = f.sid;
	    checksumObj.cid = f.cid;	
	    return checksumObj;
    } 
   
}
