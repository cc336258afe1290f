/*
 * Holds the metadata of one SD-card backup package and turns it into the text
 * "local_catogary:<moduleName>;local_time:<backupTime>;local_number:<dataNumber>", whose UTF-8
 * bytes PackageFileWriter stores as the "info.mt" entry. SDcardBackupRecordFinder parses that text
 * back by splitting on ";" and then on ":".
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

public class SdcardBackupMetaInfo{

    public String moduleName;
    public long backupTime;
    public int dataNumber;
    public String fileFullPath;

    public static final String ELEMENT_SEPERATOR = ";";
    public static final String VALUE_SEPERATOR = ":";

    public static final String LOCAL_CATOGARY = "local_catogary";
    public static final String LOCAL_TIME = "local_time";
    public static final String LOCAL_NUMBER = "local_number";

    /**
     * Example: moduleName "sms", backupTime 1000 and dataNumber 5 give
     * "local_catogary:sms;local_time:1000;local_number:5". The finder accepts the text only when
     * splitting on ";" gives exactly three parts, so moduleName must not contain ";".
     */
    public String toString() {
        return LOCAL_CATOGARY + VALUE_SEPERATOR + moduleName
                + ELEMENT_SEPERATOR + LOCAL_TIME + VALUE_SEPERATOR + backupTime
                + ELEMENT_SEPERATOR + LOCAL_NUMBER + VALUE_SEPERATOR  + dataNumber;
    }

    public byte[] toBytes() {
        try {
            return toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
            // Java always supports UTF-8, so this branch is not expected to run; rethrowing it
            // unchecked spares callers a throws clause.
            throw new IllegalArgumentException(e);
        }
    }

}
