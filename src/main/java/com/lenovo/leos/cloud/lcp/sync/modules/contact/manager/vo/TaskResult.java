/*
 * Contact-module task result that takes all its state from the shared TaskResult and only replaces
 * its string form.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo;

import java.io.Serializable;

/**
 * 任务执行结果
 */
public class TaskResult extends com.lenovo.leos.cloud.lcp.sync.modules.common.TaskResult implements Serializable {
    private static final long serialVersionUID = 3913363277125182409L;

    public TaskResult() {
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The inherited fields are printed as
        // result:<result>,add:<opAdd>,update:<opUpdate>,delete:<opDelete>, with no spaces and no
        // other state.
        sb.append("result:").append(result).append(",add:").append(opAdd)
            .append(",update:").append(opUpdate).append(",delete:")
            .append(opDelete);
        return sb.toString();
    }
}
