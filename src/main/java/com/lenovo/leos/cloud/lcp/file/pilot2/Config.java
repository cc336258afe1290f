package com.lenovo.leos.cloud.lcp.file.pilot2;

import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller.DefaultURIRoller;

/**
 * 对象存储的接入参数：开发者密钥、应用 id，以及对象服务（cos）、认证服务（air）和分片写入（iocos）的主机。
 * DEFAULT 由 PilotUtils 按服务器下发的配置填写。
 */
public class Config {
    public static final Config DEFAULT = new Config();

    private volatile String developerKid;
    private volatile String developerKey;
    private volatile String appId;
    private volatile DefaultURIRoller cosURIRoller;
    private volatile DefaultURIRoller airURIRoller;
    private volatile DefaultURIRoller iocosURIRoller;

    public String getDeveloperKid() {
        return developerKid;
    }

    public void setDeveloperKid(String developerKid) {
        this.developerKid = developerKid;
    }

    public String getDeveloperKey() {
        return developerKey;
    }

    public void setDeveloperKey(String developerKey) {
        this.developerKey = developerKey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public DefaultURIRoller getCosURIRoller() {
        return cosURIRoller;
    }

    public void setCosURIRoller(DefaultURIRoller cosURIRoller) {
        this.cosURIRoller = cosURIRoller;
    }

    public DefaultURIRoller getAirURIRoller() {
        return airURIRoller;
    }

    public void setAirURIRoller(DefaultURIRoller airURIRoller) {
        this.airURIRoller = airURIRoller;
    }

    public DefaultURIRoller getIocosURIRoller() {
        return iocosURIRoller;
    }

    public void setIocosURIRoller(DefaultURIRoller iocosURIRoller) {
        this.iocosURIRoller = iocosURIRoller;
    }
}
