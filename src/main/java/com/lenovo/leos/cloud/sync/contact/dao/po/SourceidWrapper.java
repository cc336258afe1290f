/*
 * Holds a source id that may be prefixed with a user name and a "$" separator, and converts
 * between the plain and the prefixed form. wrapSourceid always adds the prefix. getWrappedSourceid
 * adds it only when no "$" is present. unwrapSourceid strips it only for the given user.
 */
package com.lenovo.leos.cloud.sync.contact.dao.po;

import android.text.TextUtils;

import java.io.Serializable;

public class SourceidWrapper implements Serializable{
    protected String sourceid;

    public SourceidWrapper(){
        
    }
    
    public SourceidWrapper(String sid) {
        this.sourceid = sid;
    }

    public String getSourceid() {
        return sourceid;
    }

    public void setSourceid(String sourceid) {
        this.sourceid = sourceid;
    }

    public void wrapSourceid(String currentUser, String sourceid) {
        this.sourceid = currentUser + "$" + sourceid;
    }

    /**
     * With user "u", "12" gives "u$12"; a value that already holds "$" is returned as is, and an
     * empty or null value gives null.
     */
    public String getWrappedSourceid(String currentUser) {
        if (TextUtils.isEmpty(this.sourceid)) {
            return null;
        } else if (this.sourceid.indexOf("$") != -1) {
            return sourceid;
        } else {
            return currentUser + "$" + sourceid;
        }
    }

    /**
     * Returns the part after the first "$" only when the prefix equals currentUser ignoring case
     * and the rest is all digits: with user "u", "U$12" gives "12", while "u$ab" and "v$12" give
     * null. currentUser must not be null when the stored value contains "$".
     */
    public String unwrapSourceid(String currentUser) {
        if (this.sourceid != null) {
            int idx = sourceid.indexOf("$");
            if (idx != -1 && currentUser.equalsIgnoreCase(sourceid.substring(0, idx))) {
                String sid = sourceid.substring(idx + 1);
                if (TextUtils.isDigitsOnly(sid)) {
                    return sid;
                }
            }
        }
        return null;
    }

}
