/*
 * Holds shared string constants; each is a public static field whose value is its own name in
 * lowercase, except BACKXMLNAME, which holds a file name.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip;

public class BackupXml {
    
    public static String ID = "id";
    
    public static String BACKUPDATE = "backupdate";
    
    public static String DEVICETYPE = "devicetype";
    
    public static String NAME = "name";
    
    public static String ROOT = "root";
    
    public static String APP = "app";
    
    public static String CALENDAR = "calendar";
    
    public static String COMPONENT = "component";
    
    public static String COMPONENT_LIST = "component_list";
    
    public static String MUSIC = "music";
    
    public static String CONTACT = "contact";
    
    /**
     * CONTACTS and CONTACT are separate constants whose values differ only by the trailing s, so
     * using one for the other gives a different string.
     */
    public static String CONTACTS = "contacts";
    
    public static String MMS = "mms";
    
    public static String NOTEBOOK = "notebook";
    
    public static String PICTURE = "picture";
    
    public static String SMS = "sms";
    
    public static String SYSTEM = "system";
    
    public static String FOLDER = "folder";
    
    public static String COUNT = "count";
    
    /**
     * The only value here with a file extension.
     */
    public static String BACKXMLNAME = "backup.xml";
}
