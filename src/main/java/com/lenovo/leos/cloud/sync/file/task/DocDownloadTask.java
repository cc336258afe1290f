/*
 * Downloads a list of selected documents into local storage as a DocTaskAdapter task. start checks
 * that the server is reachable, runs startDownload, turns each exception type into a numeric
 * result code, and always records timing and notifies finish. startDownload walks the entities
 * through doDownload, which fetches each URL over HTTP and streams the body through
 * DocumentService.writeFile with a listener that reports percent and stops on cancel. Counters and
 * byte totals gathered on the way go out in the finish bundle.
 */
package com.lenovo.leos.cloud.sync.file.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.file.FileErrorOrSDcardErrorException;
import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.service.DocumentService;
import com.lenovo.leos.cloud.sync.file.service.DocumentServiceImp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class DocDownloadTask extends DocTaskAdapter {
    private static final String TAG = "DocDownloadTask";
    /**
     * Progress states; notifySubProgress turns most of them into a fixed percent or a band of the
     * overall bar.
     */
    public static final int STATUS_ONGOING_ENCRPYT = 1003;
    public static final int STATUS_ONGOING_GZIP = 1004;
    public static final int STATUS_ONGOING_BACKUP_DB = 1005;
    public static final int STATUS_ONGOING_BACKUP_ZIP = 1006;
    public static final int STATUS_ONGOING_BACKUP_NET = 1007;
    private String path;
    private DocumentService documentService;
    private int countOfAdd = 0; // 本次下载了多少个文件到本地
    private int countOfTotal = 0; // 本次需要下载的文件总数
    /**
     * Milliseconds taken by the last start call, sent to the usage record and the finish bundle.
     */
    private long timeCost;
    
    /**
     * Only this constructor creates the DocumentService that doDownload writes through.
     */
    public DocDownloadTask(Context context, List<DocumentEntity> docRequestEntities){
    	super(context, docRequestEntities);
        this.selectedDocEntities = docRequestEntities;
        documentService = new DocumentServiceImp();
    }
    
    public DocDownloadTask(Context context){
    	super(context);
    }
    
    /**
     * Result codes set here: 4 authorization, 1 cancel, 6 unknown host, 8 file or SD card error, 9
     * file not found, -3 other I/O and 2 anything else, with cancellation taking precedence for
     * the last two.
     */
    @Override
    public int start() {
        long s = System.currentTimeMillis();
        Log.d(TAG, "DocDownloadTask start");
        try {
            countOfTotal = selectedDocEntities.size();
            this.setProgressStatus(1); // 检查网络
            {
                boolean online = Utility.isServerReachable(context, netCancelLister);
                if (!online) {
                    throw new IOException();
                }
                if (isCancelled()) {
                    throw new UserCancelException();
                }
            }
            if (result == 0 || result == 110) {
                startDownload();// 开始执行下载
                this.setProgressStatus(10000);
            }
        } catch (STAuthorizationException e) {
            e.printStackTrace();
            result = 4;
        } catch (UserCancelException e) {
            result = 1;
        } catch (UnknownHostException e) {
            // UnknownHostException and FileNotFoundException are IOException subclasses, so their
            // catches must stay above the IOException one.
            result = 6;
        } catch (FileErrorOrSDcardErrorException e) {
            e.printStackTrace();
            ReaperUtil.traceThrowableLog(e);
            result = 8;
        } catch (FileNotFoundException e) {
            result = 9;
        } catch (IOException e) {
            result = isCancelled() ? 1 : -3;
        } catch (Exception e) {
            e.printStackTrace();
            ReaperUtil.traceThrowableLog(e);
            result = isCancelled() ? 1 : 2;
        } finally {
            // Runs on every path, so the usage record and finish notice go out even after a
            // failure or cancel.
            this.timeCost = System.currentTimeMillis() - s;
            this.reaperRecord("PCMDoc", "DOCR", Utility.getUserName(context), result, timeCost, "1", countOfTotal);
            Log.d(TAG, "DocDownloadTask finish");
            notifyFinish();
        }
        return result;
    }

    /**
     * Entities are tried in order; file or SD card errors and generic exceptions are kept in
     * lastException and the loop moves on, while I/O errors and cancellation stop it at once.
     */
    private void startDownload() throws Exception {
        if (selectedDocEntities == null || selectedDocEntities.size() == 0) {
            return ;
        }
        countOfTotal = selectedDocEntities.size();
        int index = 1;

        for (DocumentEntity docEntity : selectedDocEntities) {
            try {
                if (doDownload(docEntity)) {
                    countOfAdd++;
                    // index grows only on success, so with four entities and the second failing,
                    // the third success reports 2/4 = 0.5.
                    notifySubProgress((float) (index++) / countOfTotal);
                }
                if (isCancelled()) {
                    throw new UserCancelException();
                }
            } catch (FileErrorOrSDcardErrorException e) {
                this.lastException = e;
                e.printStackTrace();
            } catch (IOException e) {
                throw e;// 抛出IO异常
            } catch (UserCancelException e) {
                throw e;// 抛出UserCancelException用户异常
            } catch (Exception e) {
                this.lastException = e;
                e.printStackTrace();
            }
        }
        // Any shortfall, including entities skipped for an empty URL or a non-200 reply, ends in
        // the saved exception or a generic one, unless result is 3.
        if (countOfAdd != selectedDocEntities.size()) {
            if (lastException != null) {
                throw lastException;
            } else if (result != 3) {
                throw new Exception("server error, upload failed");
            }
        }
    }
    
    /**
     * Returns false without a request for an empty URL, and false when the response is null or not
     * 200. The write listener passes the percent on as an int and returns isCancelled, so a cancel
     * stops writeFile mid-stream.
     */
    private boolean doDownload(DocumentEntity docEntity) throws Exception {
        String url = docEntity.getUrl();
        boolean result = false;
        if(TextUtils.isEmpty(url)) {
            return result;
        }
        if (isCancelled()) {
            throw new UserCancelException();
        }
        HttpResponse resp = BaseNetWorker.doGetResponse(context, url, netCancelLister);
        if (resp != null && resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            InputStream content = AndroidHttpClient.getUngzippedContent(resp.getEntity());
            try {
                result = documentService.writeFile(content, docEntity, new OnWriteFileListener() {
                    @Override
                    public boolean onWriteProgressChange(double progress) {
                        notifyTransferProgress((int) progress);
                        return isCancelled();
                    }
                });
                // path is set only after a write call returns, so it stays null in the finish
                // bundle when nothing was written.
                this.path = File.separator + context.getString(R.string.sdcard_storage_name) + File.separator + "LesyncDownload/Document/";
                // Both byte counters add the entity's declared size, not the bytes actually read.
                flow += docEntity.getSize();
                realFlow += docEntity.getSize();
                notifyTransferProgress(100);
                Thread.sleep(100);
            } catch (FileErrorOrSDcardErrorException e) {
                e.printStackTrace();
                throw e;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw e; //抛出FileNotFoundException文件没有发现异常
            } catch (IOException e) {
                e.printStackTrace();
                throw e; // 抛出IO异常
            } catch (UserCancelException e) {
                e.printStackTrace();
                throw e; // 抛出UserCancelException用户异常
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
                throw e;
            }
        }
        return result;
    }

    /**
     * Puts counters, byte totals, time cost and the download folder path into the finish bundle
     * under fixed keys.
     */
    @Override
    protected void addOtherFinishParam(Bundle bundle) {
        bundle.putInt("countOfAdd", countOfAdd);
        bundle.putInt("countOfTotal", countOfTotal);
        bundle.putLong("flow", flow);
        bundle.putLong("realFlow", realFlow);
        bundle.putLong("timeCost",timeCost);
        bundle.putString("data",path);
    }

    /**
     * Maps a 0..1 fraction into the band for the current status with truncation, e.g. 0.5 in
     * status 1002 gives 20 + 3 = 23; unlisted statuses send nothing.
     */
    @Override
    protected void notifySubProgress(float progress) {
        switch (progressStatus) {
            case 1:
                notifyProgress(0);
                break;
            case 1001: // [0, 20]
                notifyProgress((int) (progress * 20));
                break;
            case 1002: // [20, 27]
                notifyProgress(20 + (int) (progress * 7));
                break;
            case STATUS_ONGOING_ENCRPYT:
                notifyProgress(28);
                break;
            case STATUS_ONGOING_GZIP:
                notifyProgress(29);
                break;
            case STATUS_ONGOING_BACKUP_DB: // [30, 60]
                notifyProgress(30 + (int) (progress * 30));
                break;
            case STATUS_ONGOING_BACKUP_NET: // [60, 67]
                notifyProgress(60 + (int) (progress * 7));
                break;
            case 10000:
                notifyProgress(100);
                break;
        }
    }

    /**
     * Returns an empty string for every state.
     */
    @Override
    public String getStatusDiscription(int stateNum) {
        return "";
    }

    /**
     * Receives percent written and returns true to make writeFile stop with UserCancelException.
     */
    public interface OnWriteFileListener {
        public boolean onWriteProgressChange(double progress);
    }
}
