/*
 * Holds a sourceid that may carry a prefix joined by "$", and converts between the plain and
 * prefixed forms.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 对sourceid的封装
 */
public class SourceidWrapper implements Serializable {

    private static final long serialVersionUID = 4235590671358110210L;
    protected String sourceid;

    public SourceidWrapper() {
    }

    public SourceidWrapper(String value) {
        sourceid = value;
    }

    public String getSourceid() {
        return sourceid;
    }

    public void setSourceid(String sourceid) {
        this.sourceid = sourceid;
    }

    /**
     * 包装sourceid
     * 
     * @param prefix
     * @param uid
     */
    public void wrapSourceid(String prefix, String uid) {
        this.sourceid = prefix + "$" + uid;
    }

    /**
     * 包装sourceid，返回包装后的sourceid值
     * 
     * @param prefix
     * @return
     */
    public String getWrappedSourceid(String prefix) {
        // Null or empty gives null. Any "$" means the id is already wrapped, so it is returned as
        // it is even if its prefix differs; "123" with prefix "abc" gives "abc$123".
        if (TextUtils.isEmpty(sourceid)) {
            return null;
        }

        if (sourceid.indexOf("$") != -1) {
            return sourceid;
        } else {
            return prefix + "$" + sourceid;
        }
    }

    /**
     * 返回未包装的sourceid，如果传入的prefix和实际内容里的prefix不符，则表示没找到，返回null
     * 
     * @param prefix
     * @return
     */
    public String unwrapSourceid(String prefix) {
        if (sourceid != null) {
            // Splits at the first "$": with prefix "abc", "ABC$123" gives "123" because the prefix
            // compare ignores case, while "abc$12x" or an id without "$" gives null. prefix must
            // be non-null once a "$" is found.
            int ix = sourceid.indexOf("$");
            if (ix != -1) {
                String sub = sourceid.substring(0, ix);
                if (prefix.equalsIgnoreCase(sub)) {
                    String last = sourceid.substring(ix + 1);
                    if (TextUtils.isDigitsOnly(last)) {
                        return last;
                    }
                }
            }
        }

        return null;
    }
}
