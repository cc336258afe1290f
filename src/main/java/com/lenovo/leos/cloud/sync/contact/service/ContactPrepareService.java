/*
 * Works out what a contact sync would change, locally and in the cloud, from one checksum
 * comparison kept in a shared instance. The first method that needs the comparison runs the
 * checksum performer and stores its response. Later count and metadata calls reuse that response
 * until getInterfaces is asked to rebuild the instance. Counts add up the sizes of the add, diff
 * and delete id lists, while the metadata methods turn those ids into display entries grouped
 * under keys such as ptadd, ptmodif and ptdelete.
 */
package com.lenovo.leos.cloud.sync.contact.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.CancelAble;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskResult;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactBubbleChecksumPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact.ContactChecksumPerformer;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Phone;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.StructuredName;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDButil;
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
import com.lenovo.leos.cloud.sync.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.sync.contact.manager.vo.PrepareOperationContact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContactPrepareService {
    /**
     * Shared instance handed out by getInterfaces; it is replaced only when a caller passes re as
     * true.
     */
    private static ContactPrepareService prepareService;
    private ContactMetadataManagerImpl manager = new ContactMetadataManagerImpl();
    /**
     * Checksum comparison cached after the first computation, where null means not yet computed.
     * Every count and metadata method reads its id lists.
     */
    private SyncChecksumResponse contactChecksumResponse;
    
    /**
     * Map built by getPrepareLocalMetadataNoCloud, kept until clearMapCache drops it.
     */
    private Map<String, List<PrepareOperationContact>> mMapCache;
    
    /**
     * Cancellation handle passed to the checksum performer; it stays null when the instance comes
     * from the no-argument constructor.
     */
    private CancelAble cancelAble;
    
    public static synchronized ContactPrepareService getInterfaces() {
        return getInterfaces(false);
    }

    /**
     * With re true the old instance is discarded along with its cached checksum and map, so the
     * next calls recompute from scratch. With re false an existing instance is returned unchanged.
     */
    public static synchronized ContactPrepareService getInterfaces(boolean re) {
        if (re)
            prepareService = null;

        if (null == prepareService) {
            prepareService = new ContactPrepareService();
        }

        return prepareService;
    }

    /**
     * cancelAble only takes effect when a new instance is created here. If one already exists and
     * re is false, the argument is ignored and the instance keeps the handle it was built with.
     */
    public static synchronized ContactPrepareService getInterfaces(boolean re,CancelAble cancelAble) {
        if (re)
            prepareService = null;

        if (null == prepareService) {
            prepareService = new ContactPrepareService(cancelAble);
        }

        return prepareService;
    }
    
    private ContactPrepareService(){
    	
    }
    public ContactPrepareService(CancelAble cancelAble){
    	this.cancelAble = cancelAble;
    }
    
    /**
     * Computes the comparison if needed, then returns the cached response.
     */
    public SyncChecksumResponse getSyncChecksumResponse(Context context){
    	this.getChecksumResponse(context);
    	return contactChecksumResponse;
    }

    /**
     * Returns early while a response is cached, so the performer is not rerun for the same
     * instance.
     */
    private void getChecksumResponse( Context context) {
        if(null != contactChecksumResponse){
            return;
        }
        ContactChecksumPerformer performer = new ContactBubbleChecksumPerformer(null,cancelAble);
        // Supplies the last server version to the performer by taking the larger of the settings
        // value and the database value. For example, 12 in settings and 9 in the database yields
        // 12, and a missing setting reads as -1, so the database value wins. Other keys resolve to
        // null.
        performer.setProblemResolver(new ProblemResolver(){
            @Override
            public Object resolve(String key, Map<String, Object> keyValues) {
                if(key.equals("CONTACT_BUBBLE_LAST_SERVER_VERSION")) {
                    long version_local = SettingTools.readLong("CONTACT_BUBBLE_LAST_SERVER_VERSION", -1L);
                    long version_db = ContactDButil.readLastServerVersion();
                    if(version_local > version_db) {
                        return version_local;
                    }
                    return version_db;
                }

                return null;
            }

        });
        performer.start();
        // Stores the response that every later count and metadata call reads.
        contactChecksumResponse = performer.getChecksumResponse();
    }

    /**
     * 获得本地操作了多少个联系人
     * 注意：本方法不是获得本地当前有多少个联系人，而是本地“因联系人数据改变”后进行备份的实际需要操作的联系人个数
     * @param context
     * @return
     */
    public int getPrepareLocalSize(Context context){
    	int count = 0;

        // The ST check comes before getChecksumResponse, so no checksum is computed for a user
        // without one.
        String st = LsfWrapper.getST_Contact(context);
        if (TextUtils.isEmpty(st)) {
        	//没有同步过联系人，即本地的初始操作个数为0
        	return count;
        }

        getChecksumResponse(context);
        // Sums the three local lists; for example, 2 added, 1 changed and 3 deleted contacts give
        // 6.
        count += contactChecksumResponse.getContactCAdd().size();  //本地增加的联系人数量
        count += contactChecksumResponse.getContactCDiff().size(); //本地修改的联系人数量
        count += contactChecksumResponse.getContactCDel().size();  //本地删除的联系人数量

        return count;
    }
    /**
     * 获得本地：1新增，2修改， 3删除
     * 注意：本方法不是获得本地当前有多少个联系人，而是本地“因联系人数据改变”后进行备份的实际需要操作的联系人个数
     * @param context
     * @return
     */
    public TaskResult getLocalModifySize(Context context){
    	int count = 0;
    	// result starts at 0, so the early return reports no changes and leaves opAdd, opUpdate
    	// and opDelete untouched.
    	TaskResult task = new TaskResult();
    	task.result = 0;
        String st = LsfWrapper.getST_Contact(context);
        if (TextUtils.isEmpty(st)) {
        	//没有同步过联系人，即本地的初始操作个数为0
        	return task;
        }
        getChecksumResponse(context);
        task.opAdd = contactChecksumResponse.getContactCAdd().size();
        task.opUpdate = contactChecksumResponse.getContactCDiff().size();
        task.opDelete = contactChecksumResponse.getContactCDel().size();
        // result holds the total; for example, opAdd 2, opUpdate 1 and opDelete 0 give 3.
        count = task.opAdd + task.opUpdate + task.opDelete;
        task.result = count;
        return task;
    }
    /**
     * 获得本地的待操作元数据
     * @throws IOException
     * @throws ResourceNotFoundException
     * @throws ServiceException
     * @throws STAuthorizationException
     * @throws BadHttpCodeException
     * @throws  UserCancelException
     * @throws  JSONException
     */
    public Map<String, List<PrepareOperationContact>> getPrepareLocalMetadata(Context context) throws STAuthorizationException, ServiceException, ResourceNotFoundException, IOException, BadHttpCodeException, UserCancelException, JSONException{
    	// Unlike the count methods, this makes no ST check, so the checksum runs even for a user
    	// without one.
    	if(null == contactChecksumResponse){
    		ContactPrepareService.this.getChecksumResponse(context);
    	}
    	// The metadata manager receives the cached comparison and builds the grouped local entries
    	// from it.
    	return manager.getPrepareMetadata(context,contactChecksumResponse);
    }
    
    public Map<String, List<PrepareOperationContact>> getPrepareLocalMetadataNoCloud(Context context) throws STAuthorizationException, ServiceException, ResourceNotFoundException, IOException, BadHttpCodeException, UserCancelException, JSONException{
    	// Builds the comparison with checksumWhenCloudNoChange instead of the full performer run
    	// used by the other methods.
    	if(null == contactChecksumResponse){
    		ContactBubbleChecksumPerformer performer = new ContactBubbleChecksumPerformer(null);
    		try {
				performer.checksumWhenCloudNoChange();
				contactChecksumResponse = performer.getChecksumResponse();
			} catch (BusinessException e) {
				e.printStackTrace();
			}
    	}
        if(mMapCache == null){
            // Computed once; later calls return the same map object until clearMapCache.
            mMapCache = manager.getPrepareMetadataNoDel(context,contactChecksumResponse);
        }
        return mMapCache;
    }

    /**
     * Clears the map before dropping it, so a caller still holding the returned map sees it empty
     * as well.
     */
    public void clearMapCache(){
        if(mMapCache!=null){
            mMapCache.clear();
            mMapCache=null;
        }
    }
    /**
     * 云端需要操作的联系人个数
     * 注意：本方法不是获得本地当前有多少个联系人，而是云端待备份的实际需要操作的联系人个数
     * @param context
     * @return
     */
    public int getPrepareCloudSize(Context context){
    	int count = 0;

        String st = LsfWrapper.getST_Contact(context);
        if (TextUtils.isEmpty(st)) {
        	//没有同步过联系人，即云端的初始操作个数为0
        	return count;
        }
        // Same early exit as the local count, but the sum below uses the server-side lists.
        getChecksumResponse(context);
        
        // For example, 4 server adds, 0 diffs and 1 deletion give 5.
        count += contactChecksumResponse.getContactSAdd().size();  //云端新增的联系人数量
        count += contactChecksumResponse.getContactSDiff().size(); //云端修改的联系人数量
        count += contactChecksumResponse.getContactSDel().size();  //云端删除的联系人数量

        return count;
    }

    /**
     * 获得云端：1新增，2修改， 3删除
     * @param context
     * @return
     */
    public TaskResult getCloudModifySize(Context context){
    	int count = 0;
    	TaskResult task = new TaskResult();
    	// As in getLocalModifySize, the early return yields result 0 with the per-kind fields
    	// untouched.
    	task.result = 0;
        String st = LsfWrapper.getST_Contact(context);
        if (TextUtils.isEmpty(st)) {
        	//没有同步过联系人，即云端的初始操作个数为0
        	return task;
        }
        getChecksumResponse(context);
        //云端待备份的实际需要操作的联系人个数
        task.opAdd = contactChecksumResponse.getContactSAdd().size();
        task.opUpdate = contactChecksumResponse.getContactSDiff().size();
        task.opDelete = contactChecksumResponse.getContactSDel().size();
        // Stores the server-side total as result; for example, opAdd 1, opUpdate 2 and opDelete 3
        // give 6.
        count = task.opAdd + task.opUpdate + task.opDelete;
        task.result = count;
        return task;
    }

    
    /**
     * 从云端获取云端新增和修改的联系人
     * @param context
     * @throws BadHttpCodeException 
     * @throws  UserCancelException 
     * @throws  JSONException 
     */
    private List<PrepareOperationContact> revertAllContact(Context context) throws STAuthorizationException, IOException, ServiceException ,ResourceNotFoundException, BadHttpCodeException, UserCancelException , JSONException{
        String devid = LsfWrapper.getDeviceId(context);
        String pid = Utility.getPID(context);
        // Server deletions are left out of this request, because findAllCloudContact builds them
        // from local contacts instead.
        ContactRestoreRequest request = new ContactRestoreRequest(devid, pid);
        // Adds go in before diffs, but grouping later matches each sid against the lists, so this
        // order does not decide the group.
        request.addContactArray(contactChecksumResponse.getContactSAdd());
        request.addContactArray(contactChecksumResponse.getContactSDiff());

        com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller path = ContactUtil.getURIRoller("v4/revert.action");
        // Posts the request text to v4/revert.action and parses the reply into a restore response,
        // which is then converted into display entries.
        String resp = BizHttpUtil.postForText(true, path, request.toString());
        ContactRestoreResponse response = new ContactRestoreResponse(resp);
        List<PrepareOperationContact> list = buildDelRestoreContact(context,response);
        return list;
    }
    
    /**
     * Turns each contact in the restore reply into a display entry, and a null response gives an
     * empty list. The visitor appends to delList, so the list is declared final for the anonymous
     * class.
     */
    private List<PrepareOperationContact> buildDelRestoreContact(Context context,ContactRestoreResponse response){
    	final List<PrepareOperationContact> delList = new ArrayList<PrepareOperationContact>();
    	 if (null == response)
             return delList;
    	 response.traverseContact(new ContactProtocol.Visitor() {
            @Override
            public boolean onVisit(final Bundle bundle) {
            	// Each visited Bundle carries the parsed Contact under the key "ct".
            	Contact tmpct = (Contact) bundle.get("ct");
            	PrepareOperationContact bundleTemp = getPrepareOperationContact(context,tmpct);
            	//过滤出所有名字和号码都为空的联系人
            	if(!(TextUtils.isEmpty(bundleTemp.phoneNum) && TextUtils.isEmpty(bundleTemp.displayName))){
            		delList.add(bundleTemp);
            	}
            	// Returning true lets the traversal continue through every contact.
            	return true;
            }
            
            private PrepareOperationContact getPrepareOperationContact(Context context,Contact ct) {
            	PrepareOperationContact bundleTemp = new PrepareOperationContact();
            	bundleTemp.sid = ct.sourceid;
                // Keeps the first non-empty phone value. Each StructuredName overwrites the name,
                // so the last parsable name wins.
                for (Field ctity : ct.fields) {
                	// id is set inside the loop, so a contact with no fields keeps the default id
                	// of a new entry.
                	bundleTemp.id = ct.cid;
                	if (ctity instanceof Phone) {
                		if(!TextUtils.isEmpty(bundleTemp.phoneNum)){
                			continue;
                		}
                		Phone contactPhone = (Phone) ctity;
                		bundleTemp.phoneNum = contactPhone.value.toString();
                	} else if(ctity instanceof StructuredName){
                		StructuredName stName = (StructuredName)ctity;
            	        try {
            	    		// The name field holds JSON text; a parse failure is printed and
            	    		// leaves any earlier name in place.
            	    		bundleTemp.displayName = com.lenovo.leos.cloud.sync.contact.util.ContactUtil.parseContactDisplayName(new JSONObject(stName.value.toString()));
            	    	} catch (JSONException e) {
            	    		e.printStackTrace();
            	    	}
                	}
                }
                //如果联系人姓名为空，则赋值默认联系人
    	        if (TextUtils.isEmpty(bundleTemp.displayName)) {
    	        	// Falls back to the no-name string resource, so an entry without a parsable
    	        	// name still shows a label.
    	        	bundleTemp.displayName = context.getString(R.string.contact_po_no_name);
    	        }
                return bundleTemp;
            }
        });
    	
    	return delList;
    }

    /**
     * 获得云端的待操作元数据
     * @param context
     * @return
     * @throws IOException
     * @throws ResourceNotFoundException
     * @throws ServiceException
     * @throws STAuthorizationException
     * @throws BadHttpCodeException
     * @throws  UserCancelException
     * @throws  JSONException
     */
    public Map<String, List<PrepareOperationContact>> getPrepareCloudMetadata(Context context) throws STAuthorizationException, ServiceException, ResourceNotFoundException, IOException, BadHttpCodeException, UserCancelException, JSONException{
    	// Ensures the comparison exists, because findAllCloudContact reads its server lists
    	// directly.
    	if(null == contactChecksumResponse){
    		ContactPrepareService.this.getChecksumResponse(context);
    	}
    	return this.findAllCloudContact(context);
    }

    /**
     * 查找云端待操作的联系人，按新增、修改、删除分组
     * 
     * @return
     */
    private Map<String, List<PrepareOperationContact>> findAllCloudContact(Context context)throws STAuthorizationException, ServiceException,ResourceNotFoundException, IOException, BadHttpCodeException, UserCancelException, JSONException{
    	// ptdelete comes from contacts still on the device, and is added only when there are
    	// server deletions. ptadd and ptmodif come from the server reply.
    	Map<String, List<PrepareOperationContact>> map = new HashMap<String, List<PrepareOperationContact>>();
    	List<PrepareOperationContact> d_po_csADD = new ArrayList<PrepareOperationContact>();
        List<PrepareOperationContact> d_po_csModify = new ArrayList<PrepareOperationContact>();

        
    	List<PrepareOperationContact> d_po_redo_delete = new ArrayList<PrepareOperationContact>();
    	
        List<Long> s_dels = contactChecksumResponse.getContactSDel();
        // Deletions are resolved first, from local data, before any network call.
        buildContactDatas(context,s_dels,map);
        
        /**
         * 服务器新增的为 ：contact_s_ADD，标识为 ptadd
         * 服务器修改的为 ：contact_s_DIFF，标识为 ptmodif
         * 服务器删除的为 ：contact_s_DEL
         */

        List<PrepareOperationContact> revert_contacts = revertAllContact(context);
        if(null == revert_contacts){
        	return map;
    	}
        List<Long> s_ADD = contactChecksumResponse.getContactSAdd();
        List<Long> s_DIFF = contactChecksumResponse.getContactSDiff();
        
        for(PrepareOperationContact p:revert_contacts){
        	// sid must parse as a long, or Long.valueOf throws. Each entry goes to the first list
        	// containing it, with add taking precedence over diff; for example, sid "57" found in
        	// both s_ADD and s_DIFF lands in ptadd.
        	Long pId = Long.valueOf(p.sid);
        	if(s_ADD.contains(pId)){
        		d_po_csADD.add(p);
        	} else if(s_DIFF.contains(pId)){
        		d_po_csModify.add(p);
        	} else if(s_dels.contains(pId)){
        		d_po_redo_delete.add(p);
        	}
        }
        
        // Both keys are set even when their lists are empty.
        map.put("ptadd", d_po_csADD);
        map.put("ptmodif", d_po_csModify);
        return map; 
    }
    
    /**
     * Maps each deleted server id to a local cid through PrivateContactData and joins the cids
     * into a comma list. It then walks the visible raw contacts the DAO selects with that list,
     * turning each one into a display entry under ptdelete.
     */
    private void buildContactDatas(Context context,List<Long> s_dels,Map<String, List<PrepareOperationContact>> map){
        final String accountname = LsfWrapper.getUserName(context);

        StringBuffer sb = new StringBuffer();
    	// -1 seeds the list so each cid can follow a comma. For example, ids 10 and 11 mapping to
    	// cids 5 and 8 give "-1,5,8".
    	sb.append("-1");
    	for(Long s:s_dels){
    		int cid = PrivateContactData.getContactCid(String.valueOf(s), accountname);
    		sb.append(',').append(cid);
    	}
    	// Any appended item adds at least two characters, a comma and a digit. A length of 2 or
    	// less therefore means nothing was appended, and no ptdelete key is set.
    	if(sb.length() <= 2){
    		return;
    	}
    	final List<PrepareOperationContact> delList = new ArrayList<PrepareOperationContact>();
        RawContactDao dao = BizFactory.newRawContactDao();
    	dao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
			
			@Override
			public boolean onVisit(RawContact contact, List<Data> datas, int codes, int restore) {
				final PrepareOperationContact bundleTemp = new PrepareOperationContact();
            	String email = null;
				// The stop check runs at the top of each pass, so scanning ends once both a phone
				// and a name are set. Only the first non-empty phone is kept, and the last email
				// seen before stopping is remembered.
				for(Data d:datas){
					// Rows that Field.newInstance cannot map come back as null and are skipped.
					Field field = Field.newInstance(d);
					if (field==null)
						continue;
					if (!TextUtils.isEmpty(bundleTemp.phoneNum) && !TextUtils.isEmpty(bundleTemp.displayName)) 
						break;
					if("NAME".equals(field.mimetype)){
						try {
							bundleTemp.displayName = com.lenovo.leos.cloud.sync.contact.util.ContactUtil.parseContactDisplayName(new JSONObject(field.value.toString()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if ( "PHONE".equals(field.mimetype)) {
                		if(!TextUtils.isEmpty(bundleTemp.phoneNum)){
                			continue;
                			
                		}
                		bundleTemp.phoneNum = field.value.toString();
                	} else if ( "EMAIL".equals(field.mimetype)) {
                		email = field.value.toString();
                	}
				}

				//没有号码时用邮箱代替
				if(TextUtils.isEmpty(bundleTemp.phoneNum)){
					// With no phone the email stands in, and if there is no email either, phoneNum
					// becomes null.
					bundleTemp.phoneNum = email;
				}
				
            	//如果联系人姓名为空，赋值为默认值，并将联系人加至差需备份的队列中
				if (TextUtils.isEmpty(bundleTemp.displayName)) {
					bundleTemp.displayName = context.getString(R.string.contact_po_no_name);
	            	
	            }
				// Every visited contact becomes an entry, and returning true continues the
				// traversal.
				delList.add(bundleTemp);
				return true;
			}

		}, sb.toString());
    	// Stored under ptdelete, the key the cloud metadata map uses for server deletions.
    	map.put("ptdelete", delList);
    }
}
