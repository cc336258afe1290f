/*
 * Wraps a JSONTokener with one value of lookahead, so a caller can peek at the next JSON value and
 * still read it afterwards with nextValue.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json;

import org.json.JSONException;
import org.json.JSONTokener;

public class BackableJSONToken {
	JSONTokener mJsonToken;
    Object mPreObj;
    public BackableJSONToken(String json){
    	mJsonToken = new JSONTokener(json);
    }
    public Object nextValue() throws JSONException {
    	Object obj;
    	if(mPreObj == null){
    		obj = mJsonToken.nextValue();
    	}else{
    		obj = mPreObj;
    		mPreObj = null;
    	}
    	return obj;
    }

    /**
     * Repeated peeks return the same buffered value and do not advance the tokener.
     */
    public Object peekValue() throws JSONException {
      if(mPreObj == null){
    	  mPreObj = mJsonToken.nextValue();
      }
      return mPreObj;
    }
}
