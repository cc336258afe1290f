/*
 * Uploads one local file to the cloud disk block by block, so that an interrupted upload can
 * resume where it stopped. call() records the current thread id and enables requests for that
 * thread, then runs startUploadFile. startUploadFile splits the file into SHA-256-hashed blocks,
 * or reuses a saved split, asks the server which blocks it still needs, PUTs only those blocks,
 * and then commits the full hash list under the destination path. The RandomAccessFile field is
 * shared by the hashing step and BlockEntity.writeTo, which streams each block straight from the
 * file. cancel relies on the Future given through setFuture.
 */
package com.lenovo.leos.cloud.sync.disk.pilot.thread;

import android.text.TextUtils;
import android.util.Base64;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRollerUtil;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatusXXXException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.MD5Util;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.ThreadTask;
import com.lenovo.leos.cloud.sync.disk.httpclient.BizDiskURIRoller;
import com.lenovo.leos.cloud.sync.disk.manager.impl.CloudDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.mode.SyncItem;
import com.lenovo.leos.cloud.sync.disk.mode.YPUserInfo;
import com.lenovo.leos.cloud.sync.disk.task.DiskBackupTask;
import com.lenovo.leos.cloud.sync.disk.task.session.SessionHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Write4FileTask implements ThreadTask {

    private static final String TAG = "Write4FileTask";

    /**
     * Prefix of the SettingTools key for a file's saved block list; the full key appends path,
     * separator and name, so each local file keeps its own entry.
     */
    public static final String BLOCKS_NAME = "Write4FileTask_BLOCKS_NAME";

    private ProgressListener progressListener;

    /**
     * Stays null until call() runs, which is why cancel checks it before turning requests off.
     */
    private Long threadId;

    private long total;

    /**
     * Bytes counted as done, excluding the block being streamed; writeTo adds its own running
     * count on top of this.
     */
    private long progress;

    /**
     * Minimum gap in milliseconds between progress callbacks while a block is streaming.
     */
    private static long NOTIFY_INTERVAL = 1000;

    private SyncItem task;

    private String taskUrl;

    /**
     * Volatile because cancel runs on another thread while writeTo is looping.
     */
    private volatile boolean cancelled = false;

    private Future<String> future;

    public RandomAccessFile file;

    public Future<String> getFuture() {
        return future;
    }

    public void setFuture(Future<String> future) {
        this.future = future;
    }

    @Override
    public Long getThreadId() {
        return threadId;
    }
    
    public Write4FileTask(SyncItem task, ProgressListener progressListener) {
        this.task = task;
        this.progressListener = progressListener;
    }

    @Override
    public String call() throws Exception {
        try {

            this.threadId = Thread.currentThread().getId();

            HttpRequestMachine.turnOnRequest(threadId);
            startUploadFile();
        } finally {
            // Runs in finally so getTaskUrl has a value even when the upload throws.
            taskUrl = (URIRollerUtil.currentRolledUri() != null)
                    ? (URIRollerUtil.currentRolledUri().toString()) : "";
        }

        return (URIRollerUtil.currentRolledUri() != null)
                ? (URIRollerUtil.currentRolledUri().toString()) : "";
    }

    private void startUploadFile() throws Exception {
        try {
            progressListener.onStart(null);
            // Must be opened before getUploadSession, because hashing reads through this same
            // field.
            file = new RandomAccessFile(task.path + File.separator + task.name, "r");
            String region = "https://storage-region.example";
            // The region comes from DiskBackupTask.YP_REGION first, then from the account info,
            // and otherwise stays at the default.
            if(!TextUtils.isEmpty(DiskBackupTask.YP_REGION)){
                region = DiskBackupTask.YP_REGION;
            }else{
                YPUserInfo userInfo = CloudDiskMgrImpl.getInstance().getAccountInfo();
                if(!TextUtils.isEmpty(userInfo.getRegion())){
                    region = userInfo.getRegion();
                }
            }
            String[] uris = new String[] {region};

            HttpRequestMachine machine = new HttpRequestMachine();
            machine.setRequestIntercepter(new WriteRequestIntercepter());

            // The saved progress is shown first so the UI has a value while the server is queried.
            UploadSession session = getUploadSession();
            List<FileBlock> fileBlocks = session.fileBlocks;
            total = session.total;
            task.size = total;
            task.progress = SessionHelper.readUploadSyncItemProgress(task);
            task.updateProgressPercent();
            progressListener.onProgress(task.progress, total, null);
            // Reset to zero and rebuilt from the server's needed_block answer, rather than trusted
            // from storage.
            progress = 0;
            JSONObject infoResp = getUploadInfo(uris, machine,fileBlocks);
            String uploadId = infoResp.getString("upload_id");
            JSONArray neededList = infoResp.getJSONArray("needed_block");
            Set<String> neededSet = new HashSet<String>();
            for (int i = 0; i < neededList.length(); i++) {
                neededSet.add(neededList.getString(i));
            }

            // Blocks the server already has count as uploaded
            for (FileBlock fileBlock : fileBlocks) {
                // Example: with three 4 MiB blocks and only the last one needed, progress is 8 MiB
                // before any PUT.
                if (!neededSet.contains(fileBlock.hash)) {
                    progress += fileBlock.size;
                }
            }
            task.progress = progress;
            task.updateProgressPercent();
            progressListener.onProgress(task.progress, total, null);
            // Persisting here means a later resume starts from the server-confirmed count.
            SessionHelper.writeUploadSyncItemProgress(task, progress);

            // Blocks are sent one at a time, in file order, and only when their hash is in
            // needed_block.
            for (FileBlock fileBlock : fileBlocks) {
                if (!neededSet.contains(fileBlock.hash)) {
                    continue;
                }
                StringBuilder sb = new StringBuilder("/v2/chunked_upload");
                sb.append("?upload_id=").append(uploadId);
                sb.append("&hash=").append(fileBlock.hash);
                // The offset parameter is always 0; the block's position in the file reaches the
                // request only through BlockEntity.
                sb.append("&offset=").append("0");
                String uploadBlkResp = machine.putForText(new BizDiskURIRoller(uris, sb.toString()), new BlockEntity(fileBlock.offset,fileBlock.size));
                LogUtil.i(TAG, "upload resp:" + uploadBlkResp);
                // Progress is advanced and saved only after the PUT returns, so a failure leaves
                // the last completed block as the stored value.
                progress += fileBlock.size;
                SessionHelper.writeUploadSyncItemProgress(task, progress);
            }

            commitFile(uris,machine,fileBlocks);
            // The saved block list and progress are cleared only after the commit succeeds, so a
            // failed run reuses them next time.
            SettingTools.remove(BLOCKS_NAME + task.path + File.separator + task.name);
            SessionHelper.removeUploadSyncItemProgress(task);
            progressListener.onFinish(null);
        } catch (Exception e) {
            LogUtil.i(TAG, " upload err " + e);
            // Logged and rethrown so the caller's Future ends with the exception.
            throw e;

        } finally {
            // file stays null if opening it failed.
            if (file != null) {
                file.close();
            }
        }
    }

    /**
     * Posts every block hash with is_file_commit false to the bare commit path; startUploadFile
     * reads upload_id and needed_block from the parsed JSON.
     */
    private JSONObject getUploadInfo(String[] uris, HttpRequestMachine machine,List<FileBlock> fileBlocks) throws IOException,
            JSONException {

        BizDiskURIRoller u = new BizDiskURIRoller(uris, CloudDiskMgrImpl.encodeURI("/v2/commit_chunked_upload/commit/databox"));
        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
        nvps.add(new BasicNameValuePair("overwrite", "false"));
        nvps.add(new BasicNameValuePair("is_file_commit", "false"));
        for (FileBlock fileBlock : fileBlocks) {
            nvps.add(new BasicNameValuePair("hashes[]", fileBlock.hash));
        }
        String resp = machine.postForText(u,nvps);
        return new JSONObject(resp);
    }

    private JSONObject commitFile(String[] uris, HttpRequestMachine machine,List<FileBlock> fileBlocks) throws JSONException,
            IOException {
        // task.desDir and task.name are joined with no separator added between them.
        String path = "/v2/commit_chunked_upload/commit/databox"+task.desDir + task.name;
        BizDiskURIRoller u = new BizDiskURIRoller(uris, CloudDiskMgrImpl.encodeURI(path));
        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
        // Sends the total byte count and overwrite true together with the full ordered hash list.
        nvps.add(new BasicNameValuePair("bytes", String.valueOf(total)));
        nvps.add(new BasicNameValuePair("overwrite", "true"));
        nvps.add(new BasicNameValuePair("is_file_commit", "true"));
        for (FileBlock fileBlock : fileBlocks) {
            nvps.add(new BasicNameValuePair("hashes[]", fileBlock.hash));
        }
        String resp = machine.postForText(u,nvps);
        return new JSONObject(resp);

    }

    /**
     * Returns the saved session if its length and modification time still match the file;
     * otherwise it hashes the file again and saves the new session.
     */
    private UploadSession getUploadSession() throws IOException, NoSuchAlgorithmException, ClassNotFoundException {
        ObjectInputStream ois;
        byte[] bytes;
        String blocksBs64 = SettingTools.readString(BLOCKS_NAME + task.path + File.separator + task.name, "");

        File uploadFile = new File(task.path + File.separator + task.name);

        // An empty string is the default for a missing key, so it means nothing has been saved.
        if (!"".equals(blocksBs64)) {
            bytes = Base64.decode(blocksBs64, Base64.DEFAULT);
            ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            UploadSession session = (UploadSession) ois.readObject();
            // Reuse the saved session only while the file is unchanged
            if (session.total == uploadFile.length() && session.lastModify == uploadFile.lastModified()) {
                return session;
            } else {
                // A changed file makes the stored progress meaningless, so it is removed before
                // the blocks are hashed again.
                SessionHelper.removeUploadSyncItemProgress(task);
            }
        }

        byte[] bytesBuff = new byte[8192];

        // Hashing starts at byte 0 of the shared file handle.
        file.seek(0);

        UploadSession session = new UploadSession();
        List<FileBlock> fileBlocks =  new ArrayList<FileBlock>();
        session.fileBlocks = fileBlocks;
        session.lastModify = uploadFile.lastModified();
        session.total = uploadFile.length();
        task.size = session.total;
        long offset = 0;

        // Split the file into BLK_SIZE blocks, each identified by its SHA-256 hash
        MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");
        // digest() also resets the MessageDigest, so each block's hash covers only that block's
        // bytes; a block closes when its running byte count equals BLK_SIZE exactly.
        int bytesRead = file.read(bytesBuff);
        int blockSize = 0;
        while (bytesRead > 0) {
            blockSize = blockSize + bytesRead;
            msgDigest.update(bytesBuff, 0, bytesRead);
            if (blockSize == FileBlock.BLK_SIZE) {
                FileBlock fb = new FileBlock();
                fb.size = blockSize;
                fb.hash = MD5Util.bufferToHex(msgDigest.digest());
                fb.offset = offset;
                fileBlocks.add(fb);
                blockSize = 0;
                offset += fb.size;
            }

            bytesRead = file.read(bytesBuff);
        }

        // The tail block: for a 10 MiB file, blocks start at 0 and 4 MiB with 4 MiB each, and this
        // adds 2 MiB at offset 8 MiB.
        if (blockSize > 0) {
            FileBlock fb = new FileBlock();
            fb.size = blockSize;
            fb.hash = MD5Util.bufferToHex(msgDigest.digest());
            fb.offset = offset;
            fileBlocks.add(fb);
        }

        // The session is Java-serialized and then stored as Base64 text, because SettingTools
        // holds strings.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(session);

        SettingTools.saveString(BLOCKS_NAME + task.path + File.separator + task.name,
                Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
        return session;
    }
    
    /**
     * offset and size locate a block in the file in bytes; hash is the hex SHA-256 of those bytes.
     */
    public static class FileBlock implements java.io.Serializable {

        /**
         * Must stay unchanged, or sessions saved earlier will no longer deserialize.
         */
        private static final long serialVersionUID = 7516863723992680236L;
        public long offset;
        public long size;
        public String hash;
        public static final long BLK_SIZE = 4 * 1024 * 1024;

    }

    /**
     * total and lastModify are the only values used to decide whether a saved session still fits
     * the file.
     */
    public static class UploadSession implements java.io.Serializable {

        private static final long serialVersionUID = -1570772694732407073L;
        public List<FileBlock> fileBlocks;
        public long lastModify;
        public long total;
    }

    /**
     * Request body that reads one block from the outer file field; it has no getContent stream and
     * is not repeatable, so the body is produced only through writeTo.
     */
    private class BlockEntity implements HttpEntity {
        long length;
        long offset;

        public BlockEntity(long offset, long length) {
            this.length = length;
            this.offset = offset;
        }

        @Override
        public boolean isRepeatable() {
            return false;
        }

        @Override
        public boolean isChunked() {
            return false;
        }

        @Override
        public long getContentLength() {
            return length;
        }

        @Override
        public Header getContentType() {
            return new Header() {
                @Override
                public String getName() {
                    return "Content-type";
                }

                @Override
                public String getValue() {
                    return "application/octet-stream";
                }

                @Override
                public HeaderElement[] getElements() throws ParseException {
                    return null;
                }
            };
        }

        @Override
        public Header getContentEncoding() {
            return null;
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException {
            return null;
        }

        /**
         * Seeks to the block start and copies 32 KiB reads until the copied count reaches length;
         * a 4 MiB block takes 128 reads.
         */
        @Override
        public void writeTo(OutputStream outstream) throws IOException {
            long lastNotify = System.currentTimeMillis();
            file.seek(offset);
            byte[] b = new byte[32768];
            long i = file.read(b);
            long current = i;
            outstream.write(b, 0, (int) i);
            if (current < length) {
                do {
                    // Checked between reads; throwing aborts the PUT, which then fails in
                    // startUploadFile.
                    if (cancelled) {
                        throw new IOException("User cancelled");
                    }
                    i = file.read(b);
                    current += i;
                    outstream.write(b, 0, (int) i);
                    // Example: with progress at 8 MiB and 1 MiB of this block sent, the task shows
                    // 9 MiB.
                    task.progress = progress + current;
                    task.updateProgressPercent();
                    // Throttles callbacks to at most one per NOTIFY_INTERVAL; task.progress is
                    // still updated on every read.
                    if (NOTIFY_INTERVAL < (System.currentTimeMillis() - lastNotify)) {
                        progressListener.onProgress(task.progress, total, null);
                        lastNotify = System.currentTimeMillis();
                    }
                } while ((current < length));
            }
        }

        @Override
        public boolean isStreaming() {
            return true;
        }

        @Override
        public void consumeContent() throws IOException {

        }

    }

    @Override
    public void cancel(boolean f) {
        cancelled = true;
        if (getThreadId() != null) {
            HttpRequestMachine.turnOffRequest(getThreadId());
        }
        future.cancel(f);

    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public String get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    @Override
    public String getTaskUrl() {
        return taskUrl;
    }

    /**
     * Logs the text form of res and wraps any exception from that in an IOException.
     */
    public void verifyResponse(Object res) throws IOException {
        try {
            LogUtil.i(String.valueOf(res));
        } catch (Exception e) {
            throw new IOException("Cos response is not JSON, check if network setting issue.");
        }
    }

    /**
     * beforeRequest returns true only for an HttpStatusXXXException; afterRequest does nothing.
     */
    class WriteRequestIntercepter implements HttpRequestMachine.RequestIntercepter {

        @Override
        public boolean beforeRequest(HttpRequestBase request, Exception e) {
            if (e instanceof HttpStatusXXXException) {
                return true;
            }
            return false;
        }

        @Override
        public void afterRequest(HttpRequestBase request, HttpResponse response) {

        }
    }
}
