/*
 * Holds integration options in one lazily created instance, storing every value in a map keyed by
 * the option constant's name. The constructor installs defaults: SIM contact backup on, sdcard
 * phone type LeSync and calendar sync off. Typed getters read the map back and return false
 * whenever the stored value is missing or of another type.
 */
package com.lenovo.leos.cloud.lcp.wrap;

import java.util.HashMap;
import java.util.Map;

/**
 * 集成参数，则必须通过该类定义。<br>
 * 定义格式如bool aaa() bool aaa(test_bool)，其中aaa是objname，后者无参数是get结果,有参数是setoption
 */
public class LCPOptions {
    public enum MobilePhoneTypeName{
        LeSync,
        ChinaMobile,
        ChinaTelecom,
    }
    
    enum OpName{
        BackupSimCardContact,
        BackupSyncTypeSdcard,
        CalendarSupportSync,
    }
    
    protected LCPOptions(){
            optionsDefaultValue();
    }
    /**
     * Called from the constructor, so a subclass override runs before the subclass's own field
     * initializers.
     */
    protected void optionsDefaultValue(){
        backupSimCardContact(true);
        backupLeSyncSdcard(LCPOptions.MobilePhoneTypeName.LeSync);
        setCalendarSupportSync(false);
    }

    private static LCPOptions inst;

    public static LCPOptions I() {
        synchronized(LCPOptions.class){
            if(inst == null)
            {
                inst = new LCPOptions();
            }
        }
        return inst;
    }

    Map<String,Object> options = new HashMap<String,Object>();
        
    void setBool(OpName objname,boolean boolValue){
        setObj(objname, boolValue);
    }
    /**
     * A stored false and a missing or non-Boolean entry give the same result, so false cannot tell
     * them apart.
     */
    boolean getBool(OpName objname){
        Object obj = getObj(objname);
        if (obj != null && obj instanceof Boolean) {
            return (Boolean) obj;
        }
        return false;
    }
    
    /**
     * A null name is ignored without error; a null value is stored and later reads as missing.
     */
    void setObj(LCPOptions.OpName objname,Object object){
        if (objname != null) {
            String objNameStr = objname.toString();
            options.put(objNameStr, object);
        }
    }
    Object getObj(OpName objname){
        Object retObj = null;
        if (objname != null) {
            String objNameStr = objname.toString();
            if (options.containsKey(objNameStr)) {
                retObj = options.get(objNameStr);
            }
        }
        return retObj;
    }
    public void backupSimCardContact(boolean backupOrNot){
        setBool(OpName.BackupSimCardContact, backupOrNot);
    }
    public void setCalendarSupportSync(boolean isSupport) {
        setBool(OpName.CalendarSupportSync, isSupport);
    }
    public boolean isCalendarSupportSync() {
        return getBool(OpName.CalendarSupportSync);
    }
    public boolean backupSimCardContact(){
        return getBool(OpName.BackupSimCardContact);
    }
    /**
     * Exactly one of the three is...Sdcard checks is true for a non-null type; passing null stores
     * null and makes all three return false.
     */
    public void backupLeSyncSdcard(MobilePhoneTypeName mobileTypeName){
        setObj(OpName.BackupSyncTypeSdcard, mobileTypeName);
    }
    /**
     * With the default LeSync this returns true, while isChinaMobileSdcard and
     * isChinaTelecomSdcard return false.
     */
    public boolean isLeSyncSdcard(){
        Object obj = getObj(OpName.BackupSyncTypeSdcard);
        if (obj != null && obj instanceof MobilePhoneTypeName) {
            MobilePhoneTypeName mobileTypeName = (MobilePhoneTypeName) obj;
            return mobileTypeName == LCPOptions.MobilePhoneTypeName.LeSync;
        }
        return false;
    }
    public boolean isChinaMobileSdcard(){
        Object obj = getObj(OpName.BackupSyncTypeSdcard);
        if (obj != null && obj instanceof MobilePhoneTypeName) {
            MobilePhoneTypeName mobileTypeName = (MobilePhoneTypeName) obj;
            return mobileTypeName == LCPOptions.MobilePhoneTypeName.ChinaMobile;
        }
        return false;
    }
    public boolean isChinaTelecomSdcard(){
        Object obj = getObj(OpName.BackupSyncTypeSdcard);
        if (obj != null && obj instanceof MobilePhoneTypeName) {
            MobilePhoneTypeName mobileTypeName = (MobilePhoneTypeName) obj;
            return mobileTypeName == LCPOptions.MobilePhoneTypeName.ChinaTelecom;
        }
        return false;
    }
}
