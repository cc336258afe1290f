/*
 * Holds the tables kept for one user: integer keys mapped to contact id strings, group id strings
 * and version numbers, together with that user's name. A null or empty name is logged and replaced
 * by "default", so currentUser is never empty after construction.
 */
package com.lenovo.leos.cloud.lcp.sdcard.task.contact.dao.po;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

public class PrivateData implements Serializable {
    private static final long serialVersionUID = -7314897905859110522L;
    private static final String DEFAULT_USER_NAME = "default";

    public String currentUser = null; // 当前的用户
    public Map<Integer, String> cdata = null; // 记录联系人ID
    public Map<Integer, String> gdata = null; // 记录组ID
    public Map<Integer, Integer> vdata = null; // 记录Version

    public PrivateData(String currentUser) {
        if (TextUtils.isEmpty(currentUser)) {
            LogUtil.e("Photo PrivateTable", "UserName is empty, set to default");
            currentUser = DEFAULT_USER_NAME;
        }
        this.currentUser = currentUser;

        // All three tables start empty and are Hashtables, which are synchronized and throw on a
        // null key or value, so callers must not store nulls.
        this.cdata = new Hashtable<Integer, String>();
        this.gdata = new Hashtable<Integer, String>();
        this.vdata = new Hashtable<Integer, Integer>();
    }
}
