/*
 * Builds the contact sync checksum request. The inherited root gains up to three sections, each
 * created on first use. "ct" is an object whose "same", "add", "diff" and "delete" arrays report
 * local contacts by state, "pt" lists photo sids with their lengths, and "ct_cg" holds group
 * memberships. Every add method first ensures its section exists, then gets or creates the named
 * array and appends to it, so calls can come in any order and accumulate. The session string
 * appears only in debugInfo, never in the serialized body.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncChecksumRequest extends ContactProtocol {
    private static final String TAG = "SyncChecksumRequest";
    /* package */ JSONObject ct;

    /* package */ JSONArray pt;

    /* package */ JSONArray ctCg;


    /**
     * Kept only for debugInfo and never written into root.
     */
    private String checksumSession;

    public void setChecksumSession(String session) {
        this.checksumSession = session;
    }


    /**
     * Summarises how many sids sit in each contact array, for example "same:3 diff:1 session:s1 ",
     * and omits arrays never created. Calling it also attaches an empty "ct" object to root if
     * none exists yet, which then appears in toString output.
     */
    public String debugInfo() {
        StringBuilder sb = new StringBuilder();
        try {
            checkInitContactReq();
            JSONArray same_array = ct.optJSONArray("same");
            if (same_array != null) {
                sb.append("same:");
                sb.append(same_array.length());
                sb.append(" ");
            }

            JSONArray add_array = ct.optJSONArray("add");
            if (add_array != null) {
                sb.append("add:");
                sb.append(add_array.length());
                sb.append(" ");
            }

            JSONArray diff_array = ct.optJSONArray("diff");
            if (diff_array != null) {
                sb.append("diff:");
                sb.append(diff_array.length());
                sb.append(" ");
            }
            JSONArray delete_array = ct.optJSONArray("delete");
            if (delete_array != null) {
                sb.append("del:");
                sb.append(delete_array.length());
                sb.append(" ");
            }


            if (checksumSession != null) {
                sb.append("session:");
                sb.append(checksumSession);
                sb.append(" ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    // 联系人相关操作
    public void checkInitContactReq() {
        try {
            if (ct == null) {
                // "ct" is one object, not an array; each state array lives inside it under its own
                // key.
                ct = new JSONObject();
                root.put("ct", ct);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }


    // 联系人分组的相关操作
    public void checkInitContactGroupReq() {
        try {
            if (ctCg == null) {
                ctCg = new JSONArray();
                root.put("ct_cg", ctCg);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }


    // 增量查询
    public void checkInitPortraitReq() {
        try {
            if (pt == null) {
                // Photo entries go in a top-level "pt" array beside "ct", not inside it.
                pt = new JSONArray();
                root.put("pt", pt);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The list overload and the single-sid overload share the "same" array, so mixing them appends
     * to one list.
     */
    public void addContactLocalNoChangeSID(List<Long> sid_list) {
        try {
            checkInitContactReq();
            // optJSONArray gives null both when the key is missing and when it holds a non-array;
            // in either case a fresh array is put in its place.
            JSONArray jsonArray = ct.optJSONArray("same");
            if (jsonArray == null) {
                jsonArray = new JSONArray();
                ct.put("same", jsonArray);
            }
            for (Long sid : sid_list) {
                jsonArray.put(sid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addContactLocalNoChangeSID(Long sid) {
        try {
            checkInitContactReq();
            JSONArray jsonArray = ct.optJSONArray("same");
            if (jsonArray == null) {
                jsonArray = new JSONArray();
                ct.put("same", jsonArray);
            }
            jsonArray.put(sid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each local add is an object with "cid", with source_md5 stored under "crc" and
     * destination_md5 under "adler".
     */
    public void addContactLocalAdd(Integer contactId, String source_md5, String destination_md5) {
        try {
            checkInitContactReq();
            JSONArray jsonArray = ct.optJSONArray("add");
            if (jsonArray == null) {
                jsonArray = new JSONArray();
                ct.put("add", jsonArray);
            }
            JSONObject contactObj = new JSONObject();
            contactObj.put("cid", contactId);
            contactObj.put("crc", source_md5);
            contactObj.put("adler", destination_md5);
            jsonArray.put(contactObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the "diff" array shared with addContactLocalDiffSid.
     */
    public void addContactLocalDiff(List<Long> list) {
        try {
            checkInitContactReq();
            JSONArray jsonArray = ct.optJSONArray("diff");
            if (jsonArray == null) {
                jsonArray = new JSONArray();
                ct.put("diff", jsonArray);
            }
            for (Long sid : list) {
                jsonArray.put(sid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addContactLocalDiffSid(Long sid) {
        try {
            checkInitContactReq();
            JSONArray jsonArray = ct.optJSONArray("diff");
            if (jsonArray == null) {
                jsonArray = new JSONArray();
                ct.put("diff", jsonArray);
            }
            jsonArray.put(sid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the "delete" array that getContactLocalDeleteSid later reads back.
     */
    public void addContactLocalDelete(List<Long> list) {
        try {
            checkInitContactReq();
            JSONArray jsonArray = ct.optJSONArray("delete");
            if (jsonArray == null) {
                jsonArray = new JSONArray();
                ct.put("delete", jsonArray);
            }
            for (Long sid : list) {
                jsonArray.put(sid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addContactLocalDeleteSid(Long sid) {
        try {
            checkInitContactReq();
            JSONArray jsonArray = ct.optJSONArray("delete");
            if (jsonArray == null) {
                jsonArray = new JSONArray();
                ct.put("delete", jsonArray);
            }
            jsonArray.put(sid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads "delete" back as longs in insertion order, and optLong turns a non-numeric element
     * into 0. Like debugInfo, it attaches an empty "ct" to root if none exists.
     */
    public List<Long> getContactLocalDeleteSid() {
        List<Long> longList = new ArrayList<Long>();
        checkInitContactReq();
        JSONArray jsonArray = ct.optJSONArray("delete");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++)
                longList.add(jsonArray.optLong(i));
        }
        return longList;
    }

    public void addGroupLocalDelete(List<Long> sidList) throws JSONException {
        checkInitContactGroupReq();
    }

    public void addGroupLocalExist(Integer groupId, String destination_checksum, String psid_checksum) {
        checkInitContactGroupReq();
    }

    /**
     * Each photo entry stores the psid under "sid" and its length under "len", appended without
     * de-duplication.
     */
    public void addPortrait(String psid, int photoLength) {
        try {
            checkInitPortraitReq();

            JSONObject portrait = new JSONObject();
            portrait.put("sid", psid);
            portrait.put("len", photoLength);
            pt.put(portrait);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setVersion(Long version) {
        try {
            // A null version removes any existing "version" key instead of storing null.
            root.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toString() {
        return root.toString();
    }

    /**
     * Each map entry becomes {"sid": key, "cg": [values]}, added in the map's iteration order. On
     * a JSON error the message is logged and the loop stops, and entries already appended stay in
     * place.
     */
    public void addGroupByAllGroupsMap(Map<String,List<String>> list){
        checkInitContactGroupReq();
        try {
            for(Map.Entry<String,List<String>> entry : list.entrySet()){
                JSONObject obj=new JSONObject();
                obj.put("sid",entry.getKey());
                obj.put("cg",new JSONArray(entry.getValue()));
                ctCg.put(obj);
            }
        } catch (JSONException e) {
            LogUtil.d(TAG,e.getMessage());
        }
    }
}
