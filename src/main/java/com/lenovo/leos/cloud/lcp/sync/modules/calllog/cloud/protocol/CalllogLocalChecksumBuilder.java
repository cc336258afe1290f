/*
 * Builds a reply-shaped JSON object from the device's own call log. For each month (yyyyMM), it
 * lists under c_add the distinct phone numbers of calls not yet backed up. Every call-log row is
 * walked through the DAO, and rows whose uid is already in the backed-up list are skipped.
 * Progress is reported per row, and the walk stops early on cancellation. The result is wrapped as
 * a CalllogChecksumResponse with result 0, so later steps can handle local and server checksum
 * data through the same methods.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol;

import android.content.Context;
import android.provider.CallLog;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogIncrementalBackupManage;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.impl.CalllogDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.lcp.sync.modules.common.CancelAble;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalllogLocalChecksumBuilder {
    /**
     * Collects the c_add month entries for one build and is never reset, so a second build on the
     * same instance adds to the same object.
     */
    private JSONObject requestBody;

    private CalllogDao calllogDao;

    public CalllogLocalChecksumBuilder() {
        requestBody = new JSONObject();
        calllogDao = new CalllogDaoImpl();
    }

    public CalllogChecksumResponse builderLoaclChecksumResponse(Context context,
            final StepProgressListener stepProgressListener, final CancelAble cancelAble)
            throws UserCancelException {
        // Uids of calls already backed up; rows whose uid appears here are left out of the result.
        final List<String> backupCalllogUids = CalllogIncrementalBackupManage.getInstance()
                .getBackedUpCalllogUids();
        calllogDao.traverseAllCalllog(new CalllogDao.Visitor() {
            String lastCalllogUid = null;
            String curCalllogUid = null;

            @Override
            public boolean onVisit(Calllog call, int current, int total) {
                // Progress is reported for every row walked, including rows that are skipped.
                stepProgressListener.onStepProgress(current, total, null);
                curCalllogUid = call.uid();
                if (lastCalllogUid == null || !lastCalllogUid.equals(curCalllogUid)) {
                    if (!backupCalllogUids.contains(curCalllogUid)) {
                        addCalllog(call);
                    }
                }

                // The visitor returns false once cancellation has been requested.
                return !cancelAble.isCancelled();
            }
        }, CallLog.Calls.DATE);
        try {
            // Sets result to 0 so that the wrapping response reports success through getResult.
            requestBody.put("result", 0);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // Cancellation is checked again after the walk, so a cancelled build throws instead of
        // returning partial data.
        if (cancelAble.isCancelled())
            throw new UserCancelException();
        return new CalllogChecksumResponse(requestBody.toString());
    }

    private void addCalllog(Calllog call) {
        if (call == null)
            return;
        // A null number is kept as an empty string, as the backup matches it.
        String phone = call.number == null ? "" : call.number;
        // The month key is the call date formatted as yyyyMM in the default time zone; e.g. a call
        // on 5 March 2023 goes under "202303".
        String month = new SimpleDateFormat("yyyyMM").format(call.date);

        try {
            JSONObject monthDataHolder = getMonthDataHolder(month);
            JSONArray phoneArray = monthDataHolder.optJSONArray(CalllogProtocol.KEY_PHONE);
            boolean bHave = false;
            // Each number is kept once per month.
            for (int i = 0; i < phoneArray.length(); i++) {
                String log = phoneArray.getString(i);
                if (phone.equals(log)) {
                    bHave = true;
                    break;
                }
            }
            if (!bHave) {
                phoneArray.put(phone);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Created lazily under c_add, so a log with no new calls yields a reply without that key,
     * which hasCAdd reports as false.
     */
    private JSONArray getAddArray() throws JSONException {
        JSONArray addArray = requestBody.optJSONArray(CalllogProtocol.KEY_C_ADD);
        if (addArray == null) {
            addArray = new JSONArray();
            requestBody.put(CalllogProtocol.KEY_C_ADD, addArray);
        }
        return addArray;
    }

    /**
     * Uses the same find-or-create search as the checksum request, but new entries hold an empty
     * phone array rather than a data array.
     */
    public JSONObject getMonthDataHolder(String month) throws JSONException {
        JSONArray addArray = getAddArray();
        int jsonArrayLength = addArray.length();

        for (int i = 0; i < jsonArrayLength; i++) {
            JSONObject item = addArray.getJSONObject(i);
            String itemMonth = item.optString(CalllogProtocol.KEY_MONTH);
            if (itemMonth != null && itemMonth.equals(month)) {
                return item;
            }
        }

        JSONObject newItem = new JSONObject();
        newItem.put(CalllogProtocol.KEY_MONTH, month);
        newItem.put(CalllogProtocol.KEY_PHONE, new JSONArray());
        addArray.put(newItem);
        return newItem;

    }
}
