/*
 * Reads and writes contact groups through the Android contacts provider for one user, with each
 * visible or queried group turned into a Group whose sourceid comes from PrivateContactData rather
 * than from the provider row. Queries and direct deletes pass through wrapWhere, which adds the
 * account exclusion condition built once in the constructor. Traversals hand groups one by one to
 * a GroupVisitor that can stop early, and the batch helpers only build ContentProviderOperations
 * for the caller to apply.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactRuntimeCacheHolder;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LCPOptions;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GroupDaoImpl implements GroupDao {

	public static final Uri CONTENT_URI_GROUP = ContactsContract.Groups.CONTENT_URI;

	/**
	 * Column order matters: cursorToGroup reads by index, so _ID must stay at 0, TITLE at 1, DIRTY
	 * at 2 and DELETED at 3.
	 */
	private static final String[] GROUP_FIELDS = new String[] {
		Groups._ID,
		Groups.TITLE,
		Groups.DIRTY,
		Groups.DELETED,
		Groups.SOURCE_ID
	};

	private Context context = ContextUtil.getContext();
	private String currentUser;
	
	
	/**
	 * Stays null when SIM contacts are backed up, so wrapWhere then leaves selections unchanged.
	 */
	private String accountWhere = null;
	
	public GroupDaoImpl(String user) {
		currentUser = user;
		//增加account过滤
		boolean backupSimContact = LCPOptions.I().backupSimCardContact();
		if(!backupSimContact) {
			StringBuilder sb = PhoneRawContactDaoImpl.buildExcludableAccountWhere();
			accountWhere = sb.toString();
		}
	}

	@Override
    public void traverseVisiableGroup(GroupVisitor visitor){
	    Cursor cursor = getGroupCursor("deleted" + " =0 ", null);
	    traverseGroups(visitor, cursor);
    }

	/**
	 * A null cursor means getGroupCursor failed and already logged it, so there is nothing to
	 * visit.
	 */
	private void traverseGroups(GroupVisitor visitor, Cursor cursor){
		if(cursor == null)
	        return;
	    try{
	    	doTraverseGroup(cursor, visitor);
	    }finally{
	        cursor.close();
	    }
	}
	
    public void traverseAllGroup(GroupVisitor visitor){
    	// Cached groups get no account or deleted filter here. The visitor receives positions
    	// from 0 and the cached group count as total.
    	if(ContactRuntimeCacheHolder.getInstance().isCacheValid()){
    		Collection<Group> groups = ContactRuntimeCacheHolder.getInstance().getAllGroups().values();
    		int i=0, j=groups.size();
    		for(Group g : groups){
    			if(!visitor.onVisit(g, i++, j)){
    				break;
    			}
    		}
    	}else{    		
			Cursor cursor = getGroupCursor(null, null);
			traverseGroups(visitor, cursor);
    	}
    }

	/**
	 * total is the full row count, including rows with a null _id that are skipped, so the index
	 * can end below total; the index only advances for visited groups, and a false return from the
	 * visitor ends the loop.
	 */
	private void doTraverseGroup(Cursor cursor, GroupVisitor visitor){
	    int total = cursor.getCount();
	    int i = 0;
	    while(cursor.moveToNext()){
			if(cursor.isNull(0)) 
				continue;
			
			Group g = cursorToGroup(cursor);
			if(!visitor.onVisit(g, i++, total)){
				break;
			}
	    }
    }

	private Group cursorToGroup(Cursor cursor) {
	    Group g = new Group();
	    g.cid = cursor.getInt(0);
	    g.title = cursor.getString(1);
	    g.dirty = cursor.getInt(2);
	    g.deleted = cursor.getInt(3);
	    // The provider's SOURCE_ID column is queried but not read; the sid is looked up by group
	    // id and current user instead.
	    g.sourceid = PrivateContactData.getGroupSid(g.cid, currentUser);
	    return g;
    }

	/**
	 * Any provider exception is logged and turned into a null cursor, so every caller must handle
	 * null.
	 */
	private Cursor getGroupCursor(String where, String[] params){
		 ContentResolver resolver = context.getContentResolver();
	     try{
	    	 return resolver.query(CONTENT_URI_GROUP, GROUP_FIELDS, wrapWhere(where), params, null);
	     }catch(Exception e){
	    	 LogUtil.e(e);
	     }
	     return null;
	}

    /**
     * The insert writes only title, sourceid and a visible flag; dirty and deleted are left to the
     * provider's defaults.
     */
    public ContentProviderOperation newCreateOpertion(Group g) {
    	return ContentProviderOperation.newInsert(CONTENT_URI_GROUP)
    			   .withValue(Groups.TITLE, g.title)
    			   .withValue(Groups.SOURCE_ID, g.sourceid)
    			   .withValue(Groups.GROUP_VISIBLE, 1)
    			   .build();
    }

    /**
     * CALLER_IS_SYNCADAPTER=true makes the provider remove the row instead of only marking it
     * deleted; none of these batch deletes add the account filter.
     */
    public ContentProviderOperation newDeleteOpertion(int cid){
    	 Uri uri = CONTENT_URI_GROUP.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		 return  ContentProviderOperation.newDelete(uri).withSelection(Groups._ID + "=" + cid, null).build();
    }
    
    /**
     * cids is a comma-separated id list put in verbatim, e.g. "3,7" gives "_id in ( 3,7 )".
     */
    public ContentProviderOperation newDeletesOpertion(String cids){
   	 Uri uri = CONTENT_URI_GROUP.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		 return  ContentProviderOperation.newDelete(uri).withSelection(Groups._ID + " in ( " + cids + " )", null).build();
   }

    @Override
    public ContentProviderOperation newUpdateOpertion(Group g) {
    	return ContentProviderOperation.newUpdate(CONTENT_URI_GROUP)
    			   .withSelection(Groups._ID + "=" + g.cid, null)
    			   .withValue(Groups.TITLE, g.title)
    			   .withValue(Groups.SOURCE_ID, g.sourceid)
    			   .withValue(Groups.DIRTY, g.dirty)
    			   .build();
	}
    
	/**
	 * Only the named columns are written; for example attrs {TITLE, DELETED} sets just those two.
	 * Null or empty attrs fall back to the full update, and any other column name throws
	 * IllegalArgumentException.
	 */
	public ContentProviderOperation newUpdateOpertion(Group g, String... attrs) {
		if (attrs == null || attrs.length == 0) {
			return newUpdateOpertion(g);
		}
		Builder builder = ContentProviderOperation.newUpdate(CONTENT_URI_GROUP);
		builder.withSelection(Groups._ID + "=" + g.cid, null);
		for(String attr : attrs) {
			if (Groups.TITLE.equals(attr)) {
				builder.withValue(Groups.TITLE, g.title);
			} else if (Groups.SOURCE_ID.equals(attr)) {
				builder.withValue(Groups.SOURCE_ID, g.sourceid);
			} else if (Groups.DIRTY.equals(attr)) {
				builder.withValue(Groups.DIRTY, g.dirty);
			} else if (Groups.DELETED.equals(attr)) {
				builder.withValue(Groups.DELETED, g.deleted);
			} else {
				throw new IllegalArgumentException("attribute " + attr + " not allowed to update");
			}
		}
		return builder.build();
	}

	@Override
    public List<Group> queryGroupsByClientIds(String ids){
		 List<Group> groups = new ArrayList<Group>();
	     Cursor cursor = getGroupCursor("_id" + " in ( " + ids + " )", null);
	     try{
		     while(cursor != null && cursor.moveToNext()){
				 if(cursor.isNull(0)) 
					 continue;
		
				 Group g = cursorToGroup(cursor);
				 groups.add(g);
		     }
	     }finally{
	    	 if(cursor != null){
	    		 cursor.close();
	    	 }
	     }
	     return groups;
    }
	
	@Override
	public List<Group> queryDeletedGroups(){
		 List<Group> groups = new ArrayList<Group>();
	     // Picks up any non-zero deleted flag, i.e. groups the provider has marked but not yet
	     // removed.
	     Cursor cursor = getGroupCursor("deleted" + "<>0", null);
	     try{
		     while(cursor != null && cursor.moveToNext()){
				 if(cursor.isNull(0)) 
					 continue;
		
				 Group g = cursorToGroup(cursor);
				 groups.add(g);
		     }
	     }finally{
	    	 if(cursor != null){
	    		 cursor.close();
	    	 }
	     }
	     return groups;
	}

	@Override
    public Group loadGroup(String cid) throws InvalidParameterException {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(CONTENT_URI_GROUP, GROUP_FIELDS, wrapWhere("_id = ? "), new String[] { cid }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToNext()) {
					Group g = cursorToGroup(cursor);
					return g;
				}
			} finally {
				cursor.close();
			}
		}
	    return null;
    }

	
	@Override
    public void deleteGroups(int... cids) {
		Uri uri = CONTENT_URI_GROUP.buildUpon().
				appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		ContentResolver resolver = context.getContentResolver();
		for(int cid : cids){
			resolver.delete(uri,wrapWhere(Groups._ID + " = " + cid), null);
		}
    }

	@Override
    public void clearGroups() {
		Uri uri = CONTENT_URI_GROUP.buildUpon().
				appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(uri, wrapWhere(null), null);
    }


	@Override
    public Group queryGroup(int cid) {
		Cursor cursor = null;
		try {
			cursor = getGroupCursor(Groups._ID + "=" + cid, null);
			if (cursor != null && cursor.moveToNext()) {
				return cursorToGroup(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	    return null;
    }
	
	/**
	 * Matches the provider's SOURCE_ID column, the one newCreateOpertion and newUpdateOpertion
	 * write, not the sid kept by PrivateContactData.
	 */
	public ContentProviderOperation newDeleteOpertion(String sid){
   	 Uri uri = CONTENT_URI_GROUP.buildUpon().
   			 	appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
   			 .build();
		 return  ContentProviderOperation.newDelete(uri)
				 .withSelection(Groups.SOURCE_ID + "= ? ", new String[] {sid}).build();
   }
	
	public ContentProviderOperation newClearDeletedGroups(){
   	Uri uri = CONTENT_URI_GROUP.buildUpon().
   			 appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
   			 .build();
		// Removes groups flagged deleted = 1 for good, through the sync-adapter URI.
		return  ContentProviderOperation.newDelete(uri)
				.withSelection(Groups.DELETED + "= 1", null).build();
  }

	@Override
	public Uri createGroup(Group group) {
		ContentValues values = new ContentValues();    
	    values.put(Groups.TITLE, group.title);
	    // For that package name the account is fixed; otherwise name and type come from
	    // SyncSwitcherManager settings, with their defaults when unset.
	    boolean isZuiCloud = "com.syteza.cloudservice".equals(context.getPackageName());
	    String name = isZuiCloud ? "Phone" : SyncSwitcherManager.readString("LOCAL_ACCOUNT_NAME_KEY", SyncSwitcherManager.LOCAL_ACCOUNT_NAME_DEFAULT);
        String type = isZuiCloud ? "Local Phone Account" : SyncSwitcherManager.readString("LOCAL_ACCOUNT_TYPE_KEY", SyncSwitcherManager.LOCAL_ACCOUNT_TYPE_DEFAULT);
        values.put(RawContacts.ACCOUNT_NAME, name);
	    values.put(RawContacts.ACCOUNT_TYPE, type);
	    
		ContentResolver resolver = context.getContentResolver();
	    Uri gUri = resolver.insert(CONTENT_URI_GROUP, values);
	    return gUri;
	}

	@Override
	public String queryGroupSid(int gid) {
		 return PrivateContactData.getGroupSid(gid, currentUser);
	}

	@Override
	public void deleteGroupsSid(int gid) {
		PrivateContactData.delGroupSid(gid, currentUser);
		
	}

	@Override
	public void updateGroupsSid(int gid, String sid) {
		PrivateContactData.setGroupSid(gid, sid, currentUser);
		
	}

	@Override
	public Group queryGroupByTitle(String grouptitle) {
		if(grouptitle == null){
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = getGroupCursor(Groups.TITLE+" = ? ", new String[] {grouptitle});
			if (cursor != null && cursor.moveToNext()) {
				return cursorToGroup(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	 
	    return null;
	}
	
	/**
	 * Example: where "_id=5" with filter F gives "_id=5 and (F)"; an empty where gives F alone,
	 * and with no filter where is returned unchanged, null included.
	 */
	private String wrapWhere(String where) {
		if (TextUtils.isEmpty(this.accountWhere)) {
			return where;
		}
		if (TextUtils.isEmpty(where)) {
			return this.accountWhere;
		}
		return where + " and (" + this.accountWhere + ")";
	}
	
}
