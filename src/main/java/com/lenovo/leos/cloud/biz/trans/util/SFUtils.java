/*
 * Checks whether a scanned code string is Base64 whose decoded text holds '#'-separated fields
 * with an integer first field. A null input, empty decoded data, or any decode or parse exception
 * gives false, and exceptions are also logged.
 */
package com.lenovo.leos.cloud.biz.trans.util;

import android.util.Base64;

public class SFUtils{
    private static final String TAG = "SFUtils";

    private static LogUtils mLog = LogUtils.getLogUtils();
    public static boolean checkQrCode(String result) {
		if(result==null) {
    		return false;
    	}
    	try{
	    	byte[] decoded = Base64.decode(result, Base64.DEFAULT);
	    	if(decoded.length > 0){
	    		// decoded data is '#'-separated and starts with a number
	    		String dataStr = new String(decoded);
	    		// Requires a '#' after at least one character, so "#5" fails while "12#abc"
	    		// passes.
	    		if(dataStr.indexOf("#") > 0){
	    			String[] dataStrs = dataStr.split("#");
	    			if(dataStrs.length > 0){
	    				// The parsed value is discarded; the call only serves to throw, so a first
	    				// field such as "ab" in "ab#1" reaches the catch and returns false.
	    				Integer.parseInt(dataStrs[0]);
	    				return true;
	    			} else {
	    				return false;
	    			}
	    		} else {
	    			return false;
	    		}
	    	} 		
    	} catch (Exception e){
    		mLog.printAndSave(TAG,e.toString()+" message "+e.getMessage());
    		return false;
    	}
    	return false;
    }  
}
