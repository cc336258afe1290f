package com.lenovo.leos.cloud.lcp.file.impl;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.file.LCPFileAPI;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.entity.MetaInfo;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件传输 API 的公共部分：任务的取消表、进度通知和按模块缓存的实例。
 * 任务 id 是发起任务的线程 id。
 */
@SuppressWarnings("rawtypes")
public abstract class AbsFileAPIImpl<T extends Entity<? extends MetaInfo>> implements LCPFileAPI<T> {
    protected static final Map<String, AbsFileAPIImpl> instanceCache = new HashMap<String, AbsFileAPIImpl>();

    protected Map<Long, CancelEntity> cancelMap = Collections.synchronizedMap(new HashMap<Long, CancelEntity>());
    protected final PilotSupport<T> pilotSupport;
    protected long start;
    protected long cost;

    protected AbsFileAPIImpl(LenovoId lenovoId, String realmId, String bucketName) {
        this.pilotSupport = new PilotSupport<T>(lenovoId, realmId, bucketName);
    }

    /**
     * 登记任务正在进行的 pilot 传输，使 cancel(taskId) 能取消它。
     */
    protected void initCancelPilot(long taskId, PilotFuture pilotFuture) {
        CancelEntity cancelEntity = cancelMap.get(taskId);
        if (cancelEntity == null) {
            cancelEntity = new CancelEntity();
            cancelMap.put(taskId, cancelEntity);
        }
        cancelEntity.setPilotFuture(pilotFuture);
        // 登记之前已被取消的任务，传输立即取消
        if (cancelEntity.isCancel()) {
            pilotFuture.cancel(true);
        }
    }

    protected void notifyStart(ProgressListener listener, long taskId) {
        if (listener == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_TASK_ID, taskId);
        listener.onStart(bundle);
    }

    protected void notifyProgress(ProgressListener listener, int progress, int total) {
        if (listener != null) {
            listener.onProgress(progress, total, new Bundle());
        }
    }

    protected void notifySubProgress(ProgressListener listener, int progress) {
        if (listener != null) {
            listener.onSubProgress(progress, 100, new Bundle());
        }
    }

    /**
     * 通知结束（结果码放在 "result"），并清除任务的登记；线程 id 会被之后的任务重用，
     * 所以被取消时关掉的请求在这里重新打开。
     */
    protected void notifyFinish(ProgressListener listener, int resultCode, long taskId) {
        try {
            if (listener != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("result", resultCode);
                bundle.putLong(KEY_TASK_ID, taskId);
                listener.onFinish(bundle);
            }
        } finally {
            cancelMap.remove(taskId);
            HttpRequestMachine.turnOnRequest(taskId);
        }
    }

    /**
     * 把传输的进度转给调用者的监听器，并在每个回调的参数中带上任务 id。
     */
    protected class ProxyUploadListener implements ProgressListener {
        private final long taskId;
        private final ProgressListener target;

        public ProxyUploadListener(long taskId, ProgressListener target) {
            this.taskId = taskId;
            this.target = target;
        }

        private Bundle withTaskId(Bundle extra) {
            Bundle bundle = extra == null ? new Bundle() : extra;
            bundle.putLong(KEY_TASK_ID, taskId);
            return bundle;
        }

        @Override
        public void onStart(Bundle extra) {
            if (target != null) {
                target.onStart(withTaskId(extra));
            }
        }

        @Override
        public void onProgress(long tx, long total, Bundle extra) {
            if (target != null) {
                target.onProgress(tx, total, withTaskId(extra));
            }
        }

        @Override
        public void onSubProgress(long tx, long total, Bundle extra) {
            if (target != null) {
                target.onSubProgress(tx, total, withTaskId(extra));
            }
        }

        @Override
        public void onFinish(Bundle extra) {
            if (target != null) {
                target.onFinish(withTaskId(extra));
            }
        }
    }
}
