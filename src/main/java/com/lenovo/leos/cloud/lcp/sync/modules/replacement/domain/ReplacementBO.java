package com.lenovo.leos.cloud.lcp.sync.modules.replacement.domain;

import java.util.List;

/**
 * 换机备份/还原的一次操作：要传的替换项、服务地址、本地文件、传输 id、设备 id 和客户端版本。
 */
public class ReplacementBO {
    private List<Replacement> replacements;
    private String url;
    private String fileUrl;
    private String transferid;
    private String deviceId;
    private String cver;

    public List<Replacement> getReplacements() {
        return replacements;
    }

    public void setReplacements(List<Replacement> replacements) {
        this.replacements = replacements;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getTransferid() {
        return transferid;
    }

    public void setTransferid(String transferid) {
        this.transferid = transferid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getCver() {
        return cver;
    }

    public void setCver(String cver) {
        this.cver = cver;
    }
}
