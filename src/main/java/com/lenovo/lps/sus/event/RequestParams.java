/*
 * Packs six string and three boolean constructor arguments into a map keyed by each parameter's
 * own name, read back by name through get.
 */
package com.lenovo.lps.sus.event;

import java.util.HashMap;
import java.util.Map;

public class RequestParams {
	public Map params = null;
	
	public RequestParams(String myStrParam1, String myStrParam2, String myStrParam3, String myStrParam4, String myStrParam5, String myStrParam6, boolean myBooleanParam1, boolean myBooleanParam2, boolean myBooleanParam3) {
		
		params = new HashMap();
		
		if(params != null){
			params.clear();
			
			params.put("myStrParam1", myStrParam1);
			params.put("myStrParam2", myStrParam2);
			params.put("myStrParam3", myStrParam3);
			params.put("myStrParam4", myStrParam4);
			params.put("myStrParam5", myStrParam5);
			params.put("myStrParam6", myStrParam6);
			// The boolean arguments are autoboxed and stored as Boolean values.
			params.put("myBooleanParam1", myBooleanParam1);
			params.put("myBooleanParam2", myBooleanParam2);
			params.put("myBooleanParam3", myBooleanParam3);
		}
		
	}
	
	/**
	 * Returns null both for a name that was never stored and for a string argument that was passed
	 * as null, so callers cannot tell these apart; the result must be cast by the caller.
	 */
	public Object get(String paramName){
		Object value =  null;
		
		if(params != null){
			value = params.get(paramName);
		}
		
		return value;
	}

}
