/*
 * Abstract base for contact sync protocol messages. It keeps message content in a shared JSON
 * object that subclasses fill or read, and declares the short JSON key names and operation values
 * used in requests and responses. toBytes turns whatever toString returns into the bytes to send,
 * and getResult reads the status code back out of the same root object.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.json.JSONObject;

public abstract class ContactProtocol implements Protocol {
	/**
	 * Shared JSON state for the message: getResult reads from it and subclasses populate it; each
	 * instance starts with an empty object.
	 */
	protected JSONObject root = new JSONObject();

	/**
	 * Client and server id keys, kept distinct from the plain KEY_SID "sid" declared further down.
	 */
	public static final String KEY_C_SID = "csid";
	public static final String KEY_P_SID = "psid";
	
	public static final String KEY_STATE = "state";
	public static final String KEY_NFS_PORTRAIT = "nfs_pt";
	public static final String KEY_RET_LENGTH = "retLength";
	public static final String KEY_PHOTO_LENGTH = "photolength";
	
	@Override
	public byte[] toBytes() {
		// Encodes the output of toString, which this class does not override, so the bytes carry
		// JSON only if a subclass returns root's text from toString.
		final String s = toString();
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			try {
				// The platform default charset is tried only when the UTF-8 lookup throws; if that
				// also fails, the checked exception is rethrown unchecked as
				// IllegalStateException.
				return s.getBytes(Charset.defaultCharset().name());
			} catch (UnsupportedEncodingException e1) {
				throw new IllegalStateException(e1);
			}
		}
	}
	
	// Contact fields
	public static final String KEY_TOTAL = "total";
	public static final String KEY_COUNT = "count";
	public static final String KEY_OFFSET = "offset";
	public static final String KEY_LIMIT = "limit";
	public static final String KEY_STARED = "st";
	public static final String KEY_GROUP = "cg";
	/**
	 * KEY_TITLE reuses "n", so code using either constant reads or writes the same JSON entry.
	 */
	public static final String KEY_NAME = "n";
	public static final String KEY_PHOTO = "p";
	public static final String KEY_PORTRAIT = "pt";
	public static final String KEY_MIMIETYPE = "t";
	public static final String KEY_VALUE = "v";
	
	
	// Client portrait fields
	public static final String KEY_CID = "cid";
	public static final String KEY_LENGTH = "length";
	public static final String KEY_CUR = "cur";
	public static final String KEY_PHOTO_PATH = "path";
	public static final String KEY_CLIENT_PORTRAIT = "cpt";
	public static final String KEY_ERROR = "error";
	public static final String KEY_PHOTO_OBJECT = "key";
	/**
	 * Same text as KEY_ADLER; the two constants address one entry when used on the same object.
	 */
	public static final String KEY_PORTRAIT_ADLER = "adler";
	public static final String KEY_PORTRAIT_LENGTH = "len";
	public static final String KEY_PORTRAIT_NAME = "img";
	public static final String KEY_PORTRAIT_PART_SID = "SID";
	public static final String KEY_PORTRAIT_PART_ADLER = "ADLER";
	
	public static final String KEY_RESULT = "result";
	/**
	 * Success code for getResult. Because optInt yields 0 when "result" is absent or not numeric,
	 * a reply with no result entry also compares equal to this value.
	 */
	public static final int 	VAL_RESULT_0K = 0;
	
	public static final String KEY_UPDATED = "updated";
	public static final String KEY_EXIST = "exist";
	public static final String KEY_NO_CHANGE = "same";
	public static final String KEY_DUP = "dup";
	public static final String KEY_VERSION = "version";
	public static final String KEY_OBJECT = "object_key";
	public static final String KEY_C_ADD = "c_add";		//contact add
	public static final String KEY_C_DEL = "c_del";		//contact delete
	public static final String KEY_S_ADD = "s_add";		//server add
	public static final String KEY_S_DEL = "s_del";		//server delete
	public static final String KEY_C_DIFF = "c_diff";	//contact difference
	public static final String KEY_S_DIFF = "s_diff";	//server difference
	public static final String KEY_DIFF = "diff";	//contact difference
	public static final String KEY_DELETE = "delete";
	public static final String KEY_CONTACT = "ct";
	public static final String KEY_CONTACT_GROUP = "ct_cg";
	public static final String KEY_CRC = "crc";
	public static final String KEY_OPERATION = "op";
	/**
	 * KEY_ADD and VAL_ADD share the text "add", as KEY_DELETE and VAL_DELETE share "delete"; they
	 * differ only in whether they are used as a key or as a value.
	 */
	public static final String KEY_ADD = "add";
	public static final String KEY_ADLER = "adler";
	public static final String KEY_FAIL = "fails";
	public static final String KEY_MERGER_CONTACT = "mc";
	public static final String KEY_MERGER_COUNT = "mcc";
	public static final String KEY_C_EXIST = "cexist";
	public static final String KEY_S_DELETE = "s_delete";
	public static final String KEY_DELETE_EMPTY_CG = "delete_empty_cg";
	public static final String KEY_DEVICE_ID = "device_id";
	public static final String KEY_S_CHECKSUM = "s_checksum";
	
	public static final String KEY_KEYWORD = "keyword";
	public static final String KEY_FIELD = "fs";
	public static final String KEY_PHONE = "phone";
    public static final String KEY_SID = "sid";
    public static final String KEY_PID = "pid";
    public static final String KEY_FLAG = "f";
    public static final String KEY_TITLE = "n";
    
	public static final String VAL_ADD = "add";
	public static final String VAL_DELETE = "delete";
	public static final String VAL_UPDATE = "update";
	
	
	
	/**
	 * Callback that receives one Bundle per call and returns a boolean to whatever drives the
	 * visit.
	 */
	public static interface Visitor{
		boolean onVisit(Bundle bundle);
	}

	/**
	 * Reads the result code from root on each call, so it reflects root's contents at that moment.
	 */
	public int getResult() {
		return root.optInt(KEY_RESULT);
	}
	

	
	
	
	public static final String PREPARE_KEY_NAME	= "name"	;
	public static final String PREPARE_KEY_EMAIL	= "email" ;
	
	/**
	 * Change-type markers for the prepare step, named separately from the add/delete/update
	 * operation values above.
	 */
	public static final String PREPARE_TYPE_ADD		= "ptadd";
	public static final String PREPARE_TYPE_DEL		= "ptdelete";
	public static final String PREPARE_TYPE_MODIF	= "ptmodif";


}
