/*
 * Reads the first account of one fixed account type from the platform AccountManager to report
 * sign-in state and user name, and fetches service tokens for that account with blocking calls. A
 * token starting with "USS" counts as a failure. Its code, and a localized message taken from
 * another installed package's resources, go into the static mErrorCode and mErrorString, so each
 * fetch overwrites what the last one left. The callback variants start a new thread per call, pass
 * the work to StUtils.bindUser and report through OnAuthenListener on that thread.
 */
package com.lenovo.leos.push;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class PsAuthenServiceL {
	
	private final static String PUSH_ENGINE = "com.lenovo.lsf";
	private final static String LENOVO_USER = "com.lenovo.leos.pushsetting";
	private static final String TAG = "RK_PUSHSDK";
	private static final String TGG = "PsAuthenServiceL";

    /**
     * Passed to both getAccountsByType and invalidateAuthToken, so cache invalidation targets the
     * same account type getAccount reads.
     */
    private static final String accountType = "com.lenovo.lsf.account";
    
    public static final int LENOVOUSER_ONLINE = 2;
    public static final int LENOVOUSER_OFFLINE = 1;
    public static final String ACCOUNT_MSISDN = "msisdn";
    public static final String ACCOUNT_EMAIL = "email";
    
    /**
     * Written by each token fetch and read back by getLastError; with fetches on several threads,
     * the last one to finish wins.
     */
    static String mErrorCode = null;
    static String mErrorString = null;
    
    public static int getStatus(Context ct) {
    	Account account = getAccount(ct);
    	if (account == null)
    		return LENOVOUSER_OFFLINE;
    	else
    		return LENOVOUSER_ONLINE;

    }
    public static String getUserName(Context ct) 
    {
    	Account account = getAccount(ct);
    	if (account == null)
    		return null;
    	else
    		return account.name;
    }
    
    /**
     * The token type is the caller's package name prefixed with "_MD5::", so each package gets its
     * own token. Once read, the token is invalidated in the AccountManager cache so the next call
     * fetches a fresh one. Any exception yields null.
     */
    public static String getMD5AuthToken(Context ct,String callerPkgName) {
         String token = null;
         try {
         	AccountManager mAccountManager = AccountManager.get(ct);
         	Account account = getAccount(ct);
         	if (account == null)
         		return null;
         	else
         		token = mAccountManager.blockingGetAuthToken(account, "_MD5::" + callerPkgName, false);
         	    mAccountManager.invalidateAuthToken(accountType, token);
         } catch (Exception e) {
         	 e.printStackTrace();
        	 return null;
         }

         return token;
    }
    
    /**
     * Blocks until the token for caller arrives, so it should not be called on the main thread.
     */
    public static String getStData(Context ct, String caller) {

		Log.i(TAG, "rid=" + caller);	    
        String token = null;
        try {
        	AccountManager mAccountManager = AccountManager.get(ct);
        	Account account = getAccount(ct);
        	if (account == null)
        		return null;
        	else 
            {
            	token = mAccountManager.blockingGetAuthToken(account, caller, false);
            	// Tokens beginning with "USS" carry an error and make the method return null. The
            	// characters from index 5 on form the code: "USSxx151" gives "151", which
            	// setErrorString maps to psauthen_error7. A null token, or one shorter than three
            	// characters, throws here, and the catch also returns null.
            	if(token.substring(0, 3).equalsIgnoreCase("USS"))
            	{
            		mErrorCode=token.substring(5);
            		setErrorString(ct);
            		token = null;
            	}
            	else
            	{
            		// An empty code matches none of the codes setErrorString checks, so
            		// mErrorString gets the default message even on success.
            		mErrorCode="";
            		setErrorString(ct);
            	}
            }
        	
        } catch (Exception e) {
        	 e.printStackTrace();
        	 return null;
        }

        return token;
        

    }
    
    
    /*for caller refresh st*/
 public static String getStData(Context ct, String caller,boolean refreshSt) {

		Log.i(TAG, "rid=" + caller+",flag="+refreshSt);	    
        String token = null;
        try {
        	AccountManager mAccountManager = AccountManager.get(ct);
        	Account account = getAccount(ct);
        	if (account == null)
        		return null;
        		
        	// Fetching and invalidating first drops the cached token, so the fetch below must
        	// obtain a new one.
        	if(refreshSt){
        		token = mAccountManager.blockingGetAuthToken(account, caller, false);
        		if(token != null)
        		    mAccountManager.invalidateAuthToken(accountType, token);
        	}

        	token = mAccountManager.blockingGetAuthToken(account, caller, false);
        	if(token.substring(0, 3).equalsIgnoreCase("USS")){
        		mErrorCode=token.substring(5);
        		setErrorString(ct);
        		token = null;
        	}
        	else
        	{
        		mErrorCode="";
        		setErrorString(ct);
        	}
        } catch (Exception e) {
        	 e.printStackTrace();
        	 return null;
        }
        return token;
        

    }
    
    /**
     * The listener's result is true when bindUser returns null or "", and desc is that string. The
     * callback runs on the new worker thread. getSign always returns null, so bindUser gets no
     * signature.
     */
    public static void getStData(final Context ct, final String caller, final OnAuthenListener listener) {

    	Log.i(TAG, "rid=" + caller+",Callback");
        new Thread() {
			public void run() {
				String s = StUtils.bindUser(ct, caller, getSign(ct));
				listener.onFinished(TextUtils.isEmpty(s), s);
			}
		}.start();
    }
    
    /**
     * Same as the three-argument form, but flag is passed through to bindUser and nothing is
     * logged.
     */
    public static void getStData(final Context ct, final String caller, final OnAuthenListener listener, final boolean flag) {

    	new Thread() {
			public void run() {
				String s = StUtils.bindUser(ct, caller, getSign(ct),flag);
				listener.onFinished(TextUtils.isEmpty(s), s);
			}
		}.start();
    }
    
    public interface OnAuthenListener 
    {
    	public void onFinished(boolean result, String desc);
    }
    
    /**
     * Needs mErrorCode set first, as both getStData forms do. If the chosen package's resources
     * cannot be loaded, it returns and mErrorString keeps its previous value.
     */
    private static void setErrorString(Context ct)
    {
        Resources resPkg;
        String pkgName;

        PackageManager pkgm;
        
    	try {
    		pkgm = ct.getPackageManager();
            pkgName = getPackageName(ct);
            resPkg = pkgm.getResourcesForApplication(pkgName);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		

        
        int id;
    	if(mErrorCode.equalsIgnoreCase("-1"))
    	{
            // A name missing from that package gives identifier 0, so getString throws, and the
            // calling getStData's catch returns null.
            id = resPkg.getIdentifier(pkgName + ":" + "string" + "/" + "psauthen_error1",null,null);
    		mErrorString = resPkg.getString(id);
    		
    	}
    	else if(mErrorCode.equalsIgnoreCase("101"))
    	{
            id = resPkg.getIdentifier(pkgName + ":" + "string" + "/" + "psauthen_error4",null,null);
    		mErrorString = resPkg.getString(id);
    	}
    	else if(mErrorCode.equalsIgnoreCase("100") || mErrorCode.equalsIgnoreCase("103") || mErrorCode.equalsIgnoreCase("135"))
    	{
            id = resPkg.getIdentifier(pkgName + ":" + "string" + "/" + "psauthen_error3",null,null);
    		mErrorString = resPkg.getString(id);
    	}
    	else if(mErrorCode.equalsIgnoreCase("105"))
    	{
            id = resPkg.getIdentifier(pkgName + ":" + "string" + "/" + "psauthen_error5",null,null);
    		mErrorString = resPkg.getString(id);
    	}
    	else if(mErrorCode.equalsIgnoreCase("111"))
    	{
            id = resPkg.getIdentifier(pkgName + ":" + "string" + "/" +  "psauthen_error6",null,null);
    		mErrorString = resPkg.getString(id);
    	}
    	else if(mErrorCode.equalsIgnoreCase("151"))
    	{
            id = resPkg.getIdentifier(pkgName + ":" + "string" + "/" + "psauthen_error7",null,null);
    		mErrorString = resPkg.getString(id);
    	}
    	else if(mErrorCode.equalsIgnoreCase("200"))
    	{
            id = resPkg.getIdentifier(pkgName + ":" + "string" + "/" +  "psauthen_error8",null,null);
    		mErrorString = resPkg.getString(id);
    	}
    	else if(mErrorCode.equalsIgnoreCase("202"))
    	{
            id = resPkg.getIdentifier(pkgName + ":" + "string" + "/" +  "psauthen_error2",null,null);
    		mErrorString = resPkg.getString(id);
    	}
        else{
            id = resPkg.getIdentifier(pkgName + ":" + "string" + "/" +  "psauthen_error8",null,null);
            mErrorString = resPkg.getString(id);
        }
    	
    }
    
    public static String getLastError()
    {
    	return mErrorCode;
    }
    
    public static String getLastErrorString()
    {
    	return mErrorString;
    }
    
    private static String getSign(Context context) {
		return null;
    }
    
    /**
     * Returns the settings package when it is installed, otherwise the push engine package; this
     * decides whose resources hold the error strings.
     */
    private static String getPackageName(Context ct)
    {
        boolean isPaymenetExist=false;
        List<PackageInfo> apps = ct.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
        Iterator<PackageInfo> iter = apps.iterator();
    
        while(iter.hasNext()) 
        {
             PackageInfo packageinfo = iter.next();
            String packname = packageinfo.packageName;
            if(packname.equals(LENOVO_USER))
            {
                isPaymenetExist=true;
                continue;
            }
            if(packname.equals(LENOVO_USER))
            {
                isPaymenetExist=false;
            }
        }

        String pkgName=PUSH_ENGINE;
        if(isPaymenetExist)
        {
            pkgName=LENOVO_USER;
        }
        else
        {
            pkgName=PUSH_ENGINE;
        }

        return pkgName;
    	
    }
    
    
    /**
     * Only the first account returned is used; null when none of that type exists.
     */
    static Account getAccount(Context ct) {
    	
    	AccountManager manager = AccountManager.get(ct);
    	Account []accounts = manager.getAccountsByType(accountType);
    	if (accounts != null && accounts.length > 0)
    		return accounts[0];
    	else
    		return null;    	
        	
    }
    
}
