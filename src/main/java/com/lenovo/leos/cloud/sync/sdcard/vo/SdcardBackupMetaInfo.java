/*
 * Holds the module name, backup time and item count of one sdcard backup, and flattens them into
 * one line of key:value pairs joined by semicolons, as text or as bytes.
 */
package com.lenovo.leos.cloud.sync.sdcard.vo;

public class SdcardBackupMetaInfo {
    public static final String LOCAL_CATOGARY = "local_catogary";
    public static final String LOCAL_TIME = "local_time";
    public static final String LOCAL_NUMBER = "local_number";
    public static final String ELEMENT_SEPERATOR=";";
    public static final String VALUE_SEPERATOR=":";
    public String moduleName;
    public long backupTime;
    public int dataNumber;
    /**
     * Example: moduleName "sms", backupTime 100 and dataNumber 5 give
     * local_catogary:sms;local_time:100;local_number:5, and a null moduleName is written as null.
     */
    public String toString(){
        StringBuffer sb=new StringBuffer();
        sb.append(LOCAL_CATOGARY).append(VALUE_SEPERATOR).append(moduleName);
        sb.append(ELEMENT_SEPERATOR);
        sb.append(LOCAL_TIME).append(VALUE_SEPERATOR).append(backupTime);
        sb.append(ELEMENT_SEPERATOR);
        sb.append(LOCAL_NUMBER).append(VALUE_SEPERATOR).append(dataNumber);
        return sb.toString();
    }
    
    public byte[] toBytes(){
        // getBytes with no argument encodes with the platform default charset.
        return toString().getBytes();
    }
}
