package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

/**
 * One picture of the space page's image list: the image to show and the page it opens.
 */
public class AdData {
    private String photoUrl;
    private String targetUrl;

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
