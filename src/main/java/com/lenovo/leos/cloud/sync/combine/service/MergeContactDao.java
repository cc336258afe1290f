/*
 * Declares the operations of a contact merge service. These cover reading candidate merge groups
 * as lists of ContactSimpleInfo and looking up contacts, fields and group names by id. They also
 * cover merging every group of contact ids or one group of fields, with cancellation and progress
 * reporting. The three String constants give implementors and callers shared names for the merge
 * lists.
 */
package com.lenovo.leos.cloud.sync.combine.service;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * As an interface it holds no state; its constant fields are implicitly public static final, so
 * any per-account data, cancel flag or listener must live in the implementing class.
 */
public interface MergeContactDao {
    public final static String AUTO_MERGE_LIST = "auto_merge_list";//自动合并列表
	public final static String MANUAL_MERGE_LIST = "manual_merge_list";//手动合并列表
	public final static String THIRD_MERGE_LIST = "third_merge_list";//以前云端存在，此次不再合并的列表
	
	/**
	 * 清空自动合并列表,手动合并列表,以前云端存在，此次不再合并的列表
	 */
	public void clear();
	
	/**
	 * 取消合并
	 * @param cancel
	 */
	public void setCancel(boolean cancel);
	
	/**
     * 在登陆、切换、退出账号时，刷新dao的用户名
     * @param appContext 
     */
    public void refreshDaoForUsername(Context appContext);
    
    /**
     * 手动合并
     */
    public int mergeAll(ArrayList<Set<Integer>> mergeContactIds);
    
    /**
     * 手动合并
     */
    public void mergeOneGroup(List<Field> manualMergeList, List<Field> needMergeList);
    
    /**
     * 根据contactId获取full信息
     * @param contactId
     * @return
     */
    public ArrayList<Integer> getFullContactDataById(int contactId);
    
    /**
     * 根据contactId获取联系人基本信息
     * @param contactId
     * @return
     */
    public ContactSimpleInfo getSimpleContactDataById(int contactId);
    
    /**
     * 根据id获取相应字段
     * @param ids
     */
    public List<Field> getSelectContactByIds(List<Integer> ids);
    
    /**
     * 根据fieldId获取相应Field
     * @param fieldId
     * @return
     */
    public Field getFieldByFieldId(int fieldId);
    
    /**
     * 根据groupId获取group的name
     * @param recordId
     * @return
     */
    public String getGroupName(String recordId);
    
    /**
     * 查询所有合并列表contactId
     * @return mergeList
     */
    public Map<String,List<List<ContactSimpleInfo>>> getAllMergeContactsBySimple();
    
    /**
     * 查询三次合并列表contactId
     * @return mergeList
     */
    public List<List<ContactSimpleInfo>> getThirdMergeContactsBySimple();
    
    /**
     * 主要用于进度回馈
     * @param contactsProgressListener 监听器
     */
    public void setTaskListener(final ProgressListener contactsProgressListener);
}
