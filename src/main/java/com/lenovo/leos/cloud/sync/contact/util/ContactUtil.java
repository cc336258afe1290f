/*
 * Static helpers for contact sync: counts of local, SIM and selected-account contacts, sums over
 * raw-contact version columns, display names built from a JSON name object, and lookups of
 * phone-number prefixes that try a local cache before a batched server request. The
 * syncContactCheck methods clear the runtime contact cache, reset the latest-local-change marker,
 * then fetch a checksum response and reduce it to counts. startContactCheck runs such a check on a
 * background thread and passes the result to updateSyncInfo, which packs a message id and optional
 * arguments into one string and writes it to a content provider.
 */
package com.lenovo.leos.cloud.sync.contact.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lenovo.base.lib.util.JavaTypeUtils;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.FieldFormatUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactRuntimeCacheHolder;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.PhoneCellInfo;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.PhoneCellInfoDao;
import com.lenovo.leos.cloud.sync.common.util.BizHttpUtil;
import com.lenovo.leos.cloud.sync.contact.icc.service.IccContactsServiceImpl;
import com.lenovo.leos.cloud.sync.contact.service.ContactPrepareService;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUtil {

    /**
     * Matches one character in the CJK ideograph range; parseContactDisplayName uses a single
     * match to pick its layout.
     */
    private static final Pattern ZH_PATTERN = Pattern.compile("[\u4E00-\u9FA5]");

    /**
     * Same count as doQueryLocalContactNumber, returned as an int.
     */
    public static int localContactNum(Context context) {
        int count = 0;
        RawContactDao rawContactDao = BizFactory.newRawContactDao();
        count = rawContactDao.queryLocalContactNumber();
        return count;
    }

    /**
     * The signed-in user's ticket for the contact service; refresh asks the sign-in service for a
     * new one instead of the cached one.
     */
    public static String getContactUserTicket(Context context, boolean refresh) {
        return refresh ? LsfWrapper.getServerST(context, LsfWrapper.LsfPreference.REALM_CONTACT)
                : LsfWrapper.getST_Contact(context);
    }

    /** The older form: the cached contact ticket of the signed-in user. */
    public static String getContactUserTicket(Context context) {
        return getContactUserTicket(context, false);
    }

    /**
     * Returned as a string; getContactNums converts it back with -1 as the fallback.
     */
    public static String doQueryLocalContactNumber(Context context) {
        int count = 0;
        RawContactDao rawContactDao = BizFactory.newRawContactDao();
        count = rawContactDao.queryLocalContactNumber();
        return String.valueOf(count);
    }

    /**
     * Loads every ICC contact and counts the list, so the cost grows with the SIM's size.
     */
    public static String doQuerySimContactNumber(Context context) {
        IccContactsServiceImpl service = new IccContactsServiceImpl(context);
        return String.valueOf(service.queryAllIccContacts().size());
    }

    /**
     * Close errors are printed and swallowed, so a cursor that fails to close does not change the
     * caller's result.
     */
    private static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String doQueryTripleContactNumber(Context context) {
        String result = "0";
        try {
            RawContactDao rawContactDao = BizFactory.newRawContactDao();
            // The account list is read from settings as a comma-separated string, with the literal
            // as the default.
            String keys = SettingTools.readString("CONTACT_SYNC_EXCLUDABLE_ACCOUNTS2",
                    "sim,com.whatsapp,com.whatsapp.w4b,com.android.exchange,com.tencent.mm.account,com.tencent.mobileqq.account,com.lenovo");
            String where = null;
            if (!TextUtils.isEmpty(keys)) {
                // Any key containing "sim" is skipped, as is a blank one. Blankness is checked on
                // the trimmed key, but the untrimmed key goes into the clause.
                for (String key : keys.split(",")) {
                    if (TextUtils.isEmpty(key.trim()) || key.indexOf("sim") != -1)
                        continue;
                    // The always-false seed lets every key be joined with "or" without treating
                    // the first one specially. Example: keys "sim,a.b" give " 1 <> 1  or
                    // lower(account_type) like '%a.b%'".
                    if (TextUtils.isEmpty(where)) {
                        where = " 1 <> 1 ";
                    }
                    where = where + " or lower(account_type) like '%" + key + "%'";
                }
            }
            // where stays null when no key survives; no query runs and "0" is returned. Any
            // exception also yields "0".
            if (where != null) {
                int count = rawContactDao.queryLocalContactNumber(where, null);
                result = String.valueOf(count);
            }
        } catch (Exception ex) {
            LogUtil.e(ex);
        }
        return result;
    }

    /**
     * With CALLER_IS_SYNCADAPTER set, the provider removes the rows already flagged deleted = 1
     * instead of only flagging them again.
     */
    public static void clearDeletedContact(Context context) {
        Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        int c = context.getContentResolver().delete(uri, " deleted = 1", null);
        LogUtil.d("ContactUtil", "clean deleted contacts number:" + c);
    }

    /**
     * Sums the version column over all raw contacts, so any edit that raises a row's version
     * changes the total. Rows with a null _id are skipped, and the int sum wraps on overflow.
     */
    public static int computeContactVersions(Context context) {
        Cursor c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] { "_id", "version" }, null, null, null);
        int count = 0;
        if (null != c) {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    int version = c.getInt(1);
                    count += version;
                }
            }
            closeCursor(c);
        }
        return count;
    }

    /**
     * Same kind of sum as computeContactVersions, but over the sync4 column, which holds text.
     */
    public static int computeContactSnapshotVersions(Context context) {
        Cursor c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] { "_id", "sync4" }, null, null, null);
        int count = 0;
        if (null != c) {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    String sync4 = c.getString(1);
                    // Null, empty and non-digit values add nothing. Example: "12", "", "x" and
                    // "30" sum to 42.
                    if (!TextUtils.isEmpty(sync4) && TextUtils.isDigitsOnly(sync4.toString())) {
                        // Parsing through BigInteger means a number too long for int does not
                        // throw; intValue keeps its low 32 bits.
                        int version = new BigInteger(sync4).intValue();
                        count += version;
                    }
                }
            }
            closeCursor(c);
        }
        return count;
    }

    /**
     * Missing keys add "". With CJK text the parts join unspaced as family, middle, given, suffix.
     * Otherwise given "John" and family "Smith" with prefix "Dr" and suffix "Jr" give "Dr
     * John Smith Jr".
     */
    public static String parseContactDisplayName(JSONObject name) {
        if (name == null) {
            return "";
        }
        String contactName = "";
        // The pattern runs on the whole JSON text, including other keys and values. A CJK
        // character anywhere therefore selects the unspaced layout.
        Matcher m = ZH_PATTERN.matcher(name.toString());
        if (m.find()) {
            contactName = name.optString("familyName") + name.optString("middleName") + name.optString("givenName")
                    + name.optString("suffix");
            if (!TextUtils.isEmpty(name.optString("prefix"))) {
                contactName = name.optString("prefix") + " " + contactName;
            }
        } else {
            // Missing parts leave extra spaces that are then trimmed and collapsed. Example: given
            // "John", no middle name, family "Smith" becomes "John  Smith" and then "John Smith".
            contactName = (name.optString("givenName") + " " + name.optString("middleName") + " " + name.optString("familyName")).trim().replaceAll(" +", " ");
            if (!TextUtils.isEmpty(name.optString("prefix"))) {
                contactName = name.optString("prefix") + " " + contactName;
            }
            if (!TextUtils.isEmpty(name.optString("suffix"))) {
                contactName = contactName + " " + name.optString("suffix");
            }
        }
        return contactName;
    }

    /**
     * Returns a JSON object text that maps each input number to its cell info, or null for no
     * input. Numbers are formatted, their first seven characters are looked up in the local cache,
     * and prefixes that miss are posted to the server. Server answers are cached and copied to
     * every number that shares the prefix.
     */
    @SuppressWarnings("deprecation")
    public static String syncQueryPhoneCell(String... phoneNums) {
        if (phoneNums == null || phoneNums.length == 0) {
            return null;
        }
        Map<String, String> contactPhoneMaps = new HashMap<String, String>();
        for (String phone : phoneNums) {
            String prePhoneNum = FieldFormatUtil.formatPhone(phone);

            // A number shorter than seven characters after formatting has no usable prefix and
            // gets no entry in the result.
            if (TextUtils.isEmpty(prePhoneNum) || prePhoneNum.length() < 7) {
                continue;
            }
            // Keyed by the raw input, so duplicate inputs collapse into one entry.
            contactPhoneMaps.put(phone, prePhoneNum);
        }
        PhoneCellInfoDao dao = new PhoneCellInfoDao();
        JSONObject results = new JSONObject();
        Map<String, String> serverQueryMaps = new HashMap<String, String>();

        for (String keyPhone : contactPhoneMaps.keySet()) {
            PhoneCellInfo cellInfo = dao.queryByPref(contactPhoneMaps.get(keyPhone).substring(0, 7));
            if (cellInfo != null) {
                try {
                    // Cache hits store cellInfo.toString(); server hits store the raw JSON string
                    // of the returned entry.
                    results.put(keyPhone, cellInfo.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                serverQueryMaps.put(keyPhone, contactPhoneMaps.get(keyPhone));
            }
        }

        // When every prefix was cached, no request is made.
        if (serverQueryMaps.size() == 0) {
            return results.toString();
        }

        try {
            LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
            // The anonymous subclass adds a JSON Content-Type header after the base class has set
            // its authorization headers.
            BizURIRoller bizURI = new BizURIRoller(new String[] {
                "https://pimapi.example/omsapi/" }, "v1/phone/batch", lenovoId, "contact.cloud.example") {
                @Override
                protected void wrapReqAuthorization(HttpRequestBase httpRequestBase) {
                    super.wrapReqAuthorization(httpRequestBase);
                    httpRequestBase.setHeader("Content-Type", "application/json");
                }
            };

            // Prefixes are deduplicated, so two numbers that start with the same seven digits send
            // one prefix.
            List<String> serverPhoneNums = new ArrayList<String>();
            for (String serverPhoneStr : serverQueryMaps.values()) {
                if (serverPhoneStr == null || serverPhoneStr.length() < 7 || serverPhoneNums.contains(serverPhoneStr.substring(0, 7))) {
                    continue;
                }
                serverPhoneNums.add(serverPhoneStr.substring(0, 7));
            }

            // prefixes are sent to the server in batches of up to 1000
            JSONArray phoneArray = new JSONArray();
            // A batch is posted only when a new prefix would exceed 1000; that prefix then starts
            // the next batch. Example: 2500 prefixes post 1000, then 1000, then the last 500 after
            // the loop.
            for (String phone : serverPhoneNums) {
                if (phoneArray == null) {
                    phoneArray = new JSONArray();
                }
                if (phoneArray.length() < 1000) {
                    phoneArray.put(phone);
                } else {
                    String returnStr = BizHttpUtil.postForText(false, bizURI, phoneArray.toString());
                    JSONObject resultObj = new JSONObject(returnStr);
                    // Only a true "result" flag is used; otherwise the numbers in that batch stay
                    // out of the result.
                    if (resultObj.optBoolean("result")) {
                        JSONArray data = resultObj.getJSONArray("data");
                        if (data != null) {
                            List<PhoneCellInfo> cellInfos = new ArrayList<PhoneCellInfo>();
                            int dataLen = data.length();
                            for (int i = 0; i < dataLen; i++) {
                                PhoneCellInfo cellInfo = PhoneCellInfo.parseJson(data.optString(i));
                                if (cellInfo != null) {
                                    cellInfos.add(cellInfo);
                                    for (String keyPhone : serverQueryMaps.keySet()) {
                                        // Each returned entry is matched on pref against every
                                        // queued number's first seven characters, so numbers that
                                        // share a prefix all get the same entry.
                                        if (serverQueryMaps.get(keyPhone).substring(0, 7).equals(cellInfo.pref)) {
                                            results.put(keyPhone, data.optString(i));
                                        }
                                    }
                                }
                            }
                            // Saving the entries lets later calls find these prefixes in the local
                            // cache.
                            dao.save(cellInfos);
                        }
                    }
                    phoneArray = new JSONArray();
                    phoneArray.put(phone);
                }
            }
            // phoneArray is never null here and holds at least one prefix, because every queued
            // number has seven or more characters. The final batch is therefore always posted.
            if (phoneArray != null) {
                String returnStr = BizHttpUtil.postForText(false, bizURI, phoneArray.toString());
                JSONObject resultObj = new JSONObject(returnStr);
                if (resultObj.optBoolean("result")) {
                    JSONArray data = resultObj.getJSONArray("data");
                    if (data != null) {
                        List<PhoneCellInfo> cellInfos = new ArrayList<PhoneCellInfo>();
                        int dataLen = data.length();
                        for (int i = 0; i < dataLen; i++) {
                            PhoneCellInfo cellInfo = PhoneCellInfo.parseJson(data.optString(i));
                            if (cellInfo != null) {
                                cellInfos.add(cellInfo);
                                for (String keyPhone : serverQueryMaps.keySet()) {
                                    if (serverQueryMaps.get(keyPhone).substring(0, 7).equals(cellInfo.pref)) {
                                        results.put(keyPhone, data.optString(i));
                                    }
                                }
                            }
                        }
                        dao.save(cellInfos);
                    }
                }
            }
        } catch (IOException e) {
            // An IOException or JSONException stops the remaining batches, but any entries already
            // gathered are still returned.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return results.toString();
    }

    /**
     * Builds the stored text from contid and args. Example: contid 42 with no args gives "42";
     * with args 3 and "x" it gives "FORMAT&42&3&x".
     */
    public static void updateSyncInfo(Context context, int scene, int contid, String hopUri, Object... args) {
        StringBuilder data = new StringBuilder();
        if (args == null || args.length == 0) {
            data.append(contid);
        } else {
            data.append("FORMAT");
            data.append("&");
            data.append(contid);
            data.append("&");
            for (Object object : args) {
                data.append(object);
                data.append("&");
            }
            // Removes the trailing "&" left by the loop.
            data.setLength(data.length() - 1);
        }
        ContentResolver resolver = context.getContentResolver();
        Uri client = (new Uri.Builder()).scheme("content").authority("com.lenovo.leos.cloud.sync.option")
                .appendEncodedPath("contact_sync_info").build();
        ContentValues values = new ContentValues();
        values.put("sync_info", data.toString());
        values.put("hop_uri", hopUri);
        values.put("env", Integer.valueOf(scene));
        // Written with update and no selection; the provider decides how the row is stored.
        resolver.update(client, values, null, null);
    }

    /**
     * Returns client adds plus diffs plus deletions. A null response returns 0, which looks the
     * same as no change.
     */
    public static int syncContactCheck(Context context) {
        // The cache is cleared and the marker reset before the checksum is fetched; every check
        // method does these steps in this order.
        ContactRuntimeCacheHolder.getInstance().clearCache();
        ContactMetadataManagerImpl.getInstance().resetLastestLocalChange();
        SyncChecksumResponse syncContactCheckResult = ContactPrepareService.getInterfaces(true)
                .getSyncChecksumResponse(context);
        if (syncContactCheckResult == null) {
            return 0;
        }
        int localChange = syncContactCheckResult.getContactCAdd().size()
                + syncContactCheckResult.getContactCDiff().size()
                + syncContactCheckResult.getContactCDel().size();
        LogUtil.d("ContactUtil", "localChange " + localChange);
        return localChange;
    }

    /**
     * Returns {client deletions, server deletions}, or {-1, -1} when there is no response.
     */
    public static int[] syncContactCheckDelete(Context context) {
        ContactRuntimeCacheHolder.getInstance().clearCache();
        ContactMetadataManagerImpl.getInstance().resetLastestLocalChange();
        SyncChecksumResponse syncContactCheckResult = ContactPrepareService.getInterfaces(true)
                .getSyncChecksumResponse(context);
        if (syncContactCheckResult == null) {
            return new int[] { -1, -1 };
        }
        return new int[] { syncContactCheckResult.getContactCDel().size(),
                syncContactCheckResult.getContactSDel().size() };
    }

    /**
     * Returns {local, cloud}. Cloud stays -1 unless a user is signed in, and local is -1 if its
     * string form does not convert. Only the cache is cleared here; the marker is left as it is.
     */
    public static int[] getContactNums(Context context) {
        ContactRuntimeCacheHolder.getInstance().clearCache();
        int local = JavaTypeUtils.convertInteger(doQueryLocalContactNumber(context), -1);
        int cloud = -1;
        if (LsfWrapper.isUserLogin()) {
            cloud = com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil.doQueryCloudContactNumber();
        }
        int[] nums = new int[] { local, cloud };
        return nums;
    }

    /**
     * Returns {adds, deletions, diffs} in that order, or three zeros when there is no response.
     */
    public static int[] syncContactCheckAll(Context context) {
        ContactRuntimeCacheHolder.getInstance().clearCache();
        ContactMetadataManagerImpl.getInstance().resetLastestLocalChange();
        SyncChecksumResponse syncContactCheckResult = ContactPrepareService.getInterfaces(true)
                .getSyncChecksumResponse(context);
        if (syncContactCheckResult == null) {
            return new int[] { 0, 0, 0 };
        }
        int[] localChange = new int[] { syncContactCheckResult.getContactCAdd().size(),
                syncContactCheckResult.getContactCDel().size(), syncContactCheckResult.getContactCDiff().size() };
        LogUtil.d("ContactUtil", "localChange " + Arrays.toString(localChange));
        return localChange;
    }

    /**
     * The check runs in an AsyncTask, which holds the Context until the task ends.
     */
    public static void startContactCheck(final Context context) {
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                int localChange = ContactUtil.syncContactCheck(context);
                // A positive count posts the change message with the count as its argument. Zero,
                // including a null response, posts the open-sync-switch message with no arguments,
                // stored as the bare id.
                if (localChange > 0) {
                    ContactUtil.updateSyncInfo(context, 1, R.string.v6_contact_change_local, "lecloudsrv://ptn/contact.do",
                            new Object[] { Integer.valueOf(localChange) });
                } else {
                    ContactUtil.updateSyncInfo(context, 1, R.string.v6_need_user_open_sync_switch,
                            "lecloudsrv://ptn/contact.do");
                }
                return null;
            }
        }).execute(new Void[0]);
    }
}
