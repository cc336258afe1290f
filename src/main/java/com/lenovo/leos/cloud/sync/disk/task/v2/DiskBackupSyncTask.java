/*
 * Uploads one local file to the cloud disk as a resumable chunked upload, run as the only step of
 * a Job on the shared backup executor. The step first checks for a cancel and an unsupported name.
 * upload() then authorizes, splits the file into 4 MiB SHA-256-hashed blocks, asks the server
 * which blocks it lacks, sends only those and commits the full hash list. The block list is cached
 * in settings by path and tied to file size and modification time. processResult always runs last,
 * and stop() may be called from another thread to abort the job, the network executor and the
 * worker thread's requests.
 */
package com.lenovo.leos.cloud.sync.disk.task.v2;

import android.text.TextUtils;
import android.util.Base64;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatusXXXException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.MD5Util;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.NetworkTaskExecutor;
import com.lenovo.leos.cloud.sync.common.pipeline.Job;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.disk.httpclient.BizDiskURIRoller;
import com.lenovo.leos.cloud.sync.disk.manager.impl.CloudDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.mode.SyncItem;
import com.lenovo.leos.cloud.sync.disk.mode.YPUserInfo;
import com.lenovo.leos.cloud.sync.disk.persist.DiskUploadItemDBUtil;
import com.lenovo.leos.cloud.sync.disk.pilot.thread.Write4FileTask;
import com.lenovo.leos.cloud.sync.disk.task.DiskSyncDataChooser;
import com.lenovo.leos.cloud.sync.disk.task.session.SessionHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiskBackupSyncTask extends DiskSyncTask {
    /**
     * Open read-only handle on the file being uploaded. upload() opens and closes it,
     * getUploadSession hashes through it and BlockEntity streams block ranges from it, so it must
     * be open while those run.
     */
    public RandomAccessFile file;
    private Boolean isRunning = false;
    /**
     * Id of the worker thread whose HTTP requests stop() turns off; it is -1 when no upload is
     * running, hence the positive check in stop().
     */
    private long threadId = -1;
    private long total;
    /**
     * Outcome code read by processResult: 0 success, 1 cancelled, 8 file not found, 1001
     * unsupported name, otherwise a code from the server or ResultCodeUtil.
     */
    private int result;
    /**
     * Bytes counted as done: the blocks the server did not ask for plus each block sent so far.
     * BlockEntity adds its in-block count to this for live progress.
     */
    private long progress;
    private boolean isStarted=false;
    /**
     * Region host cached for all tasks once account info supplies one, so later uploads skip the
     * account lookup.
     */
    private static String YP_REGION;//服务器区域

    public DiskBackupSyncTask(SyncItem syncItem, ProgressListener listener) {
        super(syncItem, listener);
        initJob();
    }

    /**
     * Begins the job only if the task is not cancelled and has not started before, so a second
     * call does nothing.
     */
    @Override
    public void start() {
        synchronized (isCancel) {
        if(!isCancel && !isStarted){
            isStarted=true;
            job.beginJob();
        }
        }
    }

    /**
     * Can run on another thread while the step works. It flags the cancel, cancels the network
     * executor and the job, and turns off the worker thread's requests when one is recorded; a
     * repeat call does nothing.
     */
    @Override
    public void stop() {
        synchronized (isCancel) {
        if(!isCancel){
            isCancel = true;
            networkExecutor.cancel();
            job.cancelJob();
            if (threadId > 0) {
                HttpRequestMachine.turnOffRequest(threadId);
            }
        }
        }

    }

    private void initJob() {
        job = new Job();
        // The item's task index sets where this job sits in the backup executor's priority queue.
        job.setPriority(syncItem.taskIndex);
        // The single step, run on the backup executor thread; every path through it ends in
        // processResult.
        job.addFirstSetp(new DiskBackupIoJobStep<Void, Void>() {
            @Override
            public Void execute(Void param) {
                isRunning = true;
                networkExecutor.init(true, true);
                synchronized (isCancel) {
                // A cancel that arrived before the step ran ends it here, and processResult maps
                // it to 1, which skips the finish records.
                if(isCancel){
                    processResult();
                    return null;
                } else if(StringUtils.isFileNameContainsIrregularChar(syncItem.name)){//服务器特殊字符不支持
                    result = 1001;
                    processResult();
                    return null;
                }
                // The thread id lets stop() switch off HTTP requests made on this worker thread.
                Thread thread = Thread.currentThread();
                threadId = thread.getId();
                HttpRequestMachine.turnOnRequest(threadId);
                result = 0;
                }
                try {
                    networkExecutor.execute(new NetworkTaskExecutor.Executer() {
                        @Override
                        public Object execute() throws IOException, UserCancelException, AuthenticationException, BusinessException, JSONException {
                            boolean flag = false;
                            // Exceptions from upload become a result code instead of propagating,
                            // so only the network-error path below leaves by throwing.
                            try {
                                flag = upload();
                            } catch (Exception e) {
                                LogUtil.e(e);
                                result = ResultCodeUtil.parseResultCode(e);
                                // A 400 keeps its code only when the message names the too-long
                                // file name or path; every other 400 is reported as 500.
                                if (400 == result//文件名或路径太长
                                        && !e.getMessage().contains("文件名或路径太长")) {
                                    result = 500;
                                }
                            }
                            // Only a failed upload with a network-type code, when not cancelled,
                            // is rethrown to networkExecutor. Other failures return false and keep
                            // their result code.
                            if (!flag && ResultCodeUtil.isResultNetErr(result) && !isCancel) {
                                throw new IOException("Network error,result=" + result);//允许切网时重试
                            }
                            return flag;
                        }
                    });
                } catch (UserCancelException e) {
                    result = 1;
                    LogUtil.e(e);
                } catch (FileNotFoundException e) {
                    result = 8;
                    LogUtil.w(e);
                } catch (Exception e) {
                    LogUtil.e(e);
                } finally {
                    processResult();
                }
                return null;
            }

        }, null);
    }

    /**
     * A cancel always wins and maps to 1, which skips the database and UI updates. Success is
     * stored as state -100, and any other code is stored as the state itself. The reset of the run
     * fields, the networkExecutor release and notifyFinish happen on every path.
     */
    private void processResult() {
        if(isCancel){
            result=1;
        }
        if (result != 1) {
            if (result == 0) {
                syncItem.state = -100;
            } else {
                syncItem.state = result;
            }
            // 記錄數據信息中心
            DiskUploadItemDBUtil.getInstance().delUploadItem(syncItem);
            DiskUploadItemDBUtil.getInstance().insertFinish(syncItem);
            // The finish list and isFinish change on the UI thread, after the database already
            // holds the finished row.
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DiskSyncDataChooser.moveBackupToFinish(syncItem);
                    syncItem.isFinish = true;
                    // 最后需要通知同步完成，更新界面
                    notifyProgressInThisThread(true);
                }
            });
        }
        isRunning = false;
        threadId = -1;
        networkExecutor.release();
        notifyFinish();
    }

    /**
     * Returns true after all needed blocks are sent and the file is committed. A refused upload
     * authorization returns false with its code in result; other failures throw. The same block
     * list feeds the needed-block query, the PUTs and the commit, and the file is closed on every
     * path.
     */
    private boolean upload() throws JSONException, IOException, NoSuchAlgorithmException, ClassNotFoundException {
        try {
            syncItem.state= -101;
            notifyProgress(true);
            file = new RandomAccessFile(syncItem.path + File.separator + syncItem.name, "r");

            // auth
            int ret = CloudDiskMgrImpl.getInstance().authUpload(syncItem.size, syncItem.name, syncItem.desDir).resultCode;
            if(ret!=0){
                result=ret;
                return false;
            }

            // get blocks set.
            String YP_REGION="https://content-yunpan.lenovows.com";
            if(!TextUtils.isEmpty(DiskBackupSyncTask.YP_REGION)){
                YP_REGION= DiskBackupSyncTask.YP_REGION;
            }else{
                YPUserInfo ypUserInfo = CloudDiskMgrImpl.getInstance().getAccountInfo();
                if(!TextUtils.isEmpty(ypUserInfo.getRegion())){
                    YP_REGION=ypUserInfo.getRegion();
                    DiskBackupSyncTask.YP_REGION=YP_REGION;
                }
            }
            String[] hosts = new String[]{YP_REGION};
            HttpRequestMachine httpRequestMachine = new HttpRequestMachine();
            httpRequestMachine.setRequestIntercepter(new WriteRequestIntercepter());
            Write4FileTask.UploadSession session = getUploadSession();
            List<Write4FileTask.FileBlock> blocks = session.fileBlocks;
            total = session.total;
            syncItem.size=total;
            // Shows progress saved by an earlier run while the query runs; the field is then
            // recomputed from the server's answer.
            syncItem.progress = SessionHelper.readUploadSyncItemProgress(syncItem);
            syncItem.updateProgressPercent();
            notifyProgress(false);
            progress=0;
            JSONObject uploadJsonObj = getUploadInfo(hosts, httpRequestMachine, blocks);

            String uploadId = uploadJsonObj.getString("upload_id");
            // needed_block holds block hashes, which are matched against each block below.
            JSONArray arrNeededIndexes = uploadJsonObj.getJSONArray("needed_block");
            Set<String> needSubmitBlockHashSet = new HashSet<String>();
            for (int i = 0; i < arrNeededIndexes.length(); i++) {
                String index = arrNeededIndexes.getString(i);
                needSubmitBlockHashSet.add(index);
            }
            // Blocks the server already has count as done. Example: with blocks of 4194304,
            // 4194304 and 1048576 bytes and only the last one needed, progress starts at 8388608.
            for(Write4FileTask.FileBlock block:blocks){
                if(!needSubmitBlockHashSet.contains(block.hash)){
                    progress=progress+block.size;
                }
            }
            syncItem.progress=progress;
            syncItem.updateProgressPercent();
            notifyProgress(false);
            SessionHelper.writeUploadSyncItemProgress(syncItem,progress);
            // Needed blocks go in file order as one PUT each, with the body read from the block's
            // own file offset. Progress is saved after each block.
            for (Write4FileTask.FileBlock block : blocks) {
                if (needSubmitBlockHashSet.contains(block.hash)) {
                    String baseUrl = "/v2/chunked_upload";
                    String params = "?upload_id=" + uploadId + "&hash=" + block.hash + "&offset=0";
                    // if not success, throw exception
                    httpRequestMachine.putForText(new BizDiskURIRoller(hosts, baseUrl + params), new BlockEntity(block.offset, block.size));
                    progress=progress+block.size;
                    SessionHelper.writeUploadSyncItemProgress(syncItem,progress);
                    notifyProgress(false);
                }
            }

            // Removing the cached block list and saved progress makes the next upload of this path
            // hash the file afresh.
            commitFile(hosts, httpRequestMachine, blocks);
            SettingTools.remove("Write4FileTask_BLOCKS_NAME"+syncItem.path + File.separator + syncItem.name);
            SessionHelper.removeUploadSyncItemProgress(syncItem);
        } finally {
            if(file!=null){
                file.close();
                file=null;
            }
        }
        return true;
    }

    /**
     * Reuses the serialized session stored under the path key when its total and lastModify still
     * match the file. On a mismatch it clears the saved progress, rebuilds the list and saves it
     * over the old entry. The file field must already be open.
     */
    private Write4FileTask.UploadSession getUploadSession() throws IOException, NoSuchAlgorithmException, ClassNotFoundException {
        String b64 = SettingTools.readString("Write4FileTask_BLOCKS_NAME"+syncItem.path + File.separator + syncItem.name, "");
        String path = syncItem.path + File.separator + syncItem.name;
        File uploadFile = new File(path);
        // cache exist.
        if (!"".equals(b64)) {
            byte[] sessionBytes = Base64.decode(b64, Base64.DEFAULT);
            ByteArrayInputStream bin = new ByteArrayInputStream(sessionBytes);
            ObjectInputStream in = new ObjectInputStream(bin);
            Write4FileTask.UploadSession session = (Write4FileTask.UploadSession) in.readObject();
            if (session.total == uploadFile.length() && session.lastModify == uploadFile.lastModified()) {
                return session;
            } else {
                SessionHelper.removeUploadSyncItemProgress(syncItem);
            }
        }

        // cache not exist.
        int blockSize = 4096 * 1024;
        byte[] block = new byte[8 * 1024];

        {
            // reset
            file.seek(0);
            Write4FileTask.UploadSession session = new Write4FileTask.UploadSession();
            List<Write4FileTask.FileBlock> blocks = new ArrayList<Write4FileTask.FileBlock>();
            session.fileBlocks = blocks;
            session.lastModify = uploadFile.lastModified();
            session.total = uploadFile.length();
            syncItem.size=session.total;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            int offset = 0;
            long start = 0;
            int size = file.read(block);
            while (size > 0) {
                offset += size;
                digest.update(block, 0, size);
                // digest() returns the block's SHA-256 and resets the digest, so each hash covers
                // only its own block.
                if (offset == blockSize) {
                    Write4FileTask.FileBlock fileBlock = new Write4FileTask.FileBlock();
                    fileBlock.size = offset;
                    fileBlock.hash = MD5Util.bufferToHex(digest.digest());
                    fileBlock.offset = start;
                    blocks.add(fileBlock);
                    offset = 0;
                    start += blockSize;
                }
                size = file.read(block);
            }
            // The remainder becomes a shorter last block. Example: a 9437184-byte file gives
            // blocks at 0, 4194304 and 8388608, the last one 1048576 bytes; an empty file gives
            // none.
            if (offset > 0) {
                Write4FileTask.FileBlock fileBlock = new Write4FileTask.FileBlock();
                fileBlock.size = offset;
                fileBlock.hash = MD5Util.bufferToHex(digest.digest());
                fileBlock.offset = start;
                blocks.add(fileBlock);
            }

            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bOut);
            out.writeObject(session);
            String saveStr = Base64.encodeToString(bOut.toByteArray(), Base64.DEFAULT);
            SettingTools.saveString("Write4FileTask_BLOCKS_NAME"+syncItem.path + File.separator + syncItem.name, saveStr);
            return session;
        }
    }

    /**
     * Opens a chunked upload with is_file_commit and overwrite false, sending every block hash in
     * file order. The reply must carry upload_id and needed_block.
     */
    private JSONObject getUploadInfo(String[] hosts, HttpRequestMachine httpRequestMachine, List<Write4FileTask.FileBlock> blocks) throws IOException, JSONException {
        String url = CloudDiskMgrImpl.encodeURI("/v2/commit_chunked_upload/commit/databox");
        BizDiskURIRoller bizDiskURIRoller = new BizDiskURIRoller(hosts, url);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("overwrite", "false"));
        params.add(new BasicNameValuePair("is_file_commit", "false"));// 先分片上传，所以这里一定是false
        for (Write4FileTask.FileBlock block : blocks) {
            params.add(new BasicNameValuePair("hashes[]", block.hash));
        }
        /* 获取云端需要上传的块索引 */
        String retStr = httpRequestMachine.postForText(bizDiskURIRoller, params);
        JSONObject jsonObject = new JSONObject(retStr);
        return jsonObject;
    }

    /**
     * Commits to desDir plus name with the file size, overwrite true and the ordered hash list, so
     * the server assembles the file from the hashes. upload() does not read the returned object.
     */
    private JSONObject commitFile(String[] hosts, HttpRequestMachine httpRequestMachine, List<Write4FileTask.FileBlock> blocks) throws JSONException, IOException {
        String url = "/v2/commit_chunked_upload/commit/databox" + syncItem.desDir + syncItem.name;
        url = CloudDiskMgrImpl.encodeURI(url);
        BizDiskURIRoller bizDiskURIRoller = new BizDiskURIRoller(hosts, url);

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("bytes", String.valueOf(total)));
        params.add(new BasicNameValuePair("overwrite", "true"));
        params.add(new BasicNameValuePair("is_file_commit", "true"));
        for (Write4FileTask.FileBlock block : blocks) {
            params.add(new BasicNameValuePair("hashes[]", block.hash));
        }
        // 提交上传
        String s = httpRequestMachine.postForText(bizDiskURIRoller, params);
        JSONObject jsonObject;
        jsonObject = new JSONObject(s);
        return jsonObject;
    }

    public synchronized boolean isRunning() {
        return isRunning;
    }

    /**
     * beforeRequest answers true only for an HttpStatusXXXException, false for any other exception
     * or null; afterRequest does nothing.
     */
    class WriteRequestIntercepter implements HttpRequestMachine.RequestIntercepter {
        public boolean beforeRequest(HttpRequestBase req, Exception e) {
            if (e instanceof HttpStatusXXXException)
                return true;
            else
                return false;
        }

        public void afterRequest(HttpRequestBase req, HttpResponse response) {

        }
    }

    /**
     * Request body that streams length bytes from offset of the shared file as octet-stream. It
     * has no content stream and is not repeatable, so only writeTo supplies the data.
     */
    private class BlockEntity implements HttpEntity {
        public BlockEntity(long offset, long length) {
            this.length = length;
            this.offset = offset;
        }

        long length;
        long offset;

        public void consumeContent() throws IOException {
        }

        public InputStream getContent() throws IOException {
            return null;
        }

        public Header getContentEncoding() {
            return null;
        }

        public long getContentLength() {
            return this.length;
        }

        public Header getContentType() {
            return new Header() {
                public HeaderElement[] getElements() throws ParseException {
                    return null;
                }

                public String getName() {
                    return "Content-type";
                }

                public String getValue() {
                    return "application/octet-stream";
                }

            };
        }

        public boolean isChunked() {
            return false;
        }

        public boolean isRepeatable() {
            return false;
        }

        public boolean isStreaming() {
            return true;
        }

        /**
         * Seeks, then copies in 32 KiB reads until length bytes are written, so a 4194304-byte
         * block takes 128 reads. Shown progress is progress plus this block's sent bytes, reported
         * about once a second.
         */
        public void writeTo(OutputStream out) throws IOException {
            byte[] bytes = new byte[32 * 1024];
            long time=System.currentTimeMillis();
            file.seek(offset);
            int read = file.read(bytes);
            long size = read;
            out.write(bytes, 0, read);

            while (size < length) {
                // A cancel aborts the transfer mid-block by throwing out of the request.
                if (isCancel)
                    throw new RuntimeException("User cancelled");
                read = file.read(bytes);
                out.write(bytes, 0, read);
                size += read;
                syncItem.progress = progress+size;
                syncItem.updateProgressPercent();
                if (1000 < System.currentTimeMillis()-time) {
                    time = System.currentTimeMillis();
                    notifyProgress(false);
                }
            }
        }
    }
}
