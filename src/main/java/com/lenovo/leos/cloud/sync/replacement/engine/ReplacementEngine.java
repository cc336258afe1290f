/*
 * Base engine that is itself the ProgressListener handed to tasks: each callback is forwarded to
 * masterProgressListener when one is set and dropped when it is null. Subclasses override
 * startBackup or startRestore, both no-ops here, and call these super methods to pass events on.
 */
package com.lenovo.leos.cloud.sync.replacement.engine;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.sync.replacement.provider.ResourceProvider;

public class ReplacementEngine implements ProgressListener {

    protected Context context;
    /**
     * Receives the forwarded events; if it is left null, the base callbacks forward nothing.
     */
    protected ProgressListener masterProgressListener;

    public ReplacementEngine(Context context) {
        this.context = context;
    }

    public void startBackup(int[] checked, ResourceProvider<String[]> appProvider) {
    };

    public void startRestore(Object... params) {
    };

    @Override
    public void onStart(Bundle bundle) {
        if (masterProgressListener != null) {
            masterProgressListener.onStart(bundle);
        }
    }

    @Override
    public void onProgress(long progress, long subTotalProgress, Bundle bundle) {
        if (masterProgressListener != null) {
            masterProgressListener.onProgress(progress, subTotalProgress, bundle);
        }

    }

    @Override
    public void onSubProgress(long progress, long subTotalProgress, Bundle bundle) {
        if (masterProgressListener != null) {
            masterProgressListener.onSubProgress(progress, subTotalProgress, bundle);
        }
    }

    @Override
    public void onFinish(Bundle bundle) {
        if (masterProgressListener != null) {
            masterProgressListener.onFinish(bundle);
        }
    }

    public ProgressListener getMasterProgressListener() {
        return masterProgressListener;
    }

    public void setMasterProgressListener(ProgressListener masterProgressListener) {
        this.masterProgressListener = masterProgressListener;
    }

}
