/*
 * Restricts raw contact and contact data queries to SIM contacts by adding a SIM filter to the
 * selections the base DAO uses. The filter is built once per process into a static string. It
 * matches account types containing "sim", and it also matches rows where
 * indicate_phone_or_sim_contact is above 0 when a one-time probe finds that column queryable on
 * both the raw contact and data tables. checkAndBuildMTKWhere runs the probe before building the
 * filter, so the column check always comes before filter construction. checkSimCardType uses the
 * same column to assign each contact to one of two SIM card types.
 */
package com.lenovo.leos.cloud.sync.contact.dao.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.RawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;

/**
 * sim卡联系人操作接口的实现类。
 */
public class SimRawContactDaoImpl  extends RawContactDaoImpl{

	/**
	 * Static flags set once per process: whether the probe has run, and whether the column is
	 * supported.
	 */
	private static boolean init_indicate_phone_or_sim_contact = false;
	private static boolean use_indicate_phone_or_sim_contact = false;
	
	/**
	 * Shared SIM filter, null until first built and then reused by every instance.
	 */
	private static String simWhere = null;
	public SimRawContactDaoImpl(Context context,String userId) {
		super(userId);
		this.context = context;
	}
	
	public SimRawContactDaoImpl(Context context){
		this(context, LsfWrapper.getUserName(context));
	}

	
	private synchronized void initSpecialFields(){
		if(!SimRawContactDaoImpl.init_indicate_phone_or_sim_contact){
			//检测是否支持特殊字段 indicate_phone_or_sim_contact 包括RawContact/Data表
			Cursor rawContactCursor = null;
			Cursor dataCursor = null;
			try{
				ContentResolver resolver = context.getContentResolver();
				// Queries with the column in the selection. A provider without the column throws,
				// which leaves the cursor null.
				rawContactCursor = resolver.
						query(CONTENT_URI_RAWCONTACT, rawContactFields, 
								" indicate_phone_or_sim_contact >= 1 ",null, null);
				dataCursor  = resolver.query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, 
								" indicate_phone_or_sim_contact >= 1 ", null, null);
			}catch(Exception e){
				// 查询失败表示不支持该字段
			}finally{
				DBUtil.close(rawContactCursor, dataCursor);
			}
			// The cursors are already closed here; only whether both queries returned a cursor
			// matters.
			if(rawContactCursor!=null && dataCursor!=null){
				//均能查询则表明同时支持
				SimRawContactDaoImpl.use_indicate_phone_or_sim_contact = true;
			}
			SimRawContactDaoImpl.init_indicate_phone_or_sim_contact = true;
		}
	}
	private Context context;
	
	private int one_value = -1;
	private synchronized void checkAndBuildMTKWhere(){
		initSpecialFields();
		// The filter is built only once, so later calls return at once.
		boolean hasSet = (SimRawContactDaoImpl.simWhere!=null);
		if(hasSet){
			return;
		}
		
		StringBuilder simWhereSB = new StringBuilder();
		//支持特殊字段时，account_type 或 indicate_phone_or_sim_contact 任一满足即为sim联系人
		if(isUse_indicate_phone_or_sim_contact()){
			// Produces lower(account_type) like '%sim%' or indicate_phone_or_sim_contact > 0.
			simWhereSB.append(" lower(").append(RawContacts.ACCOUNT_TYPE).append(")")
				.append(" like ").append(" '%").append("sim").append("%'")
				.append(" or " + "indicate_phone_or_sim_contact")
				.append(" > 0");
			one_value = -1; // -1 代表未确定，待确定
		}else{
			simWhereSB.append(" lower(").append(RawContacts.ACCOUNT_TYPE).append(")")
			.append(" like ").append(" '%").append("sim").append("%'");
		}
		SimRawContactDaoImpl.simWhere = simWhereSB.toString();
	}
	
	/**
	 * 获取sim联系人的cursor
	 * @return 限定为sim联系人的查询结果
	 */
	@Override
	protected Cursor getContactCursor(Context context, String selection, String[] selectionArgs,
			String sortOrder) {
		StringBuilder userSelSB = wrapSimWhere(selection);

		String newSelection = userSelSB.toString();

		ContentResolver resolver = context.getContentResolver();
		 return resolver.query(CONTENT_URI_RAWCONTACT, rawContactFields,
				newSelection, selectionArgs, sortOrder);
	}
	
	private StringBuilder wrapSimWhere(String selection){
		// 在用户条件上追加sim联系人条件
		checkAndBuildMTKWhere();
		StringBuilder userSelSB = new StringBuilder();
		// An empty or null selection gives the SIM filter on its own.
		if(TextUtils.isEmpty(selection)){
			userSelSB.append(simWhere);
		}else{
			// The SIM filter is parenthesised because it can contain or. Without the brackets, and
			// binds first, so rows matching the column test would pass whatever the caller's
			// condition.
			userSelSB.append(selection).append(" and (").append(simWhere).append(")");
		}
		
		return userSelSB;
	}
	

	@Override
	public Cursor getAllContactDataCursor(String selection,
			String[] selectionArgs, String sortOrder) {
		StringBuilder userSelSB = wrapSimWhere(selection);
		
		ContentResolver resolver = context.getContentResolver();
		 return resolver.query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields,
		 		userSelSB.toString(), selectionArgs, sortOrder);
	}
	
	
	@Override
	protected String constructGetRawContactCursorByPhoneNoWhere() {
		checkAndBuildMTKWhere();
		StringBuilder getRawContactCursorWhereSB  = new StringBuilder();
		// The caller binds the two placeholders to a mimetype and a data1 value.
		getRawContactCursorWhereSB.append("mimetype = ? and data1 = ? ")
			.append(" and (")
			.append(simWhere)
			.append(")");
		return getRawContactCursorWhereSB.toString();
	}



	@Override
	protected String constructGetRawContactListByPhoneNosWhere(
			String phoneNosStr) {
		checkAndBuildMTKWhere();
		StringBuilder getRawContactCursorWhereSB  = new StringBuilder();
		// phoneNosStr is inserted verbatim between the IN brackets, so it must already be a
		// comma-separated list of values or placeholders.
		getRawContactCursorWhereSB.append("mimetype = ? and data1 in ").append("( ")
			.append(phoneNosStr)
			.append(")  and (")
			.append(simWhere)
			.append(")");
		return getRawContactCursorWhereSB.toString();
	}

	@Override
	protected String constructLoadAllPhoneNo2DisplayNameMapWhere() {
		checkAndBuildMTKWhere();
		StringBuilder getRawContactCursorWhereSB  = new StringBuilder();
		getRawContactCursorWhereSB.append("mimetype = ? ")
			.append(" and (")
			.append(simWhere)
			.append(")");
		return getRawContactCursorWhereSB.toString();
	}



	@Override
	public void fastTraverseVisibleContact(RawContactDao.ContactVisitor cv) {
		fastTraverseVisibleContact(cv, null);
	}

	@Override
	protected String constructQueryRawContactNumberWhere() {
		checkAndBuildMTKWhere();
		StringBuilder queryRawContactNumberWhereSB  = new StringBuilder();
		// Counts only SIM contact rows that are not marked deleted.
		queryRawContactNumberWhereSB.append(" deleted = 0 ")
			.append(" and (")
			.append(simWhere)
			.append(")");
		return queryRawContactNumberWhereSB.toString();
	}



	public boolean isUse_indicate_phone_or_sim_contact() {
		return use_indicate_phone_or_sim_contact;
	}
	
	

	/**
	 * 根据 indicate_phone_or_sim_contact 判断双卡
	 * @param rc 要判断的联系人
	 * @param ic 供回写sim卡类型
	 */
	public void checkSimCardType(RawContact rc,IccContact ic){
		
		// Does nothing unless the probe found the column, and ic then keeps its previous card
		// type.
		if(SimRawContactDaoImpl.use_indicate_phone_or_sim_contact){
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = null;
			
			try{
				int current_value;
				// rc.cid is concatenated into the selection as the row id.
				cursor = resolver.query(CONTENT_URI_RAWCONTACT
						, new String[]{"indicate_phone_or_sim_contact"}
							, " _id = " +rc.cid , null, null);
				if(cursor.moveToNext()){
					current_value = cursor.getInt(0);
					// one_value holds the column value of the first contact this instance checks
					// and anchors the type mapping.
					if(one_value == -1){
						//第一次
						one_value = current_value;
					} 
					LogUtil.d("simcheck", "indicate_phone_or_sim_contact" + ": "+  current_value);
					
					// Worked values with a first value of 1: a contact with 1 gets (1+1)%2 = 0.
					// With 2 the parity differs, so it gets 3%2 = 1. With 3 the value differs but
					// the parity matches, so it gets 3%2 = 1.
					if(current_value!=one_value
						&&(((current_value+1)%2) == (one_value+1)%2)){
						ic.setSimCardType(current_value%2);
					}else{
						current_value += 1;
						ic.setSimCardType(current_value%2);
					}
				}
			}catch(Exception e){
				// Failures, including a null cursor, are only logged, and ic is left unchanged,
				// just as when no row matches.
				LogUtil.d("simcheck", "checkSimCardType " + rc.cid + " exception",e);
			}finally{
				try{
					if(cursor!=null) cursor.close();
				}catch(Exception e){
					//ignored
				}
				
			}
		}
	}
}
