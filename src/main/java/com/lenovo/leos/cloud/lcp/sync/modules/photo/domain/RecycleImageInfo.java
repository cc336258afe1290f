/*
 * Holds one recycle-bin image parsed from server JSON, with a getter and setter for each field.
 * String fields start as empty strings, so a record that was never filled returns "" rather than
 * null. ImageInfoComparator orders records newest deleteTime first.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

import java.io.Serializable;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Title: 回收栈图片实体类<br/>
 */
public class RecycleImageInfo implements Serializable {

    private static final long serialVersionUID = 3694894502621561934L;

    /** 删除时间 */
    private long deleteTime = 0;
    /** 回收天数 */
    private int remainDay;
    /** id */
    private long _id = 0;
    /** 回收站200*200的缩略图 */
    private String thumail_200_url = "";

    /** 原始文件 */
    private String downUrl = "";
    /** 140*140 缩略图 */
    private String thumail_140_url = "";
    /** 文件名 */
    private String name = "";

    public long getDeleteTime() {
        return deleteTime;
    }

    public void setDeleteTime(long deleteTime) {
        this.deleteTime = deleteTime;
    }

    public int getRemainDay() {
        return remainDay;
    }

    public void setRemainDay(int remainDay) {
        this.remainDay = remainDay;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getThumail_200_url() {
        return thumail_200_url;
    }

    public void setThumail_200_url(String thumail_200_url) {
        this.thumail_200_url = thumail_200_url;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    public String getThumail_140_url() {
        return thumail_140_url;
    }

    public void setThumail_140_url(String thumail_140_url) {
        this.thumail_140_url = thumail_140_url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The keys id, name, deleteTime, url and remainDay are required, and getLong, getString or
     * getInt throws JSONException when one is missing. The keys thumbnail and thumb200 are
     * optional, and optString yields "" for either. The thumbnail key fills thumail_140_url.
     */
    public static RecycleImageInfo fromJson(String string) throws JSONException {
        RecycleImageInfo info = new RecycleImageInfo();
        JSONObject obj = new JSONObject(string);
        info._id = obj.getLong("id");
        info.name = obj.getString("name");
        info.deleteTime = obj.getLong("deleteTime");
        info.downUrl = obj.getString("url");
        info.remainDay = obj.getInt("remainDay");
        info.thumail_140_url = obj.optString("thumbnail");
        info.thumail_200_url=obj.optString("thumb200");

        return info;

    }

    /**
     * Orders records newest deleteTime first and places nulls after all non-null entries.
     */
    public static class ImageInfoComparator implements Comparator<RecycleImageInfo>, Serializable {
        private static final long serialVersionUID = -2425253107706710173L;

        @Override
        public int compare(RecycleImageInfo lhs, RecycleImageInfo rhs) {
            if (rhs == null && lhs == null)
                return 0;
            if (rhs == null) {
                return -1;
            }

            if (lhs == null) {
                return 1;
            }

            // The class does not override equals, so this returns 0 only for the same instance,
            // and two records with the same _id are still ordered by deleteTime.
            if (lhs.equals(rhs)) {
                return 0;
            }

            // For lhs deleteTime 500 and rhs 800, ret is -300 and the result is 1, so rhs sorts
            // first.
            long ret = lhs.deleteTime - rhs.deleteTime;

            return ret > 0 ? -1 : (ret < 0 ? 1 : 0);
        }

    }

}
