/*
 * Wraps account calls to LsfWrapper for one activity. The two check methods start a new thread
 * that runs checkThenDo: a logged-out user goes to the supplied fallback, otherwise a service
 * token is taken from the cache or, failing that, from the server. Every callback result is
 * delivered through runOnUI on the activity's UI thread. The authentication path posts authConfirm
 * to the UI thread, where asyncGetST's listener hands the result to onLsfGetSTFinished.
 */
package com.lenovo.leos.cloud.lcp.wrap;

import android.app.Activity;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LenovoPsService;

public class LCPAccount {
    /**
     * Error codes passed to Callback.onFail: here CONNECT means logged in without a usable token,
     * CANCEL a cancelled sign-in, and SERVER a failed token request or a logged-out check.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ERROR_CONNECT = 1;
    public static final int CODE_ERROR_CANCEL = 2;
    public static final int CODE_ERROR_SERVER = 3;
    public static final int CODE_ERROR_NONE = 4;

    public interface Callback {
        void onSuccess( String st);
        void onFail(int errCode, String errMsg);
    }
    
    final static String TAG = "LCPAccount";
    
    Activity activity;
    /**
     * Realm used for every token call; accountGUI passes the same text as a literal, so the two
     * must be changed together.
     */
    String realmId = "contact.cloud.sync.example";
    
    public LCPAccount(Activity activity) {
        this.activity =  activity;
    }
    
    /**
     * 在新线程中检查登录状态，未登录时发起认证，结果通过callback在UI线程返回（activity已结束时不返回）.
     * @param callback
     */
    public void checkLoginAndAuthThenDo(final Callback callback, final LenovoPsService.LsfOnThirdLoginListener lsfOnThirdLoginListener){
        // Each call starts its own thread; the callback still arrives on the UI thread via
        // runOnUI.
        new Thread(){
            public void run() {
                statusCheckAndConfimThenDo(callback, lsfOnThirdLoginListener);
            };
        }.start();
    }
    /**
     * 在新线程中检查登录状态，结果通过callback在UI线程返回（activity已结束时不返回）.
     * @param callback
     */
    public void checkLoginThenDo(final Callback callback){
        new Thread(){
            public void run() {
                statusCheckThenDo(callback);
            };
        }.start();
    }
    /**
     * 同步调用，检查账号是否登录.
     * @return
     */
    public boolean isOnline(){
        return LsfWrapper.isUserLogin();
    }
    
    /**
     * 主动弹出LSF界面
     */
    public void accountGUI(final LenovoPsService.LsfOnThirdLoginListener lsfOnThirdLoginListener){
        LsfWrapper.showAccountPage(activity, "contact.cloud.sync.example", lsfOnThirdLoginListener);
    }
    /**
     * 从服务器获取lpust
     * @return
     */
    public String lpust(){
        return LsfWrapper.getServerST(realmId);
    }
    /**
     * 获取lpust
     */
    public String lpust(boolean fromServer){
        return LsfWrapper.getST(realmId, fromServer);
    }
    
    public String userId(){
        return LsfWrapper.getUserName();
    }
    
    /**
     * Reached through onAuthConfirm, so it runs on the UI thread.
     */
    void authConfirm(final Callback callback, final LenovoPsService.LsfOnThirdLoginListener lsfOnThirdLoginListener){
        LogUtil.d(TAG, "loginRequired");
            LenovoPsService.LsfOnAuthenListener authenListener = new LenovoPsService.LsfOnAuthenListener() {
                @Override
                public void onFinished(boolean getStData, String st) {
                    LogUtil.d(TAG, "getStData onFinished, getStData ok = " + getStData);
                    onLsfGetSTFinished(callback,getStData,st);
                }
            };
            LsfWrapper.asyncGetST(activity, realmId, authenListener, false, lsfOnThirdLoginListener);
    }
    void onLsfGetSTFinished(final Callback callback, boolean getStData, String st){
        // The "cancel" text is checked first, so it reports CODE_ERROR_CANCEL even when getStData
        // is true.
        if("cancel".equals(st)){
            onOffline(CODE_ERROR_CANCEL, "", callback);
        }else if(getStData){
            onOnline(st,callback);
        }else{
            String lsfGetCurrentResult = LsfWrapper.getLastErrorString();
            // Falls back to an empty message so onFail never receives null here.
            onOffline(CODE_ERROR_SERVER, lsfGetCurrentResult==null ? "" : lsfGetCurrentResult, callback);
        }        
    }
    
    void statusCheckAndConfimThenDo(final Callback callback, final LenovoPsService.LsfOnThirdLoginListener lsfOnThirdLoginListener){
        checkThenDo(new Runnable() {
            @Override
            public void run() {
                onAuthConfirm(callback, lsfOnThirdLoginListener);
            }
        }, callback);
    }
    /**
     * Unlike the confirming variant, a logged-out user gets CODE_ERROR_SERVER with the last error
     * text and no sign-in screen is shown.
     */
    void statusCheckThenDo(final Callback callback){
        checkThenDo(new Runnable() {
            @Override
            public void run() {
                String lsfGetCurrentResult = LsfWrapper.getLastErrorString();
                onOffline(CODE_ERROR_SERVER, lsfGetCurrentResult==null ? "" : lsfGetCurrentResult, callback);
            }
        }, callback);
    }
    void checkThenDo(Runnable runWhenServerRetN, final Callback callback){
            if (! LsfWrapper.isUserLogin()) {
                runWhenServerRetN.run();
            }else {
                String st = LsfWrapper.getCachedST(realmId);
                // A token shorter than 10 characters counts as missing: e.g. a cached "abc"
                // triggers a server fetch, and if that also returns null the caller gets
                // CODE_ERROR_CONNECT.
                if (st==null||st.length()<10) {
                    st = LsfWrapper.getServerST(realmId);
                    if (st==null||st.length()<10) {
                        onOffline(CODE_ERROR_CONNECT, "The lenovo ID is online but can't get st. Try later or sign out login again.", callback);
                    }else {
                        onOnline(st,callback);
                    }
                }else {
                    onOnline(st,callback);
                }
        }
    }
    void onOnline(final String lpsust, final Callback callback){
        runOnUI(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(lpsust);
            }
        });
    }
    void onOffline(final int code, final String errMsg, final Callback callback){
        runOnUI(new Runnable(){
            @Override
            public void run() {
                callback.onFail(code, errMsg);
            }
        });
    }
    void onAuthConfirm(final Callback callback, final LenovoPsService.LsfOnThirdLoginListener lsfOnThirdLoginListener){
        runOnUI(new Runnable() {
            @Override
            public void run() {
                authConfirm(callback, lsfOnThirdLoginListener);
            }
        });
    }
    /**
     * When the activity is null or finishing the runnable is dropped, so neither onSuccess nor
     * onFail is called and no sign-in screen appears.
     */
    void runOnUI(Runnable runnable){
        if (activity !=null && !activity.isFinishing()) {
            activity.runOnUiThread(runnable);
        }
    }
}
