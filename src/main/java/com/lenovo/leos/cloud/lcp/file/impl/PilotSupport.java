/*
 * Uploads entities to a PilotAPI client bound to one bucket and downloads from it, either one at a
 * time or in batches. Every public transfer first calls preparePilot, which loads server
 * parameters through PilotUtils and then logs the client in with the realm's session token. A
 * batch upload wraps each entity in an EntityInputPipe, and all the pipes share one
 * BatchUploadProgressListener that merges per-entity progress into a single running total over the
 * summed lengths. The returned CosObjects are then paired with the entities by index, and only the
 * written ones are kept.
 */
package com.lenovo.leos.cloud.lcp.file.impl;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.entity.EntityInputPipe;
import com.lenovo.leos.cloud.lcp.file.entity.MetaInfo;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;
import com.lenovo.leos.cloud.lcp.file.pilot2.CosObject;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotAPI;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.BreakpointSupport;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.OutputPipe;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class PilotSupport<T extends Entity<? extends MetaInfo>> {
    protected static final String TAG = "AppConfFileService";
    protected PilotAPI pilotApi;
    protected Context context = ContextUtil.getContext();
    protected LenovoId lenovoId;
    protected String realmId;
    protected String bucketName;

    /**
     * The PilotAPI instance is looked up by bucket name, so every PilotSupport built with the same
     * bucket talks to whatever instance getInstance returns for it.
     */
    public PilotSupport(LenovoId lenovoId, String realmId, String bucketName){
        this.lenovoId = lenovoId;
        this.realmId = realmId;
        this.bucketName = bucketName;
        this.pilotApi = PilotAPI.getInstance(this.bucketName);
    }

    public PilotFuture uploadToPilot(Entity<? extends MetaInfo> entity, Map<String, String> meta, ProgressListener listener) throws Exception {
        return uploadToPilot(entity, meta, listener, null);
    }

    /**
     * bkpt may be null, which is what the three-argument overload passes. The listener is attached
     * to the pipe, so it reports the pipe's read progress, and the returned future comes straight
     * from pilotApi.upload.
     */
    public PilotFuture uploadToPilot(Entity<? extends MetaInfo> entity, Map<String, String> meta, ProgressListener listener, BreakpointSupport<Serializable> bkpt) throws Exception {
        preparePilot();
        InputPipe pipe = null;
        pipe = new EntityInputPipe(entity, bkpt);
        ((EntityInputPipe) pipe).setProgressListener(listener);
        return pilotApi.upload(pipe, meta);
    }

    /**
     * Pause in milliseconds that both batch methods take after their transfer returns and before
     * they return themselves.
     */
    private static final int SLEEP_TIME = 100;
    /**
     * preparePilot runs before the null or empty check, so an empty list still needs a valid login
     * and can throw AuthenticationException before the empty result is returned.
     */
    public List<BatchResult.ResultObject> uploadToPilot(List<T> entityList, ProgressListener totalProgressListener)
            throws AuthenticationException, ServerRuntimeException, IOException, UserCancelException {

        preparePilot();
        List<BatchResult.ResultObject> result = new ArrayList<BatchResult.ResultObject>();
        List<CosObject> cos = new ArrayList<CosObject>();

        List<InputPipe> ps = new ArrayList<InputPipe>();
        if (entityList == null || entityList.size() == 0)
            return result;

        // The total is summed before any pipe exists so the shared listener knows its denominator
        // up front; for example, entities of 300 and 700 bytes give 1000.
        long totalLength = 0;
        for (T entity : entityList) {
            totalLength += entity.length();
        }
        BatchUploadProgressListener batchProgressListener = new BatchUploadProgressListener(totalLength, totalProgressListener);
        for (T entity : entityList) {
            EntityInputPipe p = new EntityInputPipe(entity);
            p.setProgressListener(batchProgressListener);
            ps.add(p);
        }

        // buildResultObjects relies on the returned list having one CosObject per pipe, in the
        // same order as ps.
        cos = pilotApi.batchUpload(ps);
        result = buildResultObjects(entityList, cos);

        try {
            Thread.sleep(SLEEP_TIME);
        } catch (InterruptedException e) { // ignore.
            LogUtil.w(TAG, "InterruptedException", e);
        }
        return result;

    }

    /**
     * Pairs entities and CosObjects by position and throws when the counts differ. For three
     * entities where only the second CosObject is unwritten, the result holds entries for the
     * first and third entities, each with its name, location and length.
     */
    private List<BatchResult.ResultObject> buildResultObjects(List<T> entityList, List<CosObject> cos) throws ServerRuntimeException{
        if(entityList.size() != cos.size()) {
            throw new ServerRuntimeException("entityList size is not equal to cosList size");
        }

        List<BatchResult.ResultObject> result = new ArrayList<BatchResult.ResultObject>();
        for(int i = 0; i < cos.size(); i++) {
            CosObject cosObject = cos.get(i);
            Entity<? extends MetaInfo> entity = entityList.get(i);
            if(cosObject.isWritten()) {
                BatchResult.ResultObject resultObject = new BatchResult.ResultObject(entity.name(), cosObject.getLocation(), entity.length());
                result.add(resultObject);
            }
        }
        return result;
    }

    public PilotFuture download(OutputPipe<Serializable> output) throws UserCancelException,
    AuthenticationException, IOException {
        preparePilot();
        return pilotApi.download(output);
    }



    /**
     * Returns 0 on every path; the downloaded data reaches the caller only through the visitor and
     * the progress listener.
     */
    public int download(List<String> locations, ProgressListener progressListener, BatchResult.BatchDownloadVisitor visitor)
            throws IOException, JSONException, BusinessException {
        preparePilot();
        if (locations == null || locations.size() == 0) {
            return 0;
        }

        pilotApi.batchDownload(locations, progressListener, visitor);

        try {
            Thread.sleep(SLEEP_TIME);
        } catch (InterruptedException e) { // ignore.
            LogUtil.w(TAG, "InterruptedException", e);
        }
        return 0;

    }

    /**
     * Parameters are loaded before login so that ensureLogin runs against the current Config. An
     * empty token stops the call with AuthenticationException before any login request.
     */
    private void preparePilot() throws UserCancelException, IOException, AuthenticationException {

        PilotUtils.loadPilotParameter();
        if (TextUtils.isEmpty(lenovoId.getSt(this.realmId))) {
            throw new AuthenticationException("获取的Lpsust为null, 请检查是否登录或LenovoId的Bug");
        }
        pilotApi.ensureLogin(this.realmId, lenovoId.getSt(this.realmId));
    }


    /**
     * progress holds the bytes of entities that have finished, and subProgress holds the bytes
     * sent so far of the entity in flight.
     */
    private static final class BatchUploadProgressListener implements ProgressListener {
        private long totalLength;
        private long progress;
        private long subProgress;
        private ProgressListener totalProgressListener;

        public BatchUploadProgressListener(long totalLength, ProgressListener totalProgressListener) {
            super();
            this.totalLength = totalLength;
            this.totalProgressListener = totalProgressListener;
        }

        @Override
        public void onStart(Bundle extra) {
            // A start is forwarded only while no entity has finished yet, so once progress is
            // above zero, later entities' starts do not reach the outer listener.
            if (this.progress == 0) {
                totalProgressListener.onStart(extra);
            }

        }

        @Override
        public void onProgress(long tx, long total, Bundle extra) {
            // An entity reporting tx equal to total is treated as finished. With entities of 300
            // and 700 bytes, tx=150 of 300 reports 150/1000, tx=300 of 300 moves progress to 300
            // and reports 300/1000, and then tx=200 of 700 reports 500/1000.
            if (tx == total) {
                this.progress += total;
                this.subProgress = 0l;
            } else {
                this.subProgress = tx;
            }

            totalProgressListener.onProgress(this.progress + this.subProgress, this.totalLength, extra);
        }

        @Override
        public void onFinish(Bundle extra) {
            // Forwarded only once the finished bytes equal the summed length, so a finish from an
            // earlier entity does not end the outer progress.
            if (this.progress == this.totalLength) {
                totalProgressListener.onFinish(extra);
            }
        }

        @Override
        public void onSubProgress(long txRate, long totalRate, Bundle results) {
            // do nothing
        }
    }
}
