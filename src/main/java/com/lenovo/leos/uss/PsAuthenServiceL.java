/*
 * Facade that, on every call, asks PsUssUtil whether the framework package is installed. If it is,
 * the call goes to the push package's PsAuthenServiceL; otherwise it goes to the uss.push version
 * of the same methods. Because the check is repeated per call, status, tokens and last-error reads
 * may come from different backends if the package is installed or removed in between. Listener
 * forms wrap the caller's OnAuthenListener in the chosen backend's listener type and forward its
 * result unchanged.
 */
package com.lenovo.leos.uss;

import android.content.Context;
import android.text.TextUtils;

public class PsAuthenServiceL {
    public final static String ACCOUNT_MSISDN = "msisdn";
    public final static String ACCOUNT_EMAIL = "email";
    
    public final static int LENOVOUSER_ONLINE = 2;
    public final static int LENOVOUSER_OFFLINE = 1;
	private static final String TAG = "RK_PUSHSDK";
	
	public static interface OnAuthenListener {
		public void onFinished(boolean result, String desc);
	}
	
	private static String mErrorCode = null;
	private static String mErrorString = null;
	
	public static int getStatus(Context ct) {
		if(PsUssUtil.isInstallLenovoFrameICS(ct)){
		    return com.lenovo.leos.push.PsAuthenServiceL.getStatus(ct);
		}else{
			return com.lenovo.leos.uss.push.PsAuthenServiceL.getStatus(ct);
		}

    }
	
    public static String getType(Context context) {
		if(PsUssUtil.isInstallLenovoFrameICS(context)){
	    return getAccountType(context);
	}else{
	    return com.lenovo.leos.uss.push.PsAuthenServiceL.getType(context);
	}
	
    }
    
    
    public static String getUserName(Context ct) 
    {
		if(PsUssUtil.isInstallLenovoFrameICS(ct)){
		    return com.lenovo.leos.push.PsAuthenServiceL.getUserName(ct);
		}else{
			return com.lenovo.leos.uss.push.PsAuthenServiceL.getUserName(ct);
		}
    }
    
    /**
     * Token from the latest getStData call for the contact service caller. It is null before any
     * such call, or when that call failed, and the other getStData forms never update it.
     */
    private static String contactLpsust = null;
    public static String getContactLpsust(){
	
	return contactLpsust;
    }
    public static String getStData(Context ct, String caller) {
		boolean bICS = PsUssUtil.isInstallLenovoFrameICS(ct);
		String strTempLpsust = null;
		// Only this caller's token is remembered: contactLpsust is reset to "" and then replaced
		// by the backend result, which may be null.
		if(TextUtils.equals("contact.cloud.lps.lenovo.com", caller)){
		// contact service: keep the st for getContactLpsust()
		    contactLpsust = "";
		    if(bICS){
			contactLpsust = com.lenovo.leos.push.PsAuthenServiceL.getStData(ct, caller);
		    }else{
			contactLpsust = com.lenovo.leos.uss.push.PsAuthenServiceL.getStData(ct, caller);
		    }
		    strTempLpsust = contactLpsust;
		}else{
		    if(bICS){
			strTempLpsust = com.lenovo.leos.push.PsAuthenServiceL.getStData(ct, caller);
		    }else{
			strTempLpsust = com.lenovo.leos.uss.push.PsAuthenServiceL.getStData(ct, caller);
		    }
		}
		return strTempLpsust;
    }
    
    
    /*for caller refresh st*/
    public static String getStData(Context ct, String caller,boolean refreshSt) {
		if(PsUssUtil.isInstallLenovoFrameICS(ct)){
		    return com.lenovo.leos.push.PsAuthenServiceL.getStData(ct, caller,refreshSt);
		}else{
			return com.lenovo.leos.uss.push.PsAuthenServiceL.getStData(ct, caller,refreshSt);
		}
        

    }
    
    
    /**
     * Returns at once; the forwarded listener runs on whatever thread the backend uses, which for
     * the push backend is a new worker thread.
     */
    public static void getStData(final Context ct, final String caller, final OnAuthenListener listener) {
		if(PsUssUtil.isInstallLenovoFrameICS(ct)){
		    final OnAuthenListener fcallback=listener;
		    com.lenovo.leos.push.PsAuthenServiceL.getStData(ct, caller,new com.lenovo.leos.push.PsAuthenServiceL.OnAuthenListener(){
			    public void onFinished(boolean result, String desc){
	                fcallback.onFinished(result, desc);
	            }
			});
		}else{
			final OnAuthenListener fcallback=listener;
			com.lenovo.leos.uss.push.PsAuthenServiceL.getStData(ct, caller,new com.lenovo.leos.uss.push.PsAuthenServiceL.OnAuthenListener(){
			    public void onFinished(boolean result, String desc){
	                fcallback.onFinished(result, desc);
	            }
			});
		}

    }
    
public static void getStData(final Context ct, final String caller, final OnAuthenListener listener,final boolean flag) {
        
		if(PsUssUtil.isInstallLenovoFrameICS(ct)){
		    final OnAuthenListener fcallback=listener;
		    
		    com.lenovo.leos.push.PsAuthenServiceL.getStData(ct, caller,new com.lenovo.leos.push.PsAuthenServiceL.OnAuthenListener(){
			    public void onFinished(boolean result, String desc){
	                fcallback.onFinished(result, desc);
	            }
			},flag);
		}else{
			final OnAuthenListener fcallback=listener;
			com.lenovo.leos.uss.push.PsAuthenServiceL.getStData(ct, caller,new com.lenovo.leos.uss.push.PsAuthenServiceL.OnAuthenListener(){
			    public void onFinished(boolean result, String desc){
	                fcallback.onFinished(result, desc);
	            }
			},flag);
		}
    }
    
    /**
     * Reads the error kept by the currently selected backend, so it reflects an earlier getStData
     * only if the same backend served that call.
     */
    public static String getLastError(Context context)
    {
		if(PsUssUtil.isInstallLenovoFrameICS(context)){
		    return com.lenovo.leos.push.PsAuthenServiceL.getLastError();
		}else{
			return com.lenovo.leos.uss.push.PsAuthenServiceL.getLastError();
		}
    }
    public static String getLastErrorString(Context context)
    {
		if(PsUssUtil.isInstallLenovoFrameICS(context)){
		    return com.lenovo.leos.push.PsAuthenServiceL.getLastErrorString();
		}else{
			return com.lenovo.leos.uss.push.PsAuthenServiceL.getLastErrorString();
		}
    }
    
    
    
    
    
    
    /**
     * Classifies the signed-in name: one containing "@", e.g. "a@b", is ACCOUNT_EMAIL; one that
     * parses as a long, e.g. "12345", is ACCOUNT_MSISDN; no user yields null.
     */
    private static String getAccountType(Context ct) {
        try {
            String  name = getUserName(ct);
            if (name == null)
                return null;
            else {
                if (name.indexOf("@") >= 0) 
                    return ACCOUNT_EMAIL;
                else {
                    // Parsed only to test the format; a name such as "abc" throws
                    // NumberFormatException, and the catch returns null.
                    Long.parseLong(name);
                    return ACCOUNT_MSISDN;
                }                
            }        
    
        } catch (Exception e) {
            return null;
        }  
    }
    
    /**
     * True only when getStatus reports LENOVOUSER_ONLINE; any other value from the backend counts
     * as offline.
     */
    public static boolean isOnline(Context ct) {
        if (getStatus(ct) == LENOVOUSER_ONLINE)
        	return true;
        else
        	return false;
    }
    
}
