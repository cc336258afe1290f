package com.lenovo.leos.cloud.lcp.common;

import android.os.Bundle;

/**
 * Listener of a task's overall progress: it starts, moves on (whole and current item) and finishes.
 */
public interface ProgressListener {
    void onStart(Bundle bundle);

    void onProgress(long current, long total, Bundle bundle);

    void onSubProgress(long current, long total, Bundle bundle);

    void onFinish(Bundle bundle);
}
