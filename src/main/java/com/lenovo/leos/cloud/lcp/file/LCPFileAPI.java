package com.lenovo.leos.cloud.lcp.file;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.entity.MetaInfo;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.BreakpointSupport;

import java.io.Serializable;
import java.util.List;

/**
 * To provide the ability of upload/Download the file to/from LCP.
 *
 * @param <T>
 */
public interface LCPFileAPI<T extends Entity<? extends MetaInfo>> {
    /**
     * T may be any Entity with its own MetaInfo type, such as FileEntity, InputStreamEntity or
     * MetadataEntity. This constant is the key string "taskId".
     */
    String KEY_TASK_ID = "taskId";

    /**
     * Upload one file to LCP
     *
     * @param progressListener
     * @param entity
     * @param breakpointSupport
     * @return
     * @throws Exception
     */
    int upload(ProgressListener progressListener, T entity, BreakpointSupport<Serializable> breakpointSupport)
            throws Exception;

    /**
     * Upload one file to LCP
     *
     * @param progressListener
     * @param entity
     * @return
     * @throws Exception
     */
    int upload(ProgressListener progressListener, T entity) throws Exception;

    /**
     * batch upload files to LCP
     *
     * @param progressListener
     * @param list
     * @return -
     */
    BatchResult batchUpload(ProgressListener progressListener, List<T> list);

    /**
     * batch download files to local storage
     *
     * @param progressListener
     * @param fileResults
     * @return -
     */
    int batchDownload(List<String> fileIds, ProgressListener progressListener,
                      BatchResult.BatchDownloadVisitor fileResults);

    /**
     * download the file from LCP to local file
     *
     * @param id
     * @param size
     * @param destFilePath
     * @param breakpointSupport
     * @return -
     */
    int download2File(String id, long size, String destFilePath, ProgressListener progressListener,
                      BreakpointSupport<Serializable> breakpointSupport) throws Exception;

    /**
     * The task id is a long, unlike the String file ids taken by the download methods.
     */
    void cancel(long taskId);
}
