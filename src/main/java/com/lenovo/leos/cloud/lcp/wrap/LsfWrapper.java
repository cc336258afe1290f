/*
 * Wraps an account service, reached through LcpConfigHub, behind static helpers for login status,
 * user identity, account pages and per-realm service tickets, and also handles logout and small
 * preference storage. Ticket requests go from getST to a per-realm STRecord, which chooses between
 * a cached ticket and a fresh one from the server. It bases that choice on the age of the last
 * good fetch and on whether the user name has changed. STRecord keeps its fetch time and user name
 * in preferences through LsfPreference, so both survive restarts. Logout goes through LsfInnor,
 * which uses the system account manager or a local account database, then broadcasts the new
 * status.
 */
package com.lenovo.leos.cloud.lcp.wrap;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lenovo.base.lib.uss.sdac.DeviceDataImpl;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.TimeSpan;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LenovoPsService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LsfWrapper {
    /**
     * Holds a single listener; each call to registerUserChangeListener replaces the previous one
     * rather than adding to a list.
     */
    private static OnUserChangeListener listener;

    private static boolean isLogin;
    private static boolean isWeiXin;
    
    static final String TAG = "LsfWrapper";

    /**
     * One STRecord per realm string, created lazily by stRecord; the map is only touched inside
     * that synchronized method.
     */
    static Map<String, STRecord> STRecords = new HashMap<String, STRecord>();
    
    public interface OnUserChangeListener {
        public void onUserChange();
    }
    
    
    /**
     * Cache key for getRegistLogcation: the user name whose register location is held in
     * currentUserRegisterLocation.
     */
    private static String currentUserName = null;
    private static String currentUserRegisterLocation = null;
    
    public static void registerUserChangeListener(OnUserChangeListener sListener) {
        listener = sListener;
    }

    /**
     * Called from STRecord.needRefresh whenever it sees a different, empty or unknown user, so the
     * listener may fire repeatedly while nobody is logged in.
     */
    public static void notifyUserChange() {
        LogUtil.d(TAG, "notifyUserChange");
        if (listener != null) {
            listener.onUserChange();
        }
    }

    /**
     * Synchronized on the class so two threads asking for the same new realm share one record
     * instead of each creating and storing their own.
     */
    public static synchronized STRecord stRecord(String realm) {
        STRecord strecord = STRecords.get(realm);
        if (null == strecord) {
            strecord = new STRecord(realm);
            STRecords.put(realm, strecord);
        }
        return strecord;
    }

    static public void showAccountPage(Activity currentActivity, String realm, LenovoPsService.LsfOnThirdLoginListener listener) {
        // When nobody is logged in, the realm's fetch time is cleared, so the first cached-ticket
        // request after login goes to the server.
        if (!isUserLogin(currentActivity)) {
            stRecord(realm).resetTime();
        }
        LcpConfigHub.init().getLenovoPsService()
                .showAccountPage(currentActivity, realm, listener);
    }

    static public String showBindPage(Activity currentActivity) {
        return LcpConfigHub.init().getLenovoPsService().showBindPage(currentActivity);
    }

    static public void showAccountPage(Activity currentActivity, LenovoPsService.LsfOnThirdLoginListener listener) {
        showAccountPage(currentActivity, LsfPreference.REALM_CONTACT, listener);
    }

    static public void showAccountPage(Activity currentActivity) {
        showAccountPage(currentActivity, null);
    }

    /**
     * Same reset rule as showAccountPage, then the asynchronous ticket request goes to the
     * service, with results delivered to the given listeners.
     */
    static public void asyncGetST(Context context, String realm, LenovoPsService.LsfOnAuthenListener listenter,
            boolean needTone, LenovoPsService.LsfOnThirdLoginListener lsfOnLoginWithInteractiveListener) {
        if (!isUserLogin(context)) {
            stRecord(realm).resetTime();
        }
        LcpConfigHub.init().getLenovoPsService()
                .getStData(context, realm, listenter, needTone,
                        lsfOnLoginWithInteractiveListener);
    }

    static public String getUserName(Context context) {
        // Falls back to an empty string if the service call throws; the elapsed time is measured
        // but not logged here.
        String result = "";
        TimeSpan timeSpan = TimeSpan.start();
        try {
            result = LcpConfigHub.init().getLenovoPsService()
                    .getUserName(context);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        timeSpan.stop();
        return result;
    }

    static public String getUserId(Context context) {
        // Falls back to "0" if the service call throws, and logs the time the lookup took.
        String result = "0";
        TimeSpan timeSpan = TimeSpan.start();
        try {
            result = LcpConfigHub.init().getLenovoPsService()
                    .getUserId(context);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        timeSpan.stop();
        LogUtil.d(TAG, "LsfWrapper.getUserId timecost \t"
                + timeSpan.wholeSpan());
        return result;
    }

    static public int getUserStatus(Context context) {
        // Defaults to 1 if the service throws, which isUserLogin reads as not logged in, because
        // only status 2 counts as logged in.
        int result = 1;
        TimeSpan timeSpan = TimeSpan.start();
        try {
            result = LcpConfigHub.init().getLenovoPsService()
                    .getStatus(context);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        timeSpan.stop();
        return result;
    }

    static public boolean isUserLogin(Context context) {
        // status 2 means logged in
        return (2 == LsfWrapper.getUserStatus(context));
    }

    /**
     * Returns the register location cached for the current user name and only asks the service
     * again when the name differs from currentUserName. If that call throws, the old location is
     * returned and the name is not updated, so the next call tries again.
     */
    static public String getRegistLogcation(String userId, String sKey) {
        String userName = getUserName();
        if (currentUserName == null || !currentUserName.equals(userName)) {
            try {
                currentUserRegisterLocation = LcpConfigHub.init().getLenovoPsService()
                        .getRegistLogcation(userId, sKey);
                currentUserName = userName;
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        return currentUserRegisterLocation;
    }

    /**
     * Direct service call with no caching rules; bFromServer asks the service for a fresh ticket
     * instead of its stored one. STRecord uses this for both paths.
     */
    static String _getST(Context context, String realm, boolean bFromServer) {
        TimeSpan timeSpan = TimeSpan.start();
        String result = LcpConfigHub.init().getLenovoPsService()
                .getST(context, realm, bFromServer);
        timeSpan.stop();
        LogUtil.d(TAG, "LsfWrapper._getST fromserver:" + bFromServer
                + " timecost \t" + timeSpan.wholeSpan() + " \trealm:" + realm);
        return result;
    }

    static public void printCallStack() {
        StackTraceElement[] ses = Thread.currentThread().getStackTrace();
        for (StackTraceElement se:ses) {
            LogUtil.d(TAG, se.toString());
        }
    }
    
    /**
     * Passes the current login state, looked up through the application context rather than the
     * given context, so STRecord returns null and clears its time when nobody is logged in.
     */
    static public String getST(Context context, String realm,
            boolean bFromServer) {
        return stRecord(realm).getSeriveTicket(context, bFromServer,
                isUserLogin());
    }

    static public String getCachedST(Context context, String realm) {
        return getST(context, realm, false);
    }

    /**
     * The App and Contact helpers both use the contact realm, and the CallLog and Sms helpers both
     * use the sms realm, so each pair shares one STRecord and one cached ticket.
     */
    static public String getST_App(Context context) {
        return getCachedST(context, LsfPreference.REALM_CONTACT);
    }

    static public String getST_CallLog(Context context) {
        return getCachedST(context, LsfPreference.REALM_SMS);
    }

    static public String getST_Contact(Context context) {
        return getCachedST(context, LsfPreference.REALM_CONTACT);
    }

    static public String getST_Sms(Context context) {
        return getCachedST(context, LsfPreference.REALM_SMS);
    }

    static public String getServerST(Context context, String realm) {
        return getST(context, realm, true);
    }

    static public String getServerST_App(Context context) {
        return getServerST(context, LsfPreference.REALM_CONTACT);
    }

    static public String getServerST_CallLog(Context context) {
        return getServerST(context, LsfPreference.REALM_SMS);
    }

    static public String getServerST_Contact(Context context) {
        return getServerST(context, LsfPreference.REALM_CONTACT);
    }

    static public String getServerST_Sms(Context context) {
        return getServerST(context, LsfPreference.REALM_SMS);
    }

    static public String getDeviceId(Context context) {
        return DeviceDataImpl.getDeviceId2(context);
    }

    /**
     * These overloads with no context all resolve the context through ContextUtil.getContext().
     */
    static public String getUserName() {
        return LsfWrapper.getUserName(ContextUtil.getContext());
    }

    static public String getUserId() {
        return LsfWrapper.getUserId(ContextUtil.getContext());
    }

    static public int getUserStatus() {
        return LsfWrapper.getUserStatus(ContextUtil.getContext());
    }

    static public boolean isUserLogin() {
        return LsfWrapper.isUserLogin(ContextUtil.getContext());
    }

    static public String getST(String realm, boolean bFromServer) {
        return LsfWrapper.getST(ContextUtil.getContext(), realm, bFromServer);
    }

    static public String getCachedST(String realm) {
        return LsfWrapper.getCachedST(ContextUtil.getContext(), realm);
    }

    static public String getST_App() {
        return LsfWrapper.getST_App(ContextUtil.getContext());
    }

    static public String getST_CallLog() {
        return LsfWrapper.getST_CallLog(ContextUtil.getContext());
    }

    static public String getST_Contact() {
        return LsfWrapper.getST_Contact(ContextUtil.getContext());
    }

    static public String getST_Sms() {
        return LsfWrapper.getST_Sms(ContextUtil.getContext());
    }

    static public String getServerST(String realm) {
        return LsfWrapper.getServerST(ContextUtil.getContext(), realm);
    }

    static public String getServerST_App() {
        return LsfWrapper.getServerST_App(ContextUtil.getContext());
    }

    static public String getServerST_CallLog() {
        return LsfWrapper.getServerST_CallLog(ContextUtil.getContext());
    }

    static public String getServerST_Contact() {
        return LsfWrapper.getServerST_Contact(ContextUtil.getContext());
    }

    static public String getServerST_Sms() {
        return LsfWrapper.getServerST_Sms(ContextUtil.getContext());
    }

    static public String getDeviceId() {
        return LsfWrapper.getDeviceId(ContextUtil.getContext());
    }

    static public String getLastErrorString() {
        return LcpConfigHub.init().getLenovoPsService().getLastErrorString();
    }

    /**
     * An empty or missing user name means there is no account to remove, so false is returned
     * without touching the framework or the local cache.
     */
    static public boolean logout() {
        String userName = getUserName();
        if (!TextUtils.isEmpty(userName)) {
            return LsfInnor.logout(userName);
        } else {
            return false;
        }
    }

    /**
     * Fetches a contact-realm token with its second argument set to true, then asks the service
     * whether the account is a half account; the service's raw string is returned.
     */
    static public String halfCount(Context context) {
        String token = LcpConfigHub.init().getLenovoPsService()
                .getStData(LsfPreference.REALM_CONTACT, true);
        String result = LcpConfigHub
                .init()
                .getLenovoPsService()
                .showIsHalfAccount(context, LsfPreference.REALM_CONTACT,
                        token);
        return result;
    }

    /**
     * Maps the service reply: "2" means a half account, "1" means a full account, and any other
     * value is also treated as a full account.
     */
    static public boolean isHalfAccount(Context context) {
        String result = halfCount(context);
        if (result.equals("1")) {
            return false;
        } else if (result.equals("2")) {
            return true;
        }
        return false;

    }

    /**
     * Every key is stored with the package name and a dot in front, inside a preference file named
     * after the package plus PREFERENCE_NAME. For the contact realm, the fetch-time key is the
     * package, the realm and PREF_LAST_GETST_TIME joined by dots.
     */
    public static class LsfPreference {
        static String PREFERENCE_NAME = "lsf_wrapper_pref";

        static String packageName;

        /**
         * Caches the package name on first use; while no context is available it stays empty and
         * the lookup is tried again on the next call.
         */
        static public String packageName() {
            if (TextUtils.isEmpty(packageName)) {
                Context context = ContextUtil.getContext();
                if (context != null)
                    packageName = context.getPackageName();
            }
            return packageName;
        }

        static String PREF_LAST_GETST_TIME = "lsf_wrapper_last_getst_time";
        static String PREF_LAST_USER_NAME = "lsf_wrapper_last_username";

        public final static String REALM_CONTACT = "contact.cloud.lps.lenovo.com";
        public final static String REALM_SMS = "sms.cloud.lps.lenovo.com";

        /**
         * Returns 0 when nothing is stored, which STRecord treats as needing a server fetch.
         */
        static public long lastGetSTTime(String realm) {
            return read(realm + "." + PREF_LAST_GETST_TIME, 0L);
        }

        static public void setLastGetSTTime(String realm, long time) {

            save(realm + "." + PREF_LAST_GETST_TIME, time);
        }

        static public String lastUserName() {
            return read(PREF_LAST_USER_NAME, "");
        }

        static public void setLastUserName(String userName) {
            save(PREF_LAST_USER_NAME, userName);
        }

        /**
         * Removes the unprefixed fetch-time key, the fetch-time keys for the two known realms, and
         * the last user name; fetch times stored for any other realm are left in place.
         */
        static public void cleanAllPref() {

            remove(PREF_LAST_GETST_TIME);
            remove(REALM_CONTACT + "." + PREF_LAST_GETST_TIME);
            remove(REALM_SMS + "." + PREF_LAST_GETST_TIME);
            remove(PREF_LAST_USER_NAME);
        }

        /**
         * The declared NameNotFoundException is never thrown by this body itself; callers wrap the
         * call in try/catch anyway.
         */
        static SharedPreferences getPreference()
                throws PackageManager.NameNotFoundException {
            Context context = ContextUtil.getContext();
            return context.getSharedPreferences(packageName() + "."
                    + PREFERENCE_NAME, Context.MODE_PRIVATE);
        }

        /**
         * Each save and read helper catches every exception, logs only the key, and falls back to
         * the default value or a no-op, so storage failures never reach callers.
         */
        static void save(String key, int value) {
            try {
                String prefKey = packageName() + "." + key;
                SharedPreferences settings = LsfPreference.getPreference();
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt(prefKey, value);
                editor.commit();
            } catch (Exception e) {
                LogUtil.d(TAG, "Unexcepted Exception in method save int:"
                        + key);
            }

        }

        /**
         * Reads with the same prefixed key that save builds, so a value saved under one key is
         * read back under that key.
         */
        static int readInt(String key, int defValue) {
            int result = defValue;
            try {
                String prefKey = packageName() + "." + key;
                result = LsfPreference.getPreference().getInt(prefKey, defValue);
            } catch (Exception e) {
                LogUtil.d(TAG, "Unexcepted Exception in method readint:"
                        + key);
            }
            return result;
        }

        static void save(String key, String value) {
            try {
                String prefKey = packageName() + "." + key;
                SharedPreferences settings = LsfPreference.getPreference();
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(prefKey, value);
                editor.commit();
            } catch (Exception e) {
                LogUtil.d(TAG, "Unexcepted Exception in method save int:"
                        + key);
            }

        }

        /**
         * Returns defValue when the key is missing or the preferences cannot be opened.
         */
        static String read(String key, String defValue) {
            String result = defValue;
            try {
                String prefKey = packageName() + "." + key;
                result = LsfPreference.getPreference().getString(prefKey, defValue);
            } catch (Exception e) {
                LogUtil.d(TAG, "Unexcepted Exception in method readint:"
                        + key);
            }
            return result;
        }

        static void save(String key, long value) {
            try {
                String prefKey = packageName() + "." + key;
                SharedPreferences settings = LsfPreference.getPreference();
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong(prefKey, value);
                editor.commit();
            } catch (Exception e) {
                LogUtil.d(TAG, "Unexcepted Exception in method save int:"
                        + key);
            }

        }

        static long read(String key, long defValue) {
            long result = defValue;
            try {
                String prefKey = packageName() + "." + key;
                result = LsfPreference.getPreference().getLong(prefKey, defValue);
            } catch (Exception e) {
                LogUtil.d(TAG, "Unexcepted Exception in method readint:"
                        + key);
            }
            return result;
        }

        /**
         * Commits synchronously, like the save helpers, so the removal is on disk before the
         * method returns.
         */
        static void remove(String key) {
            try {
                String prefKey = packageName() + "." + key;
                SharedPreferences settings = LsfPreference.getPreference();
                SharedPreferences.Editor editor = settings.edit();
                editor.remove(prefKey);
                editor.commit();
            } catch (Exception e) {
                LogUtil.d(TAG, "Unexcepted Exception in method save int:"
                        + key);
            }
        }
    }

    /**
     * Tracks one realm's last successful server fetch time and the user it was fetched for, and
     * decides whether a cached ticket may still be used.
     */
    public static class STRecord {
        /**
         * Any ticket of this length or shorter, or a null ticket, is not accepted as a good fetch,
         * so the time is not recorded and the next request goes to the server again.
         */
        static int MIN_LPSUST_LENGTH = 10;
        /**
         * Six hours expressed in milliseconds: 6 * 3600 * 1000 = 21,600,000.
         */
        static long REFRESH_SPAN_MILLISEC = 6 * 3600 * 1000l;

        /**
         * Loads the record's timestamp and userName from preferences in its constructor, and
         * writes them back in its persist methods. Because these are STRecord's own fields, the
         * loaded values replace the field initializers' 0 and "".
         */
        class TimeStratege {
            public TimeStratege(String realm) {
                timestamp = LsfPreference.lastGetSTTime(realm);
                userName = LsfPreference.lastUserName();
            }

            TimeStratege() {
            }

            public long currentTime() {
                return System.currentTimeMillis();
            }

            public void persistTime(String realm, long timestamp) {
                // Writes the enclosing record's current timestamp under the record's realm; the
                // arguments passed in do not affect what is written.
                LsfPreference.setLastGetSTTime(reamId, STRecord.this.timestamp);
            }

            public void persistUser(String userName) {
                LsfPreference.setLastUserName(STRecord.this.userName);
            }
        }

        /**
         * Uses time since boot, starts with timestamp 0 and user name "", and persists nothing, so
         * a record using it always refetches after a process restart.
         */
        class ElapsedTimeStratege extends TimeStratege {
            public ElapsedTimeStratege(String realm) {
                super();
                timestamp = 0;
                userName = "";
            }

            @Override
            public long currentTime() {
                return SystemClock.elapsedRealtime();
            }

            public void persistTime(String realm, long timestamp) {
            }

            public void persistUser(String userName) {
            }
        }

        /**
         * Zero means no valid fetch is recorded; needRefresh then always asks the server.
         */
        long timestamp = 0;

        TimeStratege timestratege;

        /**
         * The realm this record serves; the constructor overwrites this initial value.
         */
        String reamId = LsfPreference.REALM_CONTACT;

        String userName = "";

        public STRecord(String sRealmId) {
            reamId = sRealmId;
            // Creating the strategy here loads the persisted fetch time and user name into this
            // record.
            timestratege = new TimeStratege(reamId);
        }

        /**
         * Treats the user as changed when the current name is empty, the stored name is empty, or
         * the two differ, and in those cases clears the time and notifies the listener. Example:
         * stored "", current "alice" means changed, timestamp becomes 0, and true is returned.
         * After a fetch two hours ago with the same user, 7,200,000 is not above 21,600,000, so
         * false is returned.
         */
        synchronized boolean needRefresh(Context context) {
            String currentuser = LsfWrapper.getUserName(context);
            boolean usernameChanged = (!TextUtils.isEmpty(currentuser) && !currentuser.equals(userName))
                    || TextUtils.isEmpty(currentuser) || TextUtils.isEmpty(userName);
            if (usernameChanged) {
                resetTime();
                LsfWrapper.notifyUserChange();
            }
            if (0 == timestamp) {
                return true;
            }
            // The absolute value keeps the age positive if the wall clock is moved backwards after
            // a fetch.
            long elapsedMilliseconds = Math.abs(timestratege.currentTime()
                    - timestamp);
            return elapsedMilliseconds > REFRESH_SPAN_MILLISEC;
        }

        /**
         * When logged out, returns null and clears the time. When bFromServer is set, always
         * fetches from the server. Otherwise it uses the service's stored ticket unless
         * needRefresh says the record is stale or the user changed.
         */
        public String getSeriveTicket(Context context, boolean bFromServer,
                boolean bLogin) {
            String st = null;
            if (bLogin) {
                if (bFromServer) {
                    st = getServiceTicketFromServer(context);
                } else {
                    if (needRefresh(context)) {
                        st = getServiceTicketFromServer(context);
                    } else {
                        st = _getST(context, reamId, false);
                    }
                }
            } else {
                st = null;
                resetTime();
            }
            return st;
        }

        /**
         * Only a ticket longer than MIN_LPSUST_LENGTH updates the time and user and writes them to
         * preferences; shorter or null tickets are still returned to the caller as they are.
         */
        synchronized String getServiceTicketFromServer(Context context) {
            String st = _getST(context, reamId, true);
            if (st != null && st.length() > MIN_LPSUST_LENGTH) {
                timestamp = timestratege.currentTime();
                userName = LsfWrapper.getUserName(context);
                timestratege.persistTime(reamId, timestamp);
                timestratege.persistUser(userName);
            }
            return st;
        }

        /**
         * Clears the time in memory and on disk but keeps the stored user name, so needRefresh
         * still compares against the last user.
         */
        public synchronized void resetTime() {
            timestamp = 0;
            timestratege.persistTime(reamId, 0);
        }
    }

    /**
     * Logs out through the LSF account framework when it is installed,
     * otherwise clears the local account cache.
     */
    static class LsfInnor {

        /**
         * Returns true only when the framework package is installed, its application is enabled,
         * and its version name does not start with any of the listed prefixes. A missing package
         * surfaces as an exception from getPackageInfo and gives false.
         */
        public static boolean frameworkExist() {
            boolean frameworkExist = false;
            Context context = ContextUtil.getContext();
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(
                        "com.lenovo.lsf", PackageManager.GET_SIGNATURES);

                if (pi != null) {
                    ApplicationInfo ai = pi.applicationInfo;
                    if (!ai.enabled) {
                        return false;
                    }
                }

                if (pi == null || pi.versionName.startsWith("V3.5.")
                        || pi.versionName.startsWith("V4.0.0.")
                        || pi.versionName.startsWith("V4.0.5.")) {
                    frameworkExist = false;
                } else {
                    frameworkExist = true;
                }
            } catch (Exception e) {
                frameworkExist = false;
            }
            return frameworkExist;
        }

        /**
         * With the framework present, success depends on the account manager removing the account.
         * Without it, the local cache row is deleted and success is assumed. A status of 1 is
         * broadcast only on success.
         */
        static public boolean logout(String userName) {
            boolean isSuccess = false;
            if (frameworkExist()) {
                isSuccess = removeAccount(userName);

            } else {
                LsfCacheDB.removeAccount(userName);
                isSuccess = true;
            }

            if (isSuccess) {
                broadcastLogout(1);
            }
            return isSuccess;
        }

        /**
         * Removes the first account of the framework's type whose name matches ignoring case. It
         * then blocks for up to 60 seconds waiting for the result, so it should not run on the
         * main thread. A timeout or any other exception is logged and gives false.
         */
        static boolean removeAccount(String userName) {
            boolean result = false;
            Context context = ContextUtil.getContext();
            try {
                AccountManager accountManager = AccountManager.get(context);
                Account[] accounts = accountManager
                        .getAccountsByType("com.lenovo.lsf.account");
                AccountManagerFuture<Boolean> future = null;
                for (Account account : accounts) {
                    if (account.name.equalsIgnoreCase(userName)) {
                        future = accountManager
                                .removeAccount(account, null, null);
                        break;
                    }
                }
                if (future != null) {
                    Boolean removed = future.getResult(60, TimeUnit.SECONDS);
                    if (removed != null && removed)
                        result = true;
                }
                // The local cache row is deleted only after the account manager confirms removal.
                if (result)
                    LsfCacheDB.removeAccount(userName);
            } catch (Exception e) {
                LogUtil.w(e);
            }
            return result;
        }

        /**
         * Sends the status as a string extra, so receivers must read "status" as a String and not
         * as an int.
         */
        static void broadcastLogout(int LoginStatus) {
            Context context = ContextUtil.getContext();
            Intent mIntent = new Intent("android.intent.action.LENOVOUSER_STATUS");
            mIntent.putExtra("status", String.valueOf(LoginStatus));
            context.sendBroadcast(mIntent);
        }

        static class LsfCacheDB extends SQLiteOpenHelper {

            public LsfCacheDB() {
                
                // Opens "accounts.db" at schema version 7; onCreate and onUpgrade do nothing, so
                // the accounts table has to exist already.
                super(ContextUtil.getContext(), "accounts.db", null, 7);
            }

            /**
             * Deletes every row whose name equals userName exactly, inside a transaction. An
             * exception from the delete is logged and the transaction ends without being marked
             * successful, so nothing is committed. The database and helper are always closed in
             * the finally block.
             */
            public static void removeAccount(String userName) {
                LogUtil.d(TAG, "removeAccount : username ==" + userName);
                LsfCacheDB accountsDB = new LsfCacheDB();
                SQLiteDatabase db = null;
                db = accountsDB.getWritableDatabase();
                db.beginTransaction();
                try {
                    db.delete("accounts", "name=?", new String[] { userName });
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    LogUtil.w(e);
                } finally {
                    db.endTransaction();
                    db.close();
                    accountsDB.close();
                }
            }

            @Override
            public void onCreate(SQLiteDatabase db) {

            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion,
                    int newVersion) {

            }
        }
    }
}
