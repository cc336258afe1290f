/*
 * Holds the data for one loading-page ad as a Serializable bean: image, logo and target URLs with
 * the image size, how long the ad shows, lists of URLs to call on show and on click, and a few
 * identifiers. Callers fill it through setters and read it back through getters. Only the three
 * URL setters change their input: they trim it and turn null into an empty string.
 */
package com.lenovo.leos.cloud.sync.UIv5;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdLoadingPageData implements Serializable {
    /**
     * Kept at 1 and returned again by getSerialversionuid; changing it makes instances serialized
     * under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1;
    private String adKey;
    private int adShowTime;
    private String bizinfo;
    private int imgHeight;
    private String imgUrl;
    private int imgWidth;
    private String itemId;
    private String logourl;
    private int rehandle;
    private String targetUrl;
    private int targettype;
    private String traceskeletonurl;
    /**
     * Both tracking lists start out empty, so a fresh object can be iterated without a null check;
     * the setters store whatever reference they are given, so passing null undoes that.
     */
    private List<String> showUrlList = new ArrayList();
    private List<String> clickUrlList = new ArrayList();

    public String getAdKey() {
        return this.adKey;
    }

    public void setAdKey(String adKey) {
        this.adKey = adKey;
    }

    public String getImgUrl() {
        return this.imgUrl;
    }

    /**
     * Trims surrounding whitespace and stores null as "", so once this has been called the getter
     * never returns null; for example " a.png " is stored as "a.png".
     */
    public void setImgUrl(String imgUrl) {
        if (imgUrl != null) {
            this.imgUrl = imgUrl.trim();
        } else {
            this.imgUrl = "";
        }
    }

    public String getLogourl() {
        return this.logourl;
    }

    /**
     * Same normalization as setImgUrl: the value is trimmed, and null is stored as "".
     */
    public void setLogourl(String logourl) {
        if (logourl != null) {
            this.logourl = logourl.trim();
        } else {
            this.logourl = "";
        }
    }

    public String getTargetUrl() {
        return this.targetUrl;
    }

    /**
     * Same normalization as setImgUrl, so a target URL read back is never padded with spaces.
     */
    public void setTargetUrl(String targetUrl) {
        if (targetUrl != null) {
            this.targetUrl = targetUrl.trim();
        } else {
            this.targetUrl = "";
        }
    }

    public int getImgWidth() {
        return this.imgWidth;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public int getImgHeight() {
        return this.imgHeight;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public List<String> getShowUrlList() {
        return this.showUrlList;
    }

    public void setShowUrlList(List<String> showUrlList) {
        this.showUrlList = showUrlList;
    }

    public List<String> getClickUrlList() {
        return this.clickUrlList;
    }

    public void setClickUrlList(List<String> clickUrlList) {
        this.clickUrlList = clickUrlList;
    }

    public int getAdShowTime() {
        return this.adShowTime;
    }

    public void setAdShowTime(int adShowTime) {
        this.adShowTime = adShowTime;
    }

    public String getBizinfo() {
        return this.bizinfo;
    }

    public void setBizinfo(String bizinfo) {
        this.bizinfo = bizinfo;
    }

    public String getItemId() {
        return this.itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getTargettype() {
        return this.targettype;
    }

    public void setTargettype(int targettype) {
        this.targettype = targettype;
    }

    public int getRehandle() {
        return this.rehandle;
    }

    public void setRehandle(int rehandle) {
        this.rehandle = rehandle;
    }

    public String getTraceskeletonurl() {
        return this.traceskeletonurl;
    }

    public void setTraceskeletonurl(String traceskeletonurl) {
        this.traceskeletonurl = traceskeletonurl;
    }

    /**
     * Static accessor that returns the same constant as serialVersionUID.
     */
    public static long getSerialversionuid() {
        return 1L;
    }
}
