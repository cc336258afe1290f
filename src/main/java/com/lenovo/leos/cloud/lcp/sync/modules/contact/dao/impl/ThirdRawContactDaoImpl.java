/*
 * Narrows the raw contact queries of RawContactDaoImpl to contacts whose account type matches a
 * fixed list of third-party account substrings. On first need it probes whether the contacts
 * provider accepts the indicate_phone_or_sim_contact column, and if so it also excludes phone and
 * SIM contacts. The resulting clause is cached in wherePhone and ANDed into each overridden query
 * and where-builder.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

public class ThirdRawContactDaoImpl extends RawContactDaoImpl {
    /**
     * Null until checkAndBuildThirdWhere first runs; after that it is reused for the life of the
     * instance.
     */
    String wherePhone = null;
    /**
     * Used by the probe and getAllContactDataCursor, while getContactCursor uses the Context it is
     * given.
     */
    private Context context = ContextUtil.getContext();
    public ThirdRawContactDaoImpl(String username) {
        super(username);
    }
    public ThirdRawContactDaoImpl(){
        this(LSFUtil.getUserName());
    }
    
    private void checkAndBuildThirdWhere(){
        if(wherePhone != null){
            return;
        }
        //检查是否支持indicate_phone_or_sim_contact字段
        Cursor first = null;
        Cursor second = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // Only whether each query returned a cursor matters, and both are closed at once. A
            // query that throws leaves its cursor null and the exception is swallowed, so a
            // provider without the column gets the account-only clause.
            first = contentResolver.query(CONTENT_URI_RAWCONTACT, rawContactFields, " indicate_phone_or_sim_contact >= 1 ", null, null);
            second = contentResolver.query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, " indicate_phone_or_sim_contact >= 1 ", null, null);
        } catch (Exception e) {
        }finally{
            DBUtil.close(first, second);
        }
        StringBuilder where = new StringBuilder();
        StringBuilder customAccoutSql = buildThirdAccountWhere();
        // With the column supported the clause reads "(<accounts>) and
        // (indicate_phone_or_sim_contact is null or indicate_phone_or_sim_contact < 1)", so rows
        // without the flag are kept.
        if(first != null && second != null){//有3方联系人帐户，但不包含手机或者SIM卡的免费联系人
            where.append("(").append(customAccoutSql.toString()).append(")").append(" and (indicate_phone_or_sim_contact is null or indicate_phone_or_sim_contact < 1)");
        } else {
            where.append(customAccoutSql.toString());
        }
        wherePhone = where.toString();
    }
    
    
    /**
     * Each nonblank comma-separated entry becomes a substring match on the lowercased
     * account_type, joined by or. For entries a,b the result is " lower(account_type) like '%a%'
     * or  lower(account_type) like '%b%'". With no entries it falls back to " 1 = 1", matching
     * every row.
     */
    public static StringBuilder buildThirdAccountWhere(){
        String tempStr = "com.android.exchange,com.tencent.mm.account,com.tencent.mobileqq.account,com.lenovo";
        String accountWhere = "";
        if(!TextUtils.isEmpty(tempStr)){
            String [] accounts = tempStr.split(",");
            for(String temp : accounts){
                if(!TextUtils.isEmpty(temp.trim())){
                    if(!TextUtils.isEmpty(accountWhere)){
                        accountWhere += " or ";
                    }
                    accountWhere += " lower(account_type) like '%" + temp + "%'";
                }
            }
        }
        StringBuilder where = new StringBuilder();
        if (TextUtils.isEmpty(accountWhere)) {
            where.append(" 1 = 1");
        } else {
            where.append(accountWhere);
        }
        return where;
    }
    
    @Override
    protected Cursor getContactCursor(Context ctx, String where, String[] selectionArgs, String sortOrder) {
        where = wrapPhoneWhere(where);
        return ctx.getContentResolver().query(CONTENT_URI_RAWCONTACT, rawContactFields, where, selectionArgs, sortOrder);
    }

    /**
     * Parenthesizing both sides keeps the or terms of wherePhone from mixing with the caller's
     * condition. For "deleted = 0" the result is "(deleted = 0) and (<account clause>)", and an
     * empty where yields the account clause alone.
     */
    private String wrapPhoneWhere(String where) {
        checkAndBuildThirdWhere();
        where = TextUtils.isEmpty(where) ? wherePhone : "(" + where + ")" + " and (" + wherePhone + ")";
        return where;
    }

    @Override
    protected Cursor getAllContactDataCursor(String selection, String[] selectionArgs, String sortOrder) {
        selection = wrapPhoneWhere(selection);
        return context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, selection, selectionArgs, sortOrder);
    }
    
    @Override
	protected String constructGetRawContactCursorByPhoneNoWhere() {
        // Needs two selection args, the mimetype and then the phone number.
        checkAndBuildThirdWhere();
        return "mimetype = ? and data1 = ? " + " and (" +wherePhone+")";
    }

    @Override
	protected String constructGetRawContactListByPhoneNosWhere(String phoneNos) {
        checkAndBuildThirdWhere();
        // phoneNos is pasted into the IN list as given, so it must already be a comma-separated
        // list of quoted values or placeholders.
        return  "mimetype = ? and data1 in ( "+phoneNos+") " + " and ("+wherePhone+")";
    }
    
    @Override
	protected String constructLoadAllPhoneNo2DisplayNameMapWhere() {
        checkAndBuildThirdWhere();
        return  "mimetype = ? " + " and ("+wherePhone+")";
    }
    
    @Override
	protected String constructQueryRawContactNumberWhere(){
        checkAndBuildThirdWhere();
        return " deleted = 0 " + " and ("+wherePhone+")";
    }
    
    @Override
    protected String wrapClearWhere(String clearWhere) {
        // The caller's clause is used without parentheses or an empty check, so it must be
        // non-empty and already grouped if it contains or.
        checkAndBuildThirdWhere();
        return clearWhere + " and ("+wherePhone+")"; 
    }
}
