/*
 * Parses a checksum response string into one JSONObject and exposes the result code, the error
 * text and three arrays: s_add, c_add and diff. The traverse methods walk one of these arrays and
 * call the Visitor once for each entry that has a non-empty month and a non-empty phone array.
 * Each call passes the fraction of entries walked so far as progress. The constructor throws on
 * malformed JSON, so root is set whenever an instance exists.
 */
package com.lenovo.leos.cloud.sync.sms.protocol.v2;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumResponse implements Protocol {

    /**
     * Callback for traverse; phones holds the entry's numbers in array order.
     */
    public interface Visitor {
        /**
         * 
         * @param progress
         *            0.0-1.0
         * @param month
         * @param phones
         */
        void onVisit(float progress, String month, String... phones);
    }

    /**
     * {
     * "result":1,//请求是否成功
     * "s_add":[{"month":"2013-04","phone":["10001","10002"]},{}],//初始同步
     * "c_add":[],//客户端新增
     * "diff":[]//存在差异的短信
     * }
     */
    JSONObject root = null;

    public ChecksumResponse(String bodyString) throws JSONException {
        root = new JSONObject(bodyString);
    }

    /**
     * (required)
     * @return 1 - success, other failed
     */
    public int getResult() {
        // Returns -1 when the "result" key is missing, so a missing key differs from any value
        // that is present; optInt gives 0 for a value that is not a number.
        return (root != null && root.has(KEY_RESULT)) ? root.optInt(KEY_RESULT) : -1;
    }

    public String getError() {
        return root == null ? null : root.optString(KEY_ERROR);
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    public boolean hasSAdd() {
        JSONArray sadd = root.optJSONArray(KEY_S_ADD);
        return sadd != null && sadd.length() > 0;
    }

    public boolean hasCAdd() {
        JSONArray cadd = root.optJSONArray(KEY_C_ADD);
        return cadd != null && cadd.length() > 0;
    }

    public boolean hasDiff() {
        JSONArray diff = root.optJSONArray(KEY_DIFF);
        return diff != null && diff.length() > 0;
    }

    public void traverseContact_s_add(Visitor visitor) {
        traverse(root.optJSONArray(KEY_S_ADD), visitor);
    }

    public void traverseContact_diff(Visitor visitor) {
        traverse(root.optJSONArray(KEY_DIFF), visitor);
    }

    public void traverseContact_c_add(Visitor visitor) {
        traverse(root.optJSONArray(KEY_C_ADD), visitor);
    }

    public JSONArray get_s_add() {
        return root.optJSONArray(KEY_S_ADD);
    }

    public JSONArray get_c_add() {
        return root.optJSONArray(KEY_C_ADD);
    }

    public JSONArray get_diff() {
        return root.optJSONArray(KEY_DIFF);
    }

    private void traverse(JSONArray array, Visitor visitor) {
        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject itm = array.optJSONObject(i);
                if (itm != null) {
                    String month = itm.optString(KEY_MONTH);
                    JSONArray phones = itm.optJSONArray(KEY_PHONE);

                    // Entries without a month or with an empty phone list are skipped silently but
                    // still count in len.
                    if (!TextUtils.isEmpty(month) && phones != null && phones.length() != 0) {
                        String[] phoneList = new String[phones.length()];
                        for (int j = 0; j < phoneList.length; j++) {
                            // optString turns elements that are not strings, such as numbers, into
                            // their text form.
                            phoneList[j] = phones.optString(j);
                        }

                        // Progress counts every entry, skipped ones included. With 4 entries, the
                        // third gives 1.0 * 3 / 4 = 0.75, and a call reaches 1.0 only if the final
                        // entry is visited.
                        visitor.onVisit(1.0f * (i + 1) / len, month, phoneList);
                    }
                }
            }
        }
    }
}
