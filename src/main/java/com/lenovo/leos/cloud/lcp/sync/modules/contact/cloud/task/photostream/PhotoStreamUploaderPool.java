/*
 * Batches photos for upload across a fixed set of PhotoStreamUploaderV2 instances, all posting to
 * the same photo backup action. addMimeItem routes each photo to an uploader chosen from its
 * length and flushes the whole pool once that uploader holds 30 items. flush starts each idle
 * uploader that has items on its own LeRunnable, waits until all are finished, and returns 0 or a
 * result code parsed from a failure. Items below the threshold are sent only by an explicit flush,
 * and close cancels uploaders still running.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream;

import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoStreamUploaderPool {
    private static final int UPLODER_ITEM_SIZE = 30;
    private static final int DEFAULT_POOL_SIZE = 3;
    private List<PhotoStreamUploaderV2> pool;
    
    /**
     * volatile because worker threads write it and flush reads it after waiting.
     */
    private volatile int result = 0;

    public PhotoStreamUploaderPool(int size) {
        pool = new ArrayList<PhotoStreamUploaderV2>(size);
        for (int i = 0; i < size; i++) {
            pool.add(new PhotoStreamUploaderV2("v5/stream/photobackup.action"));
        }

    }

    public PhotoStreamUploaderPool() {
        this(DEFAULT_POOL_SIZE);
    }

    public void addMimeItem(String sid, String mime, InputStream inputStream, int length) {

        // With 3 uploaders, a 1000-byte photo goes to uploader 1 (1000 % 3), so photos of equal
        // length land on the same uploader.
        PhotoStreamUploaderV2 currentUploader = getCurUploader(length);
        currentUploader.addMimeItem(sid, mime, inputStream);
        
        // Reaching 30 items on one uploader flushes every uploader, blocking the caller until all
        // started uploads end.
        if (currentUploader.getMimeItemCount() >= UPLODER_ITEM_SIZE) {
            flush();
        }
    }

    // picks the uploader at the given index modulo the pool size
    private PhotoStreamUploaderV2 getCurUploader(int length) {
        int curIndex = length % pool.size();
        PhotoStreamUploaderV2 curUploader = pool.get(curIndex);

        return curUploader;
    }

    private void executeUploader(final PhotoStreamUploaderV2 freeUploader) {
        // Marks the uploader busy before its thread starts so waitAllUploadFinish cannot return
        // early.
        freeUploader.prepare();
        LeRunnable lr = new LeRunnable(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                try {
                    // Reset once per flush and written only by failed runs, so flush returns
                    // a failure if any run in it failed.
                    freeUploader.execute(); 
                } catch (Exception e) {
                    LogUtil.e(e);
                    code = ResultCodeUtil.parseResultCode(e);
                    result = code;
                } finally {
                	// A tracking event is sent for every run, with code 0 on success or the parsed
                	// failure code.
                	LcpConfigHub.init().getTrackService()
					.trackTaskEvent("V1_CONTACT_BACKUP_PHOTO_FINISH", code, 0, 0);
                }
            }
        }, "executeUploader");
    	lr.start(2);
    }

    private void waitAllUploadFinish() {
        boolean isFinish = true;
        while (true) {
            isFinish = true;
            for (PhotoStreamUploaderV2 photoUp : pool) {
                if (photoUp.isFinish() == false) {
                    isFinish = false;
                    break;
                }
            }

            // Polls every 2 seconds; interruptions are printed and ignored.
            if (isFinish == false) {
                try {
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
    }

    public int flush() {
        result = 0;
        for (PhotoStreamUploaderV2 photoUp : pool) {
            // Only idle uploaders that hold items are started; the others are left as they are.
            if (photoUp.isFinish() && photoUp.getMimeItemCount() > 0) {
                executeUploader(photoUp);
            }
        }
        waitAllUploadFinish();
        
        return result;
    }

    /**
     * cancel all thread
     */
    public void close() {
        for (PhotoStreamUploaderV2 photoUp : pool) {
            // Uploaders that have finished are left alone.
            if (photoUp.isFinish() == false) {
                photoUp.cancel();
            }
        }
    }
}
