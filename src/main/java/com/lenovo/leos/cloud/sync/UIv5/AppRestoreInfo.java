package com.lenovo.leos.cloud.sync.UIv5;

/**
 * One app of the server's recommended restore list ("applist" of /appapi/v4/topapplist): package,
 * label, list order, whether it is an advert, version, icon and download links and the package
 * size in bytes.
 */
public class AppRestoreInfo {
    private String pkgname;
    private String appname;
    private int order;
    private boolean ad;
    private int vercode;
    private String vername;
    private String iconurl;
    private String dldurl;
    private long size;

    public void setPkgname(String pkgname) {
        this.pkgname = pkgname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    public void setVercode(int vercode) {
        this.vercode = vercode;
    }

    public void setVername(String vername) {
        this.vername = vername;
    }

    public void setIconurl(String iconurl) {
        this.iconurl = iconurl;
    }

    public void setDldurl(String dldurl) {
        this.dldurl = dldurl;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
