/*
 * Starts an app upload by handing the pipe and app headers to a new AppUploadOperator and wrapping
 * its thread tasks in a PilotFuture.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.backup;

import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.ThreadTask;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;

import java.util.List;
import java.util.Map;

public class AppUploadAPI {
    public static AppUploadAPI getInstance() {
        return new AppUploadAPI();
    }

    private AppUploadAPI() {
    }

    public PilotFuture upload(InputPipe inputPipe,
                              final Map<String, String> headers) {
        try {
            List<ThreadTask> threadTasks = AppUploadOperator.getInstance(headers).writeObject(inputPipe);
            return new PilotFuture(null, threadTasks);
        } catch (Exception e) {
            // Any exception, including the operator's zero-length rejection, comes back as a
            // failed future instead of being thrown.
            return PilotFuture.createFailFuture(e);
        }
    }
}
