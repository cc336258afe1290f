/*
 * Base class for the MMS cloud protocol messages. It holds the JSON key names that every request
 * and response uses. Its toBytes encodes whatever toString returns. Request subclasses override
 * toString to give their JSON body, so toBytes turns that body into the bytes sent to the server.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public abstract class MmsProtocol implements Protocol{
    /**
     * JSON field names shared by the request builders and response parsers. Renaming a value
     * changes the wire format for every class at once.
     */
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_DATE = "date";
    public static final String KEY_TYPE = "type";
    public static final String KEY_READ = "read";
    public static final String KEY_SERVICE_CENTER = "service_center";
    public static final String KEY_BODY = "body";
    public static final String KEY_SUBJECT = "subject";
    public static final String KEY_LOCKED = "locked";
    public static final String KEY_S_ADD = "s_add";
    public static final String KEY_C_ADD = "c_add";
    public static final String KEY_DIFF = "diff";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_PID = "pid";
    public static final String KEY_DATA = "data";
    public static final String KEY_ADD_NUM = "add_num";
    public static final String KEY_ERROR = "error";
    
    public static final String KEY_PHONE="phone";
    public static final String KEY_STATUS="status";
    public static final String KEY_NUMS="nums";
    public static final String KEY_RESULT = "result";
    public static final String KEY_UPDATE_NUM="update_num";
    public static final String KEY_CLIENT_ID="client_id";
    public static final String KEY_COUNT = "count";
    public static final String KEY_TIMESUM = "timesum";
    public static final String KEY_MONTH = "month";
    public static final String KEY_PHONELIST = "phonelist";
    
    public static final String KEY_RELATED = "related";
    public static final String KEY_ABST = "abst";
    public static final String KEY_MESSAGE_CLASS = "message_class";
    public static final String KEY_MESSAGE_TYPE = "message_type";
    
    /**
     * Top-level keys written by MmsBackupRequest's putNumberToJSONroot, putTimeToJSONroot and
     * putCatogaryToJSONroot.
     */
    public static final String LOCAL_NUMBER = "local_number";
    public static final String LOCAL_TIME = "local_time";
    public static final String LOCAL_CATOGARY = "local_catogary";
    
    @Override
    public byte[] toBytes() {
        // Relies on the subclass's toString giving the exact payload text; the inherited
        // Object.toString would send a class name and hash instead.
        String protocol = toString();
        try {
            return protocol.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback to the default
            // charset is only a guard around the checked exception.
            try {
                return protocol.getBytes(Charset.defaultCharset().name());
            } catch (UnsupportedEncodingException e1) {
                throw new IllegalStateException(e1);
            }
        }

    }
}
