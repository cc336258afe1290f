/*
 * Wraps a photo checksum reply as seven arrays: server-side add, diff and delete lists,
 * client-side diff and add lists, and two existence lists. The parsing constructor reads each
 * array with optJSONArray, so any absent key leaves its field null. The no-argument constructor
 * instead marks result 0 and fills most fields with empty arrays. Raw arrays are returned as they
 * are. The delete, client diff, client add and server diff views are converted once into string
 * lists and cached, and isPhotoChanged reports whether any array has content.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoChecksumResponse extends ContactProtocol {

    // 图片的相关操作

    private JSONArray sAdd;
    private JSONArray sDiff;
    private JSONArray sDel;
    private JSONArray exist;
    private JSONArray cexist;

    private JSONArray cDiff;
    private JSONArray cAdd;


    /**
     * Throws JSONException only for text that is not a JSON object; missing keys are tolerated.
     */
    public PhotoChecksumResponse(String response) throws JSONException {
        root = new JSONObject(response);
        sAdd = root.optJSONArray("s_add");
        sDiff = root.optJSONArray("s_diff");
        sDel = root.optJSONArray("s_del");

        cDiff = root.optJSONArray("c_diff");
        cAdd = root.optJSONArray("c_add");

        exist = root.optJSONArray("exist");
        cexist = root.optJSONArray("cexist");
    }


    public PhotoChecksumResponse() {
        try {
            root.put("result", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sAdd = new JSONArray();
        sDiff = new JSONArray();
        sDel = new JSONArray();

        cAdd = new JSONArray();
        exist = new JSONArray();
        cexist = new JSONArray();
    }

    /**
     * Lazily built caches: each stays null until its getter first runs, and after that every call
     * returns the same list.
     */
    private List<String> sDiffList;
    private List<String> sDelList;
    private List<String> cDiffList;
    private List<String> cAddList;

    public JSONArray getPortraitSAdd() {
        return sAdd;
    }

    public JSONArray getPortraitSDiff() {
        return sDiff;
    }

    public List<String> getPortraitSDel() {
        if (sDelList == null) {
            sDelList = buildList(sDel);
        }
        return sDelList;
    }

    public List<String> getPortraitCDiff() {
        if (cDiffList == null) {
            cDiffList = buildList(cDiff);
        }
        return cDiffList;
    }

    public JSONArray getPortraitExist() {
        return exist;
    }

    public JSONArray getPortraitCExist() {
        return cexist;
    }

    /**
     * Unlike the other list getters, this reads the "csid" field of each object in "s_diff" rather
     * than the elements themselves.
     */
    public List<String> getPortraitSDiffList() {

        if (sDiffList == null) {
            sDiffList = buildJsonObjectList(sDiff);
        }
        return sDiffList;
    }

    private List<String> buildJsonObjectList(JSONArray jsonArray) {
        List<String> arr_block = new ArrayList<String>();
        if (jsonArray == null || jsonArray.length() == 0) {
            return arr_block;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            // optString returns an empty string when an entry lacks "csid", so that entry still
            // adds one element.
            String _obj = jsonObject.optString("csid");
            arr_block.add(_obj);
        }

        return arr_block;


    }


    public List<String> getPortraitCAdd() {
        if (cAddList == null) {
            cAddList = buildList(cAdd);
        }
        return cAddList;
    }

    private List<String> buildList(JSONArray array) {
        List<String> arr_block = new ArrayList<String>();
        if (array == null || array.length() == 0) {
            return arr_block;
        }
        for (int i = 0; i < array.length(); i++) {
            // optString renders non-string elements as text, so a numeric 42 becomes "42".
            String str = array.optString(i);
            arr_block.add(str);
        }
        return arr_block;
    }


    public String toString() {
        if (root == null) return "";
        return root.toString();
    }

    /**
     * True when at least one array is non-null and non-empty; a reply with only one "exist" entry,
     * for example, counts as changed.
     */
    public boolean isPhotoChanged() {
        return (sAdd != null && sAdd.length() > 0) || (sDiff != null && sDiff.length() > 0)
                || (sDel != null && sDel.length() > 0) || (cDiff != null && cDiff.length() > 0)
                || (cAdd != null && cAdd.length() > 0) || (exist != null && exist.length() > 0)
                || (cexist != null && cexist.length() > 0);
    }
}
