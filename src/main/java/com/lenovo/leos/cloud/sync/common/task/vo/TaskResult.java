/*
 * Carries the result code and the add, update and delete counts of a finished task, and can be
 * serialized.
 */
package com.lenovo.leos.cloud.sync.common.task.vo;

import java.io.Serializable;

/**
 * 封装任务执行结果
 */
public class TaskResult implements Serializable {

    private static final long serialVersionUID = 3913363277125182409L;

    public int result;
    public int opAdd;
    public int opUpdate;
    public int opDelete;

    /**
     * For example, result 0 with 2 adds, 1 update and 0 deletes gives
     * "result:0,add:2,update:1,delete:0".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("result:").append(result).append(",add:").append(opAdd)
                .append(",update:").append(opUpdate).append(",delete:")
                .append(opDelete);
        return sb.toString();
    }
}
