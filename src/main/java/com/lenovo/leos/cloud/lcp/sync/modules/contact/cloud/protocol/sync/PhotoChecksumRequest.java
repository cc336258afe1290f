/*
 * Builds a photo checksum request with two arrays in the inherited root, each created on first
 * use. In "pt" each entry pairs a server sid with an adler checksum, and in "cpt" each entry pairs
 * a local contact id with one. JSON errors in any setter are printed and swallowed, so a failed
 * add simply leaves the entry out.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoChecksumRequest extends ContactProtocol {

    /* package */
    JSONArray pt;

    /* package */
    JSONArray cpt;



    // 联系人分组的相关操作
    public void checkInitContactGroupReq() {
        try {
            if (cpt == null) {
                // Created once and reused; the root entry refers to this same array.
                cpt = new JSONArray();
                root.put("cpt", cpt);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    // 增量查询增量仍没有图片是否存在
    public void checkInitPortraitReq() {
        try {
            if (pt == null) {
                pt = new JSONArray();
                root.put("pt", pt);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }


    public void addPortrait(String sid, String psid_checksum) {
        try {
            checkInitPortraitReq();

            JSONObject portrait = new JSONObject();
            portrait.put("sid", sid);
            portrait.put("adler", psid_checksum);
            // Entries are appended in call order and are not checked for duplicates.
            pt.put(portrait);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addClientPortrait(Integer cid, String adler) {
        try {
            checkInitContactGroupReq();

            JSONObject portrait = new JSONObject();
            portrait.put("cid", cid);
            portrait.put("adler", adler);
            cpt.put(portrait);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setVersion(Long version) {
        try {
            // Putting a null version removes the key from root instead of storing null.
            root.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toString() {
        return root.toString();
    }
}
