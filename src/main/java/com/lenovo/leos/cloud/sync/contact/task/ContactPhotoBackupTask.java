/*
 * Uploads contact photos to the server in batches of 30 through a PhotoStreamUploader. When
 * backupType is 2, it first scans local photo rows that have a sourceid, posts a checksum request,
 * and uploads only the photos the response lists as changed or deleted on the server. Any other
 * backupType uploads every photo. Progress runs 0–35 for the local scan, 35–40 for the compare
 * request, 40–90 for uploading, and 100 on success. sid2cidMap is filled during the scan and read
 * during the diff upload, so both must happen in the same run.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ChecksumRequest;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ContactPhotoBackupRequest;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.Visitor;
import com.lenovo.leos.cloud.sync.contact.task.net.PhotoStreamUploader;
import com.lenovo.leos.cloud.sync.contact.util.ContactPhotoProxy;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactPhotoBackupTask extends BaseTaskAdapter{
	
	 private static final String TAG = "ContactPhotoBackupTask";
	    
	    /**
	     * Status codes used by setProgressStatus and getStatusDiscription, along with 1 and 10000
	     * (finished).
	     */
	    public static final int STATUS_ONGOING_DIFF_DB      =  1001;
	    public static final int STATUS_ONGOING_DIFF_NET     =  1002;
	    public static final int STATUS_ONGOING_BACKUP       =  1003;

	    private static final int PHOTO_PAGE_NUMBER = 30;
	    /**
	     * Maps a sourceid to its raw contact _id; buildPortraitCheckSum fills it and
	     * streamBackupPortrait reads it.
	     */
	    private Map<String, Integer> sid2cidMap = new HashMap<String, Integer>();
	    /**
	     * Maps a sourceid to the _id of its photo data row, filled during the checksum scan.
	     */
	    private Map<String, Integer> sid2fieldIdMap = new HashMap<String, Integer>();
	    private PhotoStreamUploader netTask = null;
	    /**
	     * Photo count reported as photoBackuped in the finish bundle.
	     */
	    public int syncedNumber = 0;

	    public ContactPhotoBackupTask(Context context) {
	        super(context);
	    }
	    
	    @Override
	    public int start() {
	        try {
	        	// A fresh uploader is created at the start of each run, so cancel() acts on the
	        	// current run's uploader.
	        	initNetTask();
	            if(!Utility.isServerReachable(this.context, netCancelLister)) {
	                throw new IOException();
	            }
	            ChecksumResponse checksumBody = null;
	            // Only backupType 2 runs the compare; otherwise checksumBody stays null and the
	            // full-upload path, which does not read it, is taken.
	            if(backupType == 2) {
	                checksumBody = doPhotoCompare(context);
	                if (checksumBody.getResult() != 0) {
	                    this.errorMsg = checksumBody.getError();
	                    if(checksumBody.getResult() == 2) {
	                        result = -3;
	                    } else {
	                        result = -2;
	                    }
	                    // This early return still passes through finally, so notifyFinish runs.
	                    return result;
	                } 
	            }
	            doPortraitBackup(checksumBody);
	            // Progress jumps to 100 only while result is still 0.
	            if(result == 0) {
	                setProgressStatus(10000);
	            }
	        
	        } catch (STAuthorizationException e) {
	            e.printStackTrace();
	            result = 4;
	        } catch(UserCancelException e) {
	            // 用户取消
	            result = 1;
	        } catch(UnknownHostException e) {
	            result = 6;
	        } catch (IOException e) {
	            result = isCancelled() ?  1 : -3;
	        } catch (Exception e) {
            	ReaperUtil.traceThrowableLog(e);

	            // Other exceptions are traced and mapped to 2, or to 1 when cancelled; the stack
	            // trace is printed only when not cancelled.
	            result = isCancelled() ?  1 : 2;
	            if(!isCancelled()) {
	              e.printStackTrace();
	            }
	        } finally {
	            // finally guarantees notifyFinish on every path, including the early return and
	            // every handler.
	            notifyFinish();
	        }
	        return result;
	    }
	    
	    public void initNetTask() {
	    	this.netTask = new PhotoStreamUploader(this.context, "v4/stream/photobackup.action");
	    }

	    
	    /**
	     * 依据checksum结果进行头像备份操作
	     * @param checksumBody
	     * @throws Exception
	     */
	    private void doPortraitBackup(ChecksumResponse checksumBody) throws Exception {
	    	String lpsd = PsDeviceInfo.getDeviceId(this.context);
			String pid = Utility.getPID(this.context);
	    	ContactPhotoBackupRequest request = new ContactPhotoBackupRequest(lpsd, pid);    	
	        if(backupType == 2) {
	            // 支持两种备份模式：首次是全量备份，之后是diff备份
		       /**
		         * 1 服务器不存在该头像数据，需要添加
		         * 2 服务器存在该头像数据，头像比对后需要更新头像
		         */
	    		if(checksumBody.getPortraitNumber() != 0) {
		    		setProgressStatus(STATUS_ONGOING_BACKUP);
		    		/* 依据上面2种情况上传头像 */
		            doAddPortraitOperations(request, checksumBody);
	    		}
	        }else{
	        	/*第一次备份时，添加所有头像*/
	        	setProgressStatus(STATUS_ONGOING_BACKUP);
	            doAddPortraitOperations(request);
	        } 
	    }
	    
	    /**
	     * 分页遍历联系人记录，获取sourceid,将其对应的头像数据加入上传任务中，
	     * 分页进行头像备份操作
	     * @param request
	     * @throws Exception
	     */
	    private void doAddPortraitOperations(final ContactPhotoBackupRequest request) throws Exception {
	    	String where = "mimetype = ? and data15 is not null ";
	        String[] whereArg = new String[] {
	                "vnd.android.cursor.item/photo"
	        };
	        // The one-element array carries a batch failure out of the visitor, because onVisit
	        // cannot throw a checked exception.
	        final Exception[] uploadError = new Exception[1];
	        contactDao.traverseContactData(new RawContactDao.DataVisitor() {
	        	int photoCount = 0;
	            @Override
	            public boolean onVisit(Data data, int dataIndex, int dataTotal) {
	            	// A failed batch upload stops the traversal instead of throwing. Its error is
	            	// rethrown after the traversal.
	            	boolean keepGoing = false;
	                RawContact rawcontact = contactDao.queryRawContact(data.raw_contact_id);
	                String sid = rawcontact.sourceid;
	                // Photo rows whose raw contact has no sourceid are neither queued nor counted.
	                if(sid != null) {
	                   byte[] photoData = data.data15;
	                   if(photoData != null && photoData.length > 0) {
		                   addPhotoMimeItem2Task(sid, rawcontact.contact_id);
		                   photoCount++;
		                   syncedNumber ++;
		                    // The batch is sent every 30 queued photos. With 65 photos, batches go
		                    // out at 30 and 60, and the final execute sends the last 5.
		                    if(photoCount !=0 && (photoCount % 30 == 0) ){
			                    try{
				                    netTask.execute();
			                    }catch(Exception e){
			                    	e.printStackTrace();
			                    	uploadError[0] = e;
			                    	return keepGoing;	
			                    }
		                    }
	                   }
	                }
	                // Maps dataIndex over dataTotal onto 40–90; for example, 15 of 30 gives 0.5 ×
	                // 50 + 40 = 65.
	                notifyProgress((int) (1F * dataIndex / dataTotal * 50) + 40);
	                return !isCancelled();
	            }            
	        }, where, whereArg, null);
	        if (uploadError[0] != null) {
	        	throw uploadError[0];
	        }
	        
	        // Sends whatever remains queued after the last full batch.
	        netTask.execute();
	    }
	    
	    
	    /**
	     * 执行增量头像添加操作
	     * @param request
	     * @param checksumBody
	     * @throws Exception
	     */
	    private void doAddPortraitOperations(final ContactPhotoBackupRequest request, final ChecksumResponse checksumBody) throws Exception {
	        
	    	int photoCount = 0;
			// The list holds diff sids first, then server-deleted sids.
			List<String> contactSidList = getAddPhotoContactSidList(request, checksumBody);
			int len = contactSidList.size();
			// The index starts at 1 because streamBackupPortrait reads index i-1 and reports
			// progress as i/len. For len 4, i=2 gives 25 + 40 = 65.
			for (int i= 1; i <= len; i++) {
				streamBackupPortrait(request, contactSidList, i, len);
				photoCount++;
				if (photoCount != 0 && (photoCount % 30 == 0)) {
					netTask.execute();
				}
			}
			netTask.execute();
			// syncedNumber counts every sid processed, including ones whose photo was not queued.
			syncedNumber = photoCount;
    	}

	    /** 
	     * <上传联系人头像> 
	     * @param request
	     * @param contactSidList 发送备份头像的联系人sourceid
	     * @param i 当前要上传头像的contactSidList索引（从1开始）
	     * @param len 需要备份的sid列表的大小
	     * @throws Exception 
	     * @throws UserCancelException 
	     */
	private void streamBackupPortrait(ContactPhotoBackupRequest request,	List<String> contactSidList, int i, int len) throws UserCancelException, Exception {
		// Cancellation is checked before each photo, and the UserCancelException maps to result 1
		// in start.
		if (isCancelled()) {			
			throw new UserCancelException();	/*取消本次上传， 抛出异常*/
		}
		/*调用stream 添加多部件数据*/
		
		String contactSid = contactSidList.get(i-1);
		// The lookup relies on sid2cidMap having been filled by the checksum scan earlier in the
		// same run.
		Integer dataCid = sid2cidMap.get(contactSid);
		RawContact rc = contactDao.queryRawContact(dataCid);
		// When no raw contact is found, nothing is queued, but progress still advances.
		if(rc != null){
			addPhotoMimeItem2Task(contactSid, rc.contact_id);
		}
		 notifyProgress((int) (1F * i / len * 50) + 40);
	}
	
	 /** 
     * <发送头像数据> 
     * @param contactSid 
     * @param dataCid 
     */  
    private void addPhotoMimeItem2Task(String contactSid, Integer dataCid) {
    	/*如果inputStream不为null , 则加入net Task的多部件中*/
    	InputStream is = ContactPhotoProxy.openContactPhotoInputStream(this.context, dataCid.longValue());
		// A null stream skips that photo without any error.
		if (is != null) {	
			netTask.addMimeItem(contactSid, is);
		}
    }
	    
	    /** 
	     * 生成头像更新sid列表
	     * @param request 
	     * @param checksumBody
	     * @throws UserCancelException 
	     */  
	    private List<String> getAddPhotoContactSidList(ContactPhotoBackupRequest request, ChecksumResponse checksumBody) throws UserCancelException 
	    {
	    	final List<String> contactSidList = new ArrayList<String>();
			checksumBody.traversePortrait_diff(new Visitor() { 
	    		@Override
	    		public boolean onVisit(Bundle data)
	    		{
	    			// Changed portraits count as updates, while portraits deleted on the server
	    			// count as adds because they must be uploaded again.
	    			opUpdateCount++;
	    			contactSidList.add(data.getString("sid"));
	    			return !isCancelled();
	    		}
	    	});/*遍历portrait_diff节点*/
	    	checksumBody.traversePortrait_s_delete(new Visitor() {   
	    		@Override
	    		public boolean onVisit(Bundle data)
	    		{
	    			opAddCount++;
	    			contactSidList.add(data.getString("sid"));
	    			return !isCancelled();
	    		}
	    	});/*遍历portrait_s_delete节点*/
	    	
	    	// Each visitor stops early on cancel, so this check keeps a partial list from being
	    	// returned.
	    	if(isCancelled()) {
	            throw new UserCancelException();
	        }
	    	return contactSidList;
	}
	    
	    /**
	     * 遍历联系人头像数据，获取sourceid,生成checksum请求并发送
	     * @return 服务器返回的checksum结果
	     * @throws Exception
	     */
	    private ChecksumResponse doPhotoCompare(Context context) throws Exception {
	        //全量比较
	    	setProgressStatus(STATUS_ONGOING_DIFF_DB);
	        ChecksumRequest requestBody = buildPortraitCheckSumRequest();
	        // The gzip flag matches the response being decoded with readTextFromGzipStream.
	        String requestUrl = "v4/checksum.action?gzip=true";
	        
	        HttpURIMaker uriMaker = Utility.getContactURIMaker(context, requestUrl);
	        uriMaker.setSSL(true);
	        setProgressStatus(STATUS_ONGOING_DIFF_NET);
	        InputStream is = postRequest(uriMaker, requestBody);
	        return new ChecksumResponse(readTextFromGzipStream(is));
	    }


	    /**
	     * 建立头像备份时checksum所要求的request内容
	     * @return
	     */
	    private ChecksumRequest buildPortraitCheckSumRequest() {
	        final ChecksumRequest checksumRequest = ChecksumRequest.newPortraitChecksumRequest(PsDeviceInfo.getDeviceId(context));
	        String where = "mimetype = ? and data15 is not null ";
	        String[] whereArg = new String[] {
                    "vnd.android.cursor.item/photo"
            };

	        contactDao.traverseContactData(new RawContactDao.DataVisitor() {
				@Override
				public boolean onVisit(Data data, int dataIndex, int dataTotal) {
				    buildPortraitCheckSum(checksumRequest, data);
				    // Maps the scan onto progress 0–35; for example, index 9 of 20 gives 35 × 10 /
				    // 20 = 17.
				    notifyProgress((int) (35F * (dataIndex + 1F) / dataTotal));
				    return true;
				}
	        }, where, whereArg, null );
	        return checksumRequest;
	    }
	    
	    /**
	     * 由联系人头像数据的data构造s累加校验码
	     * @param checksumRequest
	     * @param data
	     */
	    private void buildPortraitCheckSum(ChecksumRequest checksumRequest, Data data) {
	        RawContact rawcontact = contactDao.queryRawContact(data.raw_contact_id);
	        String sid = rawcontact.sourceid;
	        if(sid != null) {
	            byte[] photoData = data.data15;
	            if(photoData != null && photoData.length > 0) {
	                // Only photos whose proxy-reported length is positive are added to the request
	                // and recorded in both maps.
	                int photoSize = ContactPhotoProxy.getContactPhotoLength(context, rawcontact.contact_id);
	                if(photoSize > 0) {
	                    checksumRequest.addPortrait(sid, photoSize);
	                    sid2fieldIdMap.put(sid, data._id);
	                    sid2cidMap.put(sid, rawcontact._id);
	                }
	            }
	        }
	    }

	    @Override
	    protected void addOtherFinishParam(Bundle reportValueMap) {
	    	// Reports the uploaded count and marks the module as photo.
	    	reportValueMap.putInt("photoBackuped", this.syncedNumber);
	    	reportValueMap.putString("module", "photo");
	    }
	    
	    @Override
	    public void cancel() {
	        super.cancel();
	        // The uploader exists only after start has called initNetTask, hence the null check.
	        if (this.netTask != null) {
	        	this.netTask.cancel();
	        }
	    }
	    private void setProgressStatus(int progressStatus) {
	        // Stores the status, then moves progress to the start of that phase's band, or to 100
	        // for 10000.
	        this.progressStatus = progressStatus;
	        switch (progressStatus) {
	            case 10000:
	                this.notifyProgress(100);
	                break;
	            case STATUS_ONGOING_DIFF_DB:
	                // [ 0, 35 ]
	                this.notifyProgress(0);
	                break;
	            case STATUS_ONGOING_DIFF_NET:
	                // [ 35,40 ]
	                this.notifyProgress(35);
	                break;
	            case STATUS_ONGOING_BACKUP:
	                // [ 40,100 ]
	                this.notifyProgress(40);
	                break;
	            default:
	                break;
	        }
	    }

	    @Override
	    public String getStatusDiscription(int progressStatus) {
	        Resources res = context.getResources();
	        String discription = "";
	        // Maps each status code to its string resource; any unlisted code gives an empty
	        // string.
	        switch (progressStatus) {
	            case 1:
	                discription = res.getString(R.string.progress_photo_backup_1);
	                break;
	            case STATUS_ONGOING_DIFF_DB:
	            case STATUS_ONGOING_DIFF_NET:
	                discription = res.getString(R.string.progress_photo_diff);
	                break;
	            case STATUS_ONGOING_BACKUP:
	                discription = res.getString(R.string.progress_photo_backup);
	                break;
	            case 10000:
	                discription = res.getString(R.string.progress_photo_backup_2);
	                break;
	            default:
	            	 discription = "";
	                break;
	        }
	        return discription;
	    }

	}
