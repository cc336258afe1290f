/*
 * Converts between a local id and a source id of the form accountName$id. wrapSourceid always
 * writes the prefixed form into the held value, getWrappedSourceid adds the prefix only when no
 * "$" is present yet, and unwrapSourceid strips a matching prefix to recover the numeric local id.
 */
package com.lenovo.leos.cloud.lcp.sdcard.task.contact.dao.po;

import android.text.TextUtils;

import java.io.Serializable;

public class SourceidWrapper implements Serializable {
    protected String sourceid;

    public SourceidWrapper() {
    }

    public SourceidWrapper(String sourceid) {
        this.sourceid = sourceid;
    }

    public String getSourceid() {
        return sourceid;
    }

    public void setSourceid(String sourceid) {
        this.sourceid = sourceid;
    }

    /**
     * 本地id封装成SourceID（accountName$id）
     */
    public void wrapSourceid(String accountName, String id) {
        //noinspection StringBufferReplaceableByString
        sourceid = new StringBuilder().append(accountName).append("$").append(id).toString();
    }

    /**
     * Returns null for a null or empty value. For example, "12" with account "Phone" gives
     * "Phone$12", while "Other$12" already contains "$" and is returned unchanged whatever account
     * is passed.
     */
    public String getWrappedSourceid(String accountName) {
        if (TextUtils.isEmpty(sourceid)) {
            return null;
        }

        if (sourceid.indexOf("$") != -1) {
            return sourceid;
        } else {
            //noinspection StringBufferReplaceableByString
            return new StringBuilder().append(accountName).append("$").append(sourceid).toString();
        }
    }

    /**
     * 去除SourceID的账户前缀，还原成本地ID；不匹配或非数字时返回null
     */
    public String unwrapSourceid(String accountName) {
        // An empty value has no "$" and falls through to return null as well.
        if (null == sourceid) {
            return null;
        }

        String uid = null;
        int pos = sourceid.indexOf("$");
        // The prefix is the text before the first "$" and is compared ignoring case. For example,
        // "phone$12" with "Phone" yields "12", while "Phone$1a" yields null because the rest is
        // not all digits.
        if (pos != -1
                && accountName.equalsIgnoreCase(sourceid.substring(0, pos))) {
            String id = sourceid.substring(pos + 1);
            if (TextUtils.isDigitsOnly(id)) {
                uid = id;
            }
        }
        return uid;
    }
}
