package com.lenovo.leos.cloud.lcp.file.pilot2;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.common.httpclient.CombineURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.MultiTaskExecutor;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.ThreadTask;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.WriteOdometer;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipeEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录后对一个桶中对象的操作：创建对象、分片写入（多线程、可续传）、整体写入和批量读取。
 */
public class CosOperator {
    private static final String TAG = "CosOperator";
    static final int WRITE_THREAD_COUNT = 2;
    static final long PART_LENGTH = 1024 * 1024;
    static final long PART_SEGMENT_LENGTH = 256 * 1024;

    private final Connector connector;
    private int writeThreadCount = WRITE_THREAD_COUNT;

    CosOperator(Connector connector) {
        this.connector = connector;
    }

    public void setWriteThreadCount(int writeThreadCount) {
        this.writeThreadCount = writeThreadCount;
    }

    private URIRoller cosRoller(String path) {
        return new CombineURIRoller(connector.getConfig().getCosURIRoller(), path);
    }

    /**
     * 在桶中新建一个对象；应答中 location 是对象的位置，upload_id 是分片上传的 id。
     */
    public CosObject createObject(String bucket) throws IOException, AuthenticationException, ServerRuntimeException {
        HttpRequestMachine machine = new HttpRequestMachine();
        machine.setRequestIntercepter(new CosRequestIntercepter(connector));
        String text;
        try {
            text = machine.postForText(cosRoller("/v2/bucket" + (bucket == null ? "" : "/" + bucket)), new byte[0]);
        } catch (HttpStatus401Exception e) {
            throw new AuthenticationException("Pilot session refused: " + e.getMessage());
        }
        LogUtil.d(TAG, "createObject:" + text);
        try {
            JSONObject json = new JSONObject(text);
            String location = json.optString("location");
            if (location.length() == 0) {
                throw new ServerRuntimeException("No location in create response: " + text);
            }
            CosObject cosObject = new CosObject();
            cosObject.setLocation(location);
            cosObject.setUploadId(json.optString("upload_id", null));
            cosObject.setCreateTime(System.currentTimeMillis());
            return cosObject;
        } catch (JSONException e) {
            throw new ServerRuntimeException("Bad create response: " + text);
        }
    }

    public List<CosObject> batchCreateObject(String bucket, int count)
            throws IOException, AuthenticationException, ServerRuntimeException {
        List<CosObject> objects = new ArrayList<CosObject>(count);
        for (int i = 0; i < count; i++) {
            objects.add(createObject(bucket));
        }
        return objects;
    }

    /**
     * 按里程表分片写入对象；没有里程表（不是续传）时新建一个，以对象为目标。
     */
    public List<ThreadTask> writeObject(InputPipe inputPipe, CosObject cosObject, WriteOdometer writeOdometer)
            throws BusinessException {
        long contentLength = inputPipe.contentLength();
        if (contentLength <= 0) {
            throw new BusinessException("inputPipe contentLength() must >0", 25);
        }
        if (writeOdometer == null) {
            writeOdometer = WriteOdometer.newInstance(cosObject, writeThreadCount, contentLength, PART_LENGTH,
                    PART_SEGMENT_LENGTH);
        }
        CosWriteTaskAssistant assistant = new CosWriteTaskAssistant(connector, cosObject, writeOdometer);
        assistant.setContentType(inputPipe.contentType());
        return MultiTaskExecutor.getInstance().writeObject(inputPipe, assistant, writeOdometer);
    }

    /**
     * 把每个管道的全部数据一次写入对应的对象；写入失败的对象保持未写入状态，由调用者丢弃。
     */
    public void batchWriteObject(String bucket, List<CosObject> cosObjects, List<InputPipe> inputPipes)
            throws AuthenticationException {
        int count = Math.min(cosObjects.size(), inputPipes.size());
        for (int i = 0; i < count; i++) {
            CosObject cosObject = cosObjects.get(i);
            InputPipe pipe = inputPipes.get(i);
            HttpRequestMachine machine = new HttpRequestMachine();
            machine.setRequestIntercepter(new CosRequestIntercepterForBatchWrite(connector, pipe.contentType()));
            try {
                String resp = machine.putForText(new URIRoller.DefaultURIRoller(cosObject.getLocation()),
                        new InputPipeEntity(pipe, 0, pipe.contentLength()));
                LogUtil.d(TAG, bucket + " batch write resp:" + resp);
                cosObject.setWritten(true);
            } catch (HttpStatus401Exception e) {
                throw new AuthenticationException("Pilot session refused: " + e.getMessage());
            } catch (IOException e) {
                LogUtil.w(TAG, "batch write failed: " + cosObject.getLocation(), e);
            }
        }
    }

    /**
     * 依次读取对象的全部数据交给 visitor。cid 是对象的完整位置，或桶中的对象 key。
     */
    public void batchDownload(List<String> cids, String bucket, ProgressListener listener,
                              BatchResult.BatchDownloadVisitor visitor) throws IOException, BusinessException {
        if (listener != null) {
            listener.onStart(new Bundle());
        }
        int total = cids.size();
        int done = 0;
        for (String cid : cids) {
            URIRoller roller = cid.startsWith("http://") || cid.startsWith("https://")
                    ? new URIRoller.DefaultURIRoller(cid) : cosRoller("/v2/object/" + bucket + "/" + cid);
            HttpRequestMachine machine = new HttpRequestMachine();
            machine.setRequestIntercepter(new CosRequestIntercepter(connector));
            byte[] data = machine.getForBytes(roller);
            visitor.onVisit(cid, data);
            done++;
            if (listener != null) {
                listener.onProgress(done, total, new Bundle());
            }
        }
        if (listener != null) {
            listener.onFinish(new Bundle());
        }
    }
}
