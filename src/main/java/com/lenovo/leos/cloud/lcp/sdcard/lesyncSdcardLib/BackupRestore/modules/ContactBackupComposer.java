/*
 * Backs up phone contacts into Contact/contact.vcf under the parent folder. init() builds a
 * VCardComposer over raw contacts that are not deleted and whose account type is not excluded, and
 * records how many there are. onStart() opens the output file. Each implementComposeOneEntity()
 * call appends one vCard entry until the position reaches that count. onEnd() reports the result,
 * then releases the composers and closes the stream. The static peekTotal() gives an estimate
 * before a backup starts; it uses no account filter and may add SIM contacts.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcard.SimCardComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcard.VCardComposer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.appfeatrue.AppFeatrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Contact的备份类
 */
public class ContactBackupComposer extends Composer{
    private final static String CLASS_TAG = "BackupRestore/ContactBackupComposer";

    private VCardComposer mVCardComposer;
    //增加sim卡联系人
    private SimCardComposer mSimCardComposer = null;
    /**
     * Index of the next vCard entry to write. It is reset in onStart and compared with mCount in
     * isAfterLast.
     */
    private int mCurPosition = 0;
    private int mVCardTotal = 0;

    FileOutputStream mOutStream;
    /**
     * Holds only the vCard contact count from init. SIM contacts are never added here, so onEnd
     * and isAfterLast ignore mSimCardComposer.
     */
    private int mCount;
    /**
     * Account and column filter for the raw_contacts query. It is built once and reused for later
     * calls on this instance.
     */
    private String wherePhone;

    public ContactBackupComposer(Context c) {
        super(c);
    }

    public SimCardComposer getmSimCardComposer(){
        return this.mSimCardComposer;
    }

    public void setmSimCardComposer(SimCardComposer composer){
        this.mSimCardComposer = composer;
    }

    public int getCount() {
        MyLogger.logD(CLASS_TAG, "getCount():" + mCount);
        return this.mCount;
    }

    public int getModuleType(){
        return 1;
    }

    /**
     * The count is taken from the composer's own query result. If init fails, mCount stays 0 and
     * the result is false.
     */
    public boolean init(){
        boolean result = false;

        mCount = 0;
        //初始化 VCardComposer 和计算联系人个数
        mVCardComposer = new VCardComposer(mContext, -1073741824, true);
        if(mVCardComposer.init(ContactsContract.RawContacts.CONTENT_URI, constructQueryRawContactNumberWhere(), null, null)){
            mCount += mVCardComposer.getCount();
            mVCardTotal = mCount;
            result = true;
        }

        MyLogger.logD(CLASS_TAG, "init():" + result + ",count:" + mCount);
        return result;
    }

    public boolean isAfterLast(){
        boolean afterLast = (mCurPosition < mCount ? false  : true);
        MyLogger.logD(CLASS_TAG, "isAfterLast():" + afterLast);
        return afterLast;
    }

    @Override
    protected boolean implementComposeOneEntity() {
        boolean result = false;
        //处理VCardComposer中的联系人
        if(mVCardTotal > 0 && mCurPosition < mVCardTotal){
            LogUtil.d("back9","#implementComposeOneEntity mVCardComposer " + mCurPosition);
            if(mVCardComposer != null && !mVCardComposer.isAfterLast()){
                if( isCancel() )
                return false;
                String contactString = mVCardComposer.createOneEntry();
                if(contactString != null && contactString.length() > 0){
                    if(mOutStream != null){
                        try{
                            // Uses the platform default charset, which Android sets to UTF-8.
                            byte[] data = contactString.getBytes();
                            if( isCancel() )
                                return false;
                            mOutStream.write(data, 0, data.length);
                            result = true;
                        }catch(IOException e){
                            if (mReporter != null) {
                                mReporter.onErr(e);
                            }
                        }catch(Exception e){
                            LogUtil.w(e);
                        }
                    }
                }else{
                    LogUtil.d("implementComposeOneEntity failed","createOneEntry: "+contactString);
                }
                // The position advances even when the entry is empty or the write failed. Without
                // this, isAfterLast would never become true and the loop would not end.
                mCurPosition++;
            }
        }
        MyLogger.logD(CLASS_TAG, "add result:" + result);
        return result;
    }

    @Override
    public final void onStart(){
        // super.onStart runs first, so the reporter is notified even when there are no contacts
        // and no file is opened.
        super.onStart();
        if(getCount() > 0){
            String workFolder = mParentFolderPath + File.separator + "Contact";
            File   dir = new File(workFolder);

            // Locks on the shared Composer class so that concurrent modules creating folders under
            // the same parent do not race in exists/mkdirs.
            synchronized (Composer.class) {
                if(!dir.exists()){
                    if (!dir.mkdirs()) {
                        LogUtil.d("mkdirs fail."+ dir.getAbsolutePath());
                    }
                }
            }

            String fileName = workFolder + File.separator + "contact.vcf";

            try{
                // Truncates any existing contact.vcf. If opening fails, mOutStream stays null and
                // every entity then returns false.
                mOutStream = new FileOutputStream(fileName);
            }catch(Exception e){
                mOutStream = null;
                LogUtil.w(e);
            }

            mCurPosition = 0;
        }
    }

