/*
 * Parses the server's restore reply into Replacement objects. The constructor keeps only the
 * top-level "data" object. parse then walks its keys and builds one Replacement per category. The
 * applist entry is taken as text, and every other entry is read as an md5/value object. getTaskMod
 * maps the category key back to a task mode.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.replacement.protocol.impl;

import com.lenovo.leos.cloud.lcp.sync.modules.replacement.domain.Replacement;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.protocol.ReplacementProtocol;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement
 */
public class ReplacementRestoreResponse implements ReplacementProtocol {
    private JSONObject root;

    /**
     * @param text :{"data":{"contacts":{"md5":"xxx","value":"xxx"}}}
     * @throws JSONException
     */
    public ReplacementRestoreResponse(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        String dataKey = ReplacementProtocol.KEY_DATA;
        // getJSONObject throws JSONException when "data" is missing or is not an object, so
        // construction fails rather than yielding an empty result.
        root = json.getJSONObject(dataKey);
    }

    public List<Replacement> parse() throws JSONException {
        List<Replacement> replacements = new ArrayList<Replacement>();
        // Results follow JSONObject key iteration order, not any fixed category order.
        Iterator<String> iterator = root.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Replacement replacement = new Replacement();
            if (KEY_APP.equals(key)) {//app没有md5值
                // getString accepts non-string values and returns their JSON text, so an array
                // ["a","b"] becomes the string ["a","b"] with its brackets and quotes.
                String apps = root.getString(key);
                replacement.setFileBase64(apps);
                replacement.setTaskMode(TASK_MOD_INT_APP);
            } else {
                JSONObject o = root.getJSONObject(key);
                // optString yields an empty string when md5 or value is absent, so a missing field
                // never throws here.
                String md5 = o.optString(KEY_MD5);
                String value = o.optString(KEY_VALYE);
                replacement.setMd5(md5);
                replacement.setFileBase64(value);
                replacement.setTaskMode(getTaskMod(key));
            }
            replacements.add(replacement);
        }
        return replacements;
    }

    /**
     * Every key other than contacts, sms and callrecords maps to the app mode, including unknown
     * keys.
     */
    private int getTaskMod(String key) {
        switch (key) {
            case ReplacementProtocol.KEY_CONTACT:
                return ReplacementProtocol.TASK_MOD_INT_CONTACT;
            case ReplacementProtocol.KEY_SMS:
                return ReplacementProtocol.TASK_MOD_INT_SMS;
            case ReplacementProtocol.KEY_CALLLOG:
                return ReplacementProtocol.TASK_MOD_INT_CALLLOG;
            default:
                return ReplacementProtocol.TASK_MOD_INT_APP;
        }
    }

    @Override
    public byte[] toBytes() throws UnsupportedEncodingException {
        // Returns no bytes because a response is only parsed and never sent.
        return new byte[0];
    }

}
