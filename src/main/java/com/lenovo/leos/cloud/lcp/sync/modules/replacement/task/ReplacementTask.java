/*
 * Base for the replacement backup and restore tasks. It defines the keys used to fetch inputs from
 * the problem resolver and to return results, and it reports progress 10 right after start. It
 * also builds a URI roller for a given path and deletes the local files named by a list of
 * Replacements.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.replacement.task;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.domain.Replacement;

import java.util.List;

/**
 * 类ReplacementTask.java的实现描述：replacement备份与恢复任务的基类
 */
public abstract class ReplacementTask extends CloudTask {
    public static final String KEY_RESULT_REPLACEMENT = "key_result_replacement";

    public static final String KEY_RESULT_REPLACEMENT_APP = "key_result_replacement_app";

    public static final String KEY_PROBLEM_REPLACEMENT = "key_problem_replacement";

    public static final String KEY_PROBLEM_REPLACEMENT_BO = "key_problem_replacement_bo";

    public ReplacementTask(TaskID taskID) {
        super(taskID);
    }

    @Override
    protected void notifyStart() {
        super.notifyStart();
        // Sets the baseline progress. Both subclasses continue from 20.
        notifyProgress(10);
    }

    protected BizURIRoller getURIRoller(String uri) {
        // Appends its own query, so the given uri must not already contain one. For example,
        // "/backup" becomes "/backup?ys=true".
        uri = uri + "?ys=true";
        LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
        BizURIRoller uriRoller = new BizURIRoller(LDSUtil.getContactServer(), uri, lenovoId,
                "contact.service.example");
        return uriRoller;
    }

    protected void deleteFile(List<Replacement> replacements) {
        // Null or empty lists return at once, so callers may pass a list that was never filled.
        if (replacements == null || replacements.size() == 0) {
            return;
        }
        for (Replacement r : replacements) {
            // Passes each entry's filePath as stored, including entries such as app data whose
            // path was never set.
            FileUtil.deleteFile(r.getFilePath());
        }
    }
}
