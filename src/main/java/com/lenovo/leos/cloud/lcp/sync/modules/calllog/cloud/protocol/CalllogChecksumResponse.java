/*
 * Reads a checksum reply and reports which months fall into the c_add, s_add and diff arrays.
 * Callers check presence or counts first. They can then take the raw s_add and diff arrays, or
 * walk the c_add and diff entries with a Visitor. The Visitor receives each usable month, its
 * checksum strings and a progress fraction. The same class also wraps the reply-shaped object that
 * CalllogLocalChecksumBuilder fills under c_add.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalllogChecksumResponse implements CalllogProtocol {
    
    /**
     * Called once per usable month entry, with overallProgress rising toward 1 across the array.
     */
    public interface Visitor {
        void onVisit(float overallProgress, String month, String ... checksums);
    }
    
    JSONObject root = null;
    
    public CalllogChecksumResponse(String responseBody) {
        try {
            root = new JSONObject(responseBody);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }
    
    public int getResult() {
        // Gives -1 when result is missing, to tell it apart from a reply whose code is 0.
        return root == null || !root.has(KEY_RESULT) ? -1 : root.optInt(KEY_RESULT);
    }
    
    public String getError() {
        return root == null ? null : root.optString(KEY_ERROR);
    }

    /**
     * These presence and count helpers treat a missing array and an empty one alike.
     */
    public boolean hasSAdd() {
        JSONArray sAdd = root.optJSONArray(KEY_S_ADD);
        return sAdd != null && sAdd.length() > 0;
    }

    public boolean hasCAdd() {
        JSONArray cAdd = root.optJSONArray(KEY_C_ADD);
        return cAdd != null && cAdd.length() > 0;
    }

    public boolean hasDiff() {
        JSONArray diff = root.optJSONArray(KEY_DIFF);
        return diff != null && diff.length() > 0;
    }

    public int countCAdd() {
        JSONArray cAdd = root.optJSONArray(KEY_C_ADD);
        return cAdd != null ? cAdd.length() : 0;
    }

    public int countDiff() {
        JSONArray diff = root.optJSONArray(KEY_DIFF);
        return diff != null ? diff.length() : 0;
    }

    public void traverseContactDiff(Visitor visitor) {
        traverse(root.optJSONArray(KEY_DIFF), visitor);
    }

    public void traverseContactCAdd(Visitor visitor) {
        traverse(root.optJSONArray(KEY_C_ADD), visitor);
    }

    public JSONArray getSAdd() {
        return root.optJSONArray(KEY_S_ADD);
    }

    public JSONArray getDiff() {
        return root.optJSONArray(KEY_DIFF);
    }

    private void traverse(JSONArray diff, Visitor visitor) {
        if (diff != null) {
            int arrayLength = diff.length();
            for (int i = 0; i < arrayLength; i++) {
                JSONObject item = diff.optJSONObject(i);
                if (item != null) {
                    String month = item.optString(KEY_MONTH);
                    JSONArray hex = item.optJSONArray(KEY_PHONE);

                    // Entries lacking a month or checksums are skipped without a callback, but
                    // they still count in the progress denominator.
                    if (TextUtils.isEmpty(month) || hex == null || hex.length() == 0) {
                        continue;
                    } else {
                        int localSize = hex.length();
                        String[] checksums = new String[localSize];

                        for (int k = 0; k < localSize; k++) {
                            String checksum = hex.optString(k);
                            checksums[k] = checksum;
                        }
                        // Progress follows the entry's position, not the number of entries
                        // visited; e.g. with 4 entries the third reports 3 / 4.0 = 0.75 even if
                        // the second was skipped.
                        visitor.onVisit((i + 1) / (1.0f * arrayLength), month, checksums);
                    }

                }
            }
        }
    }
    
    @Override
    public byte[] toBytes() {
        return null;
    }
}
