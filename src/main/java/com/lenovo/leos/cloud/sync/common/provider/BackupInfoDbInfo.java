package com.lenovo.leos.cloud.sync.common.provider;

import java.io.Serializable;

/**
 * 备份的时间、进度、状态的信息
 * 
 */
public class BackupInfoDbInfo implements Serializable {

    /**
     * Column names in the backup info table, one for each field below.
     */
    public interface TableColumns {
        public static final String INFO_LASTTIME = "lasttime";
        public static final String INFO_STATUS = "status";
        public static final String INFO_LASTRESULT = "lastresult";
        public static final String INFO_LASTDESC = "lastdesc";
        public static final String ID = "_id";
    }

    /**
     * Defaults to 1, so a new object points at row 1 unless setId changes it.
     */
    private long id = 1l;
    private long lastTime;
    private int status;
    private int lastResult;
    private String lastDesc;

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public BackupInfoDbInfo setId(long id) {
        // Setters return this so that calls can be chained, for example new
        // BackupInfoDbInfo().setStatus(s).setLastTime(t).
        this.id = id;
        return this;
    }

    /**
     * @return the lastTime
     */
    public long getLastTime() {
        return lastTime;
    }

    /**
     * @param lastTime
     *            the lastTime to set
     */
    public BackupInfoDbInfo setLastTime(long lastTime) {
        this.lastTime = lastTime;
        return this;
    }

    /**
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * @param status
     *            the status to set
     */
    public BackupInfoDbInfo setStatus(int status) {
        this.status = status;
        return this;
    }

    /**
     * @return the lastResult
     */
    public int getLastResult() {
        return lastResult;
    }

    /**
     * @param lastResult
     *            the lastResult to set
     */
    public BackupInfoDbInfo setLastResult(int lastResult) {
        this.lastResult = lastResult;
        return this;
    }

    /**
     * @return the lastDesc
     */
    public String getLastDesc() {
        return lastDesc;
    }

    /**
     * @param lastDesc
     *            the lastDesc to set
     */
    public BackupInfoDbInfo setLastDesc(String lastDesc) {
        this.lastDesc = lastDesc;
        return this;
    }

    /**
     * Lists every field for log output. lastDesc prints as "null" when it has not been set.
     */
    @Override
    public String toString() {
        return " BACKUP_INFO : id == " + getId() + " lastTime == " + getLastTime() + " status == "
                + getStatus() + " lastResult == " + getLastResult() + " lastDesc == "
                + getLastDesc();
    }

}
