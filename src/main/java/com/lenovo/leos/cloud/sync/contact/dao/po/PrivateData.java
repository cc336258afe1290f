/*
 * Serializable per-user container of three integer-keyed maps, all created empty at construction.
 * The owning user name is fixed to "default" when none is given.
 */
package com.lenovo.leos.cloud.sync.contact.dao.po;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

public class PrivateData implements Serializable{
    private static final String DEFAULT_USER_NAME = "default";
    private static final long serialVersionUID = -7314897905859110522L;

    /**
     * Never null after construction, because an empty or null name is replaced by
     * DEFAULT_USER_NAME.
     */
    public String currentUser = null;
    public Map<Integer, String> cdata = null;
    public Map<Integer, String> gdata = null;
    public Map<Integer, Integer> vdata = null;

    public PrivateData(String currentUser) {
        if (TextUtils.isEmpty(currentUser)) {
            Log.e("Photo PrivateTable", "UserName is empty, set to default");
            this.currentUser = DEFAULT_USER_NAME;
        } else {
            this.currentUser = currentUser;
        }
        // Hashtable is synchronized and rejects null keys and values, so callers cannot store null
        // in these maps.
        cdata = new Hashtable<Integer, String>();
        gdata = new Hashtable<Integer, String>();
        vdata = new Hashtable<Integer, Integer> ();
    }

}
