package com.lenovo.leos.cloud.lcp.file.impl.profiles;

/**
 * 服务器上保存的一份配置备份的描述（查询结果中的一项）。
 */
public class ProfilesBackupInfo {
    private String time;
    private String deviceId;
    private String deviceModel;
    private long dataId;
    private String dataValue;
    private String attachment;
    private long size;
    private String name;

    public void setTime(String time) {
        this.time = time;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public long getDataId() {
        return dataId;
    }

    public void setDataId(long dataId) {
        this.dataId = dataId;
    }

    public String getDataValue() {
        return dataValue;
    }

    public void setDataValue(String dataValue) {
        this.dataValue = dataValue;
    }

    /**
     * 附件（文件内容）在对象存储中的 id，下载时使用。
     */
    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setName(String name) {
        this.name = name;
    }
}
