/*
 * Background job that finds media entries whose modified date is zero and writes their added date
 * into the MediaStore modified-date column. start runs at most one worker at a time. The worker
 * gets the zero-date entries from the media manager and sorts each into a video or image operation
 * list. Each list is flushed to its DAO as soon as it holds 400 operations, and any remainder is
 * flushed at the end. An exception stops the run and is only logged, so operations not yet flushed
 * are lost.
 */
package com.lenovo.leos.cloud.sync.photo.task;

import android.content.ContentProviderOperation;
import android.provider.MediaStore;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.ImageDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.DBImageDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.DBVideoDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaManager;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl;

import java.util.ArrayList;
import java.util.List;

public final class ImageDateVarifyTask
{
    /**
     * Each list is flushed once it holds this many operations; it is cleared right after each
     * flush, so its size never passes this value.
     */
    private static final int DB_BATCH_OPERATION_COUNT = 400;
    private static final int INVALID_MODIFIED_DATE = 0;
    
    /**
     * Holds the last worker so that start can tell whether a run is still going.
     */
    private Thread varifyThread = null;
    
    private MediaManager mediaManager = LocalMediaManagerImpl.getInstance();
    private ImageDao imageDao = new DBImageDaoImpl();
    private ImageDao videoDao = new DBVideoDaoImpl();
    
    public void start()
    {
        // A new worker starts only when none exists or the previous one has finished; otherwise
        // the call does nothing.
        if(varifyThread == null || !varifyThread.isAlive()){
            varifyThread = new Thread(new Runnable()
            {
                
                @Override
                public void run()
                {
                    try {
                        // A modified date of zero is the marker for entries that need repair; an
                        // empty or null result ends the run before any lists are built.
                        List<ImageInfo> dateList = mediaManager.getMediaListByModifiedDate(INVALID_MODIFIED_DATE);
                        if(dateList==null||dateList.size()==0)return;
                        
                        ArrayList<ContentProviderOperation> imageOperations = new ArrayList<ContentProviderOperation>();
                        ArrayList<ContentProviderOperation> videoOperations = new ArrayList<ContentProviderOperation>();
                        for (ImageInfo imageInfo : dateList)
                        {
                            // VideoImageInfo entries go to the video table and every other entry
                            // goes to the image table, each with its own list and DAO.
                            if(imageInfo instanceof VideoImageInfo){
                                updateVideoDate(videoOperations,imageInfo);
                            }else{
                                updateImageDate(imageOperations,imageInfo);
                            }
                        }
                        // Flushes the remainder: for 950 images the loop flushes two batches of
                        // 400, and the last 150 are written here.
                        if(imageOperations.size()>0) {
                            imageDao.batchUpdateImage(imageOperations);
                        }
                        if(videoOperations.size()>0){
                            videoDao.batchUpdateImage(videoOperations);
                        }
                    } catch (Exception e) {
                        LogUtil.w(e);
                    }
                }
            });
            varifyThread.start();
        }
    }

    private void updateVideoDate(ArrayList<ContentProviderOperation> operations, ImageInfo imageInfo)
    {
        // Entries whose date is already non-zero add no operation, but the size check below still
        // runs.
        if(imageInfo.dateModified==INVALID_MODIFIED_DATE){
            operations.add(buildVideoOperation(imageInfo));
        }
        // Equality is enough because at most one operation is added per call and the list is
        // cleared after each flush.
        if(operations.size()==DB_BATCH_OPERATION_COUNT){
            videoDao.batchUpdateImage(operations);
            // start a fresh batch
            operations.clear();
        }
    }

    private void updateImageDate(ArrayList<ContentProviderOperation> operations, ImageInfo imageInfo)
    {
        if(imageInfo.dateModified==INVALID_MODIFIED_DATE){
            operations.add(buildImageOperation(imageInfo));
        }
        if(operations.size()==DB_BATCH_OPERATION_COUNT){
            imageDao.batchUpdateImage(operations);
            // start a fresh batch
            operations.clear();
        }
        
    }
    
    private ContentProviderOperation buildImageOperation(ImageInfo imageInfo) {
        
        // Sets the row's modified date to its added date; the row is matched by _id.
        return ContentProviderOperation.newUpdate(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            .withValue(MediaStore.Images.Media.DATE_MODIFIED, imageInfo.dateAdd)
            .withSelection(MediaStore.Images.Media._ID + " = ?", new String[] { String.valueOf(imageInfo._id) })
            .build();
    }
    
    private ContentProviderOperation buildVideoOperation(ImageInfo videoInfo) {
        return ContentProviderOperation.newUpdate(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                        .withValue(MediaStore.Video.Media.DATE_MODIFIED, videoInfo.dateAdd)
                        .withSelection(MediaStore.Video.Media._ID + " = ?", new String[] { String.valueOf(videoInfo._id) })
                        .build();
    }
    
}