    @Override
    public void onEnd(){
        // The result is reported before the stream is flushed and closed, so the reporter runs
        // while contact.vcf may still be incomplete on disk.
        super.onEnd();

        if(mVCardComposer != null){
            mVCardComposer.terminate();
            mVCardComposer = null;
        }

        if (mSimCardComposer != null) {
            mSimCardComposer.terminate();
        }

        if(mOutStream != null){
            try{
                mOutStream.flush();
                mOutStream.close();
            }catch(IOException e){
                mOutStream = null;
                LogUtil.w(e);
            }catch(Exception e){
                LogUtil.w(e);
            }
        }

    }

    @Override
    public void sendStartBroadcast(){

    }

    @Override
    public void sendFinishBroadcast(){

    }

    public static int peekTotal(Context c){
        //初始化 VCardComposer 和计算联系人个数
        VCardComposer composer = new VCardComposer(c, -1073741824, true);
        int count;
        // This counts every raw contact, with no deleted or account filter, so it can differ from
        // the count init later finds.
        if(composer.init(null, null)) {
            count = composer.getCount();
        }else{
            count = 0;
        }
        composer.terminate();

        //初始化 SimCardComposer 和计算联系人个数
        if(!AppFeatrue.getIndicatePhoneOrSimContact()){
            SimCardComposer simComposer = new SimCardComposer(c, -1073741824, true, false, false);
            // SIM entries are counted only when the feature flag is off. When it is on, SIM
            // contacts are expected to be marked in the indicate_phone_or_sim_contact column
            // instead.
            if(simComposer.init(Uri.parse("content://icc/adn"), null, null, null)) {
                count += simComposer.getCount();
            }
            simComposer.terminate();
        }

        return count;
    }
    /*
     * 拼接字符串供查询raw_contacts表使用
     */
    protected String constructQueryRawContactNumberWhere() {
        // Example: with no column support and a single excluded entry "x", this gives " deleted =
        // 0  and (account_type is null  or  (  1 = 1  and lower(account_type) not like '%x%' ) )".
        checkAndBuildMTKWhere();
        return " deleted = 0 " + " and ("+wherePhone+")";
    }

    /**
     * 设置mtk相关的where语句
     */
    private void checkAndBuildMTKWhere(){     //避免重复查询
        //判断版本是否是有 indicate_phone_or_sim_contact字段判断 raw_contact
        // 能查询到,data能查询到
        if (wherePhone != null) {
            return;
        }
        Cursor raw_contacts = null, data = null;
        try {
            ContentResolver resolver = mContext.getContentResolver();
            // These queries serve only as a probe. If the column is missing, the query throws and
            // its cursor stays null. The cursors are closed at once, and only their nullness is
            // used below.
            raw_contacts = resolver.query(
                    ContactsContract.RawContacts.CONTENT_URI, new String[]{BaseColumns._ID}, " indicate_phone_or_sim_contact >= 1 ", null, null);

            data = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{BaseColumns._ID}, " indicate_phone_or_sim_contact >= 1 ", null, null);
        } catch (Exception e) {
        } finally {
            DBUtil.close(raw_contacts, data);
        }
        StringBuilder builder = new StringBuilder();
        StringBuilder account=buildExcludableAccountWhere();
        // When either probe fails, only the account filter is used. Otherwise rows flagged as SIM
        // contacts (value 1 or more) are also excluded.
        if (raw_contacts == null || data == null) {
            builder.append(account.toString());
        } else {
            builder.append("("+account.toString() + ")");
            builder.append(" and (indicate_phone_or_sim_contact is null or indicate_phone_or_sim_contact < 1)");
        }
        wherePhone = builder.toString();
    }

    public StringBuilder buildExcludableAccountWhere() {
    	// Reads a comma-separated list of account-type substrings from settings, with a built-in
    	// default list.
    	String accountStr = SettingTools.readString("CONTACT_SYNC_EXCLUDABLE_ACCOUNTS2",
                "sim,com.whatsapp,com.whatsapp.w4b,com.android.exchange,com.tencent.mm.account,com.tencent.mobileqq.account,com.lenovo");
        String account = null;
        if (!TextUtils.isEmpty(accountStr)) {
            String[] accountArray = accountStr.split(",");
            for (String accountTemp : accountArray) {
                // Blank entries are skipped. Non-blank entries are used untrimmed, so surrounding
                // spaces become part of the LIKE pattern.
                if (TextUtils.isEmpty(accountTemp.trim())) {
                    continue;
                }
                if (TextUtils.isEmpty(account)) {
                    account = " 1 = 1 ";
                }

                // 转义单引号，避免破坏SQL语句
                account = account + " and lower(account_type) not like '%"+accountTemp.replace("'", "''")+"%'";
            }
        }

        StringBuilder builder = new StringBuilder();
        // If no usable entries remain, the filter falls back to " 1 = 1", which keeps all
        // accounts. Otherwise, rows with a null account type are always kept.
        if(TextUtils.isEmpty(account)) {
            builder.append(" 1 = 1");
        } else {

            builder.append("account_type");
            builder.append(" is null ");
            builder.append(" or ");
            builder.append(" ( ");
            builder.append(account);
            builder.append(" ) ");

        }
        return builder;
    }
}
