/*
 * Adapts an Entity into an InputPipe by reading its data at offsets the caller chooses, counting
 * finished bytes in a ProgressCounter and reporting them to an optional ProgressListener. The
 * content length is taken once from the entity at construction and serves both as the pipe's
 * reported length and as the progress total. When a BreakpointSupport is given, saved odometers
 * are loaded, persisted and removed through it, so an interrupted transfer can resume with its
 * earlier progress.
 */
package com.lenovo.leos.cloud.lcp.file.entity;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.BreakpointSupport;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.ProgressCounter;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.WriteOdometer;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;

import java.io.IOException;
import java.io.Serializable;

/**
 * <code>EntityInputPipe</code>
 */
public class EntityInputPipe implements InputPipe {
    private static final String TAG = "FileInputPipe";
    private ProgressListener progressListener;
    private ProgressCounter progressCounter;
    private Entity<? extends MetaInfo> entity;
    private BreakpointSupport<java.io.Serializable> breakpointSupport;
    private long length = -1;

    /**
     * create a new instance with a <code>Entity</code> and
     * <code>BreakpointSupport</code>
     *
     * @param entity
     * @param breakpointSupport
     */
    public EntityInputPipe(Entity<? extends MetaInfo> entity,
                           BreakpointSupport<Serializable> breakpointSupport) {
        assert entity != null;
        this.entity = entity;
        this.length = entity.length();
        // This counter starts over the full length, and loadOdometer may replace it with one
        // rebuilt from a saved odometer.
        this.progressCounter = new ProgressCounter(length);
        this.breakpointSupport = breakpointSupport;
    }

    /**
     * create a new instance with a <code>Entity</code>
     *
     * @param entity
     */
    public EntityInputPipe(Entity<? extends MetaInfo> entity) {
        // Without breakpoint support, loadOdometer returns null and persist or remove do nothing.
        this(entity, null);
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    private void notifyProgress(long currentOffset, int size) {
        if (progressListener != null) {
            try {
                Bundle bundle = new Bundle();
                // Exceptions from the listener are caught below and logged, so a failing listener
                // cannot abort the read.
                progressListener.onProgress(progressCounter.progress(), length, bundle);
                // Once all bytes are counted, the saved odometer is dropped because the transfer
                // no longer needs resuming. This only happens when a listener is set.
                if (progressCounter.progress() == length)
                    removeOdometer();
            } catch (Exception e) {
                Log.w(TAG, "Unexcepted Exception in the progressListener", e);
            }
        }
    }

    private void notifyFinish() {
        try {
            if (progressListener != null) {
                Bundle bundle = new Bundle();
                progressListener.onFinish(bundle);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unexcepted Exception in the progressListener", e);
        }
    }

    @Override
    public synchronized int read(byte[] buffer, long offsetInPipe, int size) throws IOException {
        // The entity fills the buffer from offsetInPipe, up to the buffer's length, and returns -1
        // at the end of data.
        int realSize = entity.getData(buffer, offsetInPipe);
        // Only a positive count is recorded, so end of data or an empty read adds nothing, though
        // progress is still reported.
        if (realSize > 0) {
            progressCounter.finish(offsetInPipe, realSize);
        }

        notifyProgress(offsetInPipe, realSize);
        return realSize;
    }

    @Override
    public boolean isRepeatable() {
        // Data is fetched by absolute offset, so any range can be read again.
        return true;
    }

    @Override
    public long contentLength() {
        return length;
    }

    @Override
    public WriteOdometer loadOdometer() {
        WriteOdometer odo = null;
        if (breakpointSupport != null) {
            odo = (WriteOdometer) breakpointSupport.loadOdometer();
            // Replacing the counter makes progress continue from what the saved odometer records
            // rather than from zero.
            if (odo != null)
                this.progressCounter = new ProgressCounter(odo);
        }
        return odo;
    }

    @Override
    public void removeOdometer() {
        if (breakpointSupport != null) {
            breakpointSupport.removeOdometer();
        }
    }

    @Override
    public void persistOdometer(WriteOdometer odometer) {
        if (progressCounter == null)
            progressCounter = new ProgressCounter(odometer);
        if (breakpointSupport != null) {
            breakpointSupport.persistOdometer(odometer);
        }
    }

    @Override
    public String contentType() {
        return this.entity.getContentType();
    }

}
