/*
 * Entry point for storing and fetching COS objects in one bucket. A caller logs in first, either
 * with a login name and token or by handing over a ready Authenticator and CosOperator. The
 * resulting operator then creates objects and runs single upload, batch upload and batch download.
 * Upload and download return a PilotFuture over worker tasks, and a setup error becomes a failed
 * future instead of being thrown. Single download does not use the operator: it picks a
 * TaskAssistant from the output pipe and passes it to the shared MultiTaskExecutor.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.MultiTaskExecutor;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.TaskAssistant;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.TaskAssistantSuppliable;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.ThreadTask;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.WriteOdometer;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.OutputPipe;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public final class PilotAPI {
    private String bucket;
    /**
     * Starts with the default config; the second ensureLogin may replace the whole authenticator.
     */
    private Authenticator authenticator=new Authenticator(Config.DEFAULT);
    /**
     * Null until an ensureLogin call sets it; methods that check it throw AuthenticationException
     * while it is null.
     */
    private CosOperator operator;

    private PilotAPI(String bucket) {
        this.bucket = bucket;
    }

    /**
     * Each call makes a new instance, so login state is not shared between callers, even for the
     * same bucket.
     */
    public static PilotAPI getInstance(String bucket) {
        return new PilotAPI(bucket);
    }

    /**
     * 服务调用接口，在调用读、写、删除接口前需要登入
     * @throws AuthenticationException
     * @throws IOException
     */
    public synchronized void ensureLogin(String loginName, String loginToken) throws AuthenticationException, IOException{
        // The config is reset to default before each token login, replacing any config on an
        // authenticator passed in earlier.
        authenticator.setConfig(Config.DEFAULT);
        operator=authenticator.getOperatorByLpsust(loginName,loginToken);
    }

    /**
     * 缓存用户登入信息
     */
    public synchronized void ensureLogin(Authenticator authenticator, CosOperator operator){
        this.authenticator=authenticator;
        this.operator=operator;
    }

    /**
     * 批量创建多个COS对象，返回创建的对象列表
     * @throws AuthenticationException
     * @throws IOException
     * @throws ServerRuntimeException
     */

    public List<CosObject> batchCreateObject(int count) throws AuthenticationException, IOException, ServerRuntimeException {
        long startTime=System.currentTimeMillis();
        try{
            if(operator==null){
                throw new AuthenticationException("Not login.");
            }
            return operator.batchCreateObject(bucket,count);
        }finally {
            // The elapsed time is logged whether creation succeeds or throws.
            LogUtil.d("create Object:"+(System.currentTimeMillis()-startTime));
        }

    }
    /**
     * 将数据写入COS ，返回包含COS对象和写入任务的PilotFuture
     */
    public PilotFuture upload(InputPipe inputPipe, Map<String,String> callbackUserData){
        try {
            if(operator==null){
                throw new AuthenticationException("Not login.");
            }
            WriteOdometer writerOdometer = inputPipe.loadOdometer();
            CosObject cosObject =null;
            if (writerOdometer != null){
                // A loaded odometer's target is reused as the object, so an earlier upload's
                // object is written to again; a new object is created only when there is none.
                cosObject = (CosObject) writerOdometer.getTarget();
            }
            if(cosObject ==null){
                cosObject = operator.createObject(bucket);
            }
            if(callbackUserData!=null&&callbackUserData.size()>0){
                // Callback data is set only when the map has entries; a null or empty map leaves
                // the object's existing data alone.
                cosObject.setAppServerCallbackData(callbackUserData);
            }
           List<ThreadTask> tasks = operator.writeObject(inputPipe, cosObject,writerOdometer);
            return new PilotFuture(cosObject,tasks);
        } catch (Exception e) {
            // Every failure, including not being logged in, comes back as a finished future
            // holding the exception.
            return PilotFuture.createFailFuture(e);
        }
    }

    /**
     * 批量上传
     * @throws AuthenticationException
     * @throws ServerRuntimeException
     * @throws IOException
     */
    public List<CosObject> batchUpload(List<InputPipe> inputPipes) throws AuthenticationException, ServerRuntimeException, IOException {
        if(operator==null){
            throw new AuthenticationException("Not login.");
        }
        // One object is created per input pipe, and that list is passed to the batch write
        // together with the pipes.
        List<CosObject> cosObjects =  operator.batchCreateObject(bucket,inputPipes.size());
        operator.batchWriteObject(bucket,cosObjects,inputPipes);

        return cosObjects;
    }

    /**
     * 批量下载
     * @throws IOException
     * @throws BusinessException
     */
    public void batchDownload(List<String> cids, ProgressListener listener,
                              BatchResult.BatchDownloadVisitor visitor) throws IOException, BusinessException {
        operator.batchDownload(cids,bucket,listener,visitor);
    }

    /**
     * 下载Cos到OutputPipe
     */
    public PilotFuture download(OutputPipe<Serializable> outputPipe) {
        try {
            TaskAssistant taskAssistant = getTaskAssistant(outputPipe);
            List<ThreadTask> pilotTasks = MultiTaskExecutor.getInstance().readObject(outputPipe, taskAssistant);
            return new PilotFuture(null,pilotTasks);
        } catch (Exception e) {
            return PilotFuture.createFailFuture(e);
        }
    }

    private TaskAssistant getTaskAssistant(OutputPipe<Serializable> output) throws Exception {
        TaskAssistant taskAssistant;
        // A pipe that supplies its own assistant takes precedence; otherwise only a String target
        // is supported, and it is read as a URL.
        if (output instanceof TaskAssistantSuppliable) {
            taskAssistant = ((TaskAssistantSuppliable) output).getTaskAssistant();
        } else {
            Serializable target = output.target();
            if (target instanceof String) {
                taskAssistant = new UrlReadTaskAssistant((String) target);
            } else {
                throw new Exception("暂不支持target(" + target + ")对应的下载类型 ");
            }
        }
        return taskAssistant;
    }

}
