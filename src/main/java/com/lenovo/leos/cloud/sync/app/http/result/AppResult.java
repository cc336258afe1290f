package com.lenovo.leos.cloud.sync.app.http.result;

import java.io.File;

/**
 * Result of downloading an app package or its data: result 0 with the file written, 2 for an
 * I/O failure (the caller may retry), 1 for any other failure.
 */
public class AppResult extends HttpResult {
    private File downloadFile;

    public File getDownloadFile() {
        return downloadFile;
    }

    public void setDownloadFile(File downloadFile) {
        this.downloadFile = downloadFile;
    }
}
