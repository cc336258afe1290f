/*
 * Serializable per-user state: the user name and three id maps, all created empty by the
 * constructor.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

public class PrivateData implements Serializable {

    private static final long serialVersionUID = -7314897905859110522L;
    private static final String DEFAULT_USER_NAME = "default";

    public String currentUser = null;
    /**
     * Both of these pair an Integer with a String one to one, looked up from either side.
     */
    public DuplexHashMap<Integer, String> ctMap = null;
    public DuplexHashMap<Integer, String> cgMap = null;
    public Map<Integer, Integer> vrMap = null;

    public PrivateData(String userName) {
        super();
        // A null or empty name is logged and replaced by "default", so currentUser is never empty
        // after construction.
        if (TextUtils.isEmpty(userName)) {
            LogUtil.e("Photo PrivateTable", "UserName is empty, set to default");
            this.currentUser = DEFAULT_USER_NAME;
        } else {
            this.currentUser = userName;
        }

        ctMap = new DuplexHashMap<Integer, String>();
        cgMap = new DuplexHashMap<Integer, String>();
        // A Hashtable, so null keys or values are rejected with NullPointerException.
        vrMap = new Hashtable<Integer, Integer>();
    }

}
