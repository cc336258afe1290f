/*
 * Extends the base task result with two flags; the text form appends only backuped.
 */
package com.lenovo.leos.cloud.sync.common.task.vo;

/**
 * 封装任务执行结果
 *
 */
public class BackupResult extends TaskResult {

    private static final long serialVersionUID = 4624177455276222544L;

    public boolean backuped = false;
    public boolean newTimeSum = false;

    /**
     * newTimeSum is left out of this text, so for example "result:0,add:1,update:0,delete:0;
     * backuped:true".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString()).append("; backuped:").append(backuped);
        return sb.toString();
    }
}
