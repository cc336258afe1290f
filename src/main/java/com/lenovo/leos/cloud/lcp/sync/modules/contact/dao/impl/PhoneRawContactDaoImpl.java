/*
 * Narrows raw contact queries to phone-stored contacts by ANDing each selection with a condition
 * that leaves out excluded account types. The condition is built once, on first use, and kept in a
 * static field shared by all instances. On devices whose provider accepts an
 * indicate_phone_or_sim_contact column, it also keeps only rows where that column is null or below
 * 1. The overridden query and where-builder hooks each make sure the condition exists before using
 * it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

public class PhoneRawContactDaoImpl extends RawContactDaoImpl {
	
	/**
	 * 手机联系人的过滤条件
	 */
	private static String wherePhone = null; 
	private Context context = ContextUtil.getContext();
	
	
	public PhoneRawContactDaoImpl(){
		this(LSFUtil.getUserName());
	}
	
	public PhoneRawContactDaoImpl(String user){
		super(user);
	}
	
	/**
	 * MTK手机的特殊处理
	 */
	private synchronized void checkAndBuildMTKWhere(){
		
		if(wherePhone != null){ //已经检查过
			return;
		}
		
		Cursor cursor = null;
		Cursor cursor2 = null;
		
		try{
			ContentResolver resolver = context.getContentResolver();
			// Both probe cursors are closed at once; only whether each query returned a cursor is
			// used, and an exception counts as null.
			cursor = resolver.query(CONTENT_URI_RAWCONTACT, rawContactFields, " indicate_phone_or_sim_contact" + " >= 1 ", null, null);
			cursor2 = resolver.query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, " indicate_phone_or_sim_contact" + " >= 1 ", null, null);
			
		}catch(Exception e){
			 //ignore
		}finally{
			DBUtil.close(cursor, cursor2);
		}
		
		StringBuilder whereBuilder = new StringBuilder();
		StringBuilder excludableBuilder = buildExcludableAccountWhere();
		// If either probe fails, the column is taken to be absent and only the account condition
		// applies.
		if(cursor == null || cursor2 == null){
			//不是MTK手机
			whereBuilder.append(excludableBuilder.toString());
		}else{
			//MTK手机：只处理 indicate_phone_or_sim_contact 为空或 < 1 的联系人
			whereBuilder.append("(");
			whereBuilder.append(excludableBuilder.toString());
			whereBuilder.append(")");
			whereBuilder.append(" and (indicate_phone_or_sim_contact is null or indicate_phone_or_sim_contact < 1)");
		}
		wherePhone = whereBuilder.toString();
		LogUtil.devDebug("deleteContact", "checkAndBuildMTKWhere wherePhone:" + wherePhone);
	}

	/**
	 * Each non-blank comma token adds "and lower(account_type) not like '%token%'" after a leading
	 * 1 = 1. For "sim,com.whatsapp" the result is "account_type is null or ( 1 = 1 and ... not
	 * like '%sim%' and ... not like '%com.whatsapp%' )". An empty setting gives " 1 = 1", which
	 * excludes nothing; a null account type always passes.
	 */
	public static StringBuilder buildExcludableAccountWhere() {
		String excludables = SettingTools.readString("CONTACT_SYNC_EXCLUDABLE_ACCOUNTS2", "sim,com.whatsapp,com.whatsapp.w4b,com.android.exchange,com.tencent.mm.account,com.tencent.mobileqq.account,com.lenovo");
		String accountWhere = null;
		if(!TextUtils.isEmpty(excludables)){
			String[] accountTokens = excludables.split(",");
			for(String aount : accountTokens){
				if(!TextUtils.isEmpty(aount.trim())){
					if(TextUtils.isEmpty(accountWhere)){
						accountWhere = " 1 = 1 ";
					}
					accountWhere += (" and lower(" + RawContacts.ACCOUNT_TYPE + ") not like '%" + aount + "%'");
				}
			}
		}
		/*
		 * 排除的账号类型，例如：QQ、微信等
		 * 备份/恢复过滤的账号就是这些
		 */
		StringBuilder whereBuilder = new StringBuilder();
		if(TextUtils.isEmpty(accountWhere)){
			whereBuilder.append(" 1 = 1");
		}else{
			whereBuilder.append(RawContacts.ACCOUNT_TYPE);
			whereBuilder.append(" is null "); //account_type是null，可能是SIM卡联系人
			whereBuilder.append(" or ");
			whereBuilder.append(" ( ");
			whereBuilder.append(accountWhere);
			whereBuilder.append(" ) ");
		}
		return whereBuilder;
	}
	
	@Override
	protected Cursor getContactCursor(Context context, String selection, String[] selectionArgs, String orderBy){
		 String ws = wrapPhoneWhere(selection);
	     return context.getContentResolver().query(CONTENT_URI_RAWCONTACT, rawContactFields, ws, selectionArgs, orderBy);
	}
	
	/**
	 * Example: "deleted=0" becomes "(deleted=0) and (W)", where W is wherePhone; an empty
	 * selection gives W on its own.
	 */
	private String wrapPhoneWhere(String where) {
		checkAndBuildMTKWhere();
		if (TextUtils.isEmpty(where)) {
			return wherePhone;
		}
		return new StringBuilder()
		.append("(").append(where).append(") and (")
		.append(wherePhone).append(")").toString();
	}

	@Override
	protected Cursor getAllContactDataCursor(String where, String[] selectionArgs, String orderBy) {
		try{
			String ws = wrapPhoneWhere(where);
        	return context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, ws, selectionArgs, orderBy); 
        }catch(Exception e){
        	LogUtil.w(e);
        	return null;
        }
	}
	
	@Override
	protected String constructGetRawContactCursorByPhoneNoWhere(){
		checkAndBuildMTKWhere();
		return   Data.MIMETYPE +" = ? and "+ Phone.NUMBER + " = ?  and (" + wherePhone + ")";
	}
	
	/**
	 * phones must already be a formatted SQL list; it is put into the in clause verbatim.
	 */
	protected String constructGetRawContactListByPhoneNosWhere(String phones){
		checkAndBuildMTKWhere();
		return Data.MIMETYPE +" = ? and "+ Phone.NUMBER + " in ( " + phones + ")  and (" + wherePhone + ")";
	}
	
	@Override
	protected String constructLoadAllPhoneNo2DisplayNameMapWhere(){
		checkAndBuildMTKWhere();
		return  Data.MIMETYPE +" = ? " + " and ("+ wherePhone +")";
	}
	
	@Override
	protected String constructQueryRawContactNumberWhere() {
		checkAndBuildMTKWhere();
		return " " + RawContacts.DELETED + " = 0 " + " and ("+ wherePhone +")";
	}
	
	@Override
	protected String wrapClearWhere(String where) {
		checkAndBuildMTKWhere();
		return where + " and ("+ wherePhone +")";
	}

}
