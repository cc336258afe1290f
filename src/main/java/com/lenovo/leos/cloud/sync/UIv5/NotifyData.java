/*
 * Plain mutable holder for one notification to post: an id, main and second titles, button text, a
 * target URL, an event code and two flags, plus icon and large-image URLs with slots for the
 * Bitmaps loaded from them. No setter checks or converts its input. Unlike the ad data class, it
 * does not implement Serializable.
 */
package com.lenovo.leos.cloud.sync.UIv5;

import android.graphics.Bitmap;

public class NotifyData {
    /**
     * The Bitmap fields are independent of iconUrl and largeUrl: setting a URL neither loads nor
     * clears the matching bitmap, so callers must keep the two in step.
     */
    private Bitmap bitmapIcon;
    private Bitmap bitmapLargeImg;
    private String btnText;
    private int evt;
    private String iconUrl;
    private String largeUrl;
    /**
     * limit and needNoti are plain flags that default to false, and nothing in this class acts on
     * them.
     */
    private boolean limit;
    private String mainTitle;
    private boolean needNoti;
    private String notiId;
    private String secdTitle;
    private String targetUrl;

    public String getNotiId() {
        return this.notiId;
    }

    public void setNotiId(String notiId) {
        this.notiId = notiId;
    }

    public boolean isNeedNoti() {
        return this.needNoti;
    }

    public void setNeedNoti(boolean needNoti) {
        this.needNoti = needNoti;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getLargeUrl() {
        return this.largeUrl;
    }

    public void setLargeUrl(String largeUrl) {
        this.largeUrl = largeUrl;
    }

    public String getTargetUrl() {
        return this.targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getMainTitle() {
        return this.mainTitle;
    }

    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
    }

    public String getSecdTitle() {
        return this.secdTitle;
    }

    public void setSecdTitle(String secdTitle) {
        this.secdTitle = secdTitle;
    }

    public String getBtnText() {
        return this.btnText;
    }

    public void setBtnText(String btnText) {
        this.btnText = btnText;
    }

    public int getEvt() {
        return this.evt;
    }

    public void setEvt(int evt) {
        this.evt = evt;
    }

    public boolean isLimit() {
        return this.limit;
    }

    public void setLimit(boolean limit) {
        this.limit = limit;
    }

    public Bitmap getBitmapIcon() {
        return this.bitmapIcon;
    }

    public void setBitmapIcon(Bitmap bitmapIcon) {
        this.bitmapIcon = bitmapIcon;
    }

    public Bitmap getBitmapLargeImg() {
        return this.bitmapLargeImg;
    }

    public void setBitmapLargeImg(Bitmap bitmapLargeImg) {
        this.bitmapLargeImg = bitmapLargeImg;
    }
}
