package com.lenovo.leos.cloud.sync.clouddisk.absstorage;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.syteza.net.exception.StorageException;

import java.util.ArrayList;
import java.util.List;

/**
 * A place the file screens browse: a real volume (internal, SD card, USB) or a category built
 * from the media store (pictures, audio, video, documents, packages, archives), the search
 * results or the latest files. StorageFactory picks the implementation for a Name.
 */
public interface IStorage {

    enum Name {
        EMMC, TFCARD, OTG, PIC, AUDIO, VIDEO, DOC, APK, ZIP, SEARCH, LATEST
    }

    /** ENTITY: a folder tree on a volume; CATEGORY: a flat list gathered by kind. */
    enum Type {
        ENTITY, CATEGORY
    }

    interface GetItemListCallback {
        void onItemListGot(List<FileInfo> items);

        void onError(Exception e);
    }

    interface GetProgressCallback {
        void onProgress(int progress);
    }

    interface ProgressCallback {
        void onBytesWrote(long bytes);
    }

    interface GetCommomAppFileInfoCallBack {
        void onAppFileGot(List<FileGroup> fileGroups);

        void onError(Exception e);
    }

    interface GetLastGroupCallBack {
        void onLastGroupGot(ArrayList<FileGroup> groups);

        void onError(Exception e);
    }

    interface GetQuickEntryCallBack {
        void onGetQuickEntry(List<AppFile> entries);

        void onError(Exception e);
    }

    Name getStorageName();

    Type getStorageType();

    boolean isAvailable();

    String getRootPath();

    long getTotalCapacityByByte();

    long getFreeCapacityByByte();

    long getItemCount();

    long getNewItemCount(long since);

    /**
     * The items under the path, read in the calling thread. A storage that lists only through
     * getItemListInThread gives what that reports.
     */
    default List<FileInfo> getItemList(String path) throws StorageException {
        final List<FileInfo> items = new ArrayList<FileInfo>();
        getItemListInThread(path, Boolean.FALSE, new GetItemListCallback() {
            @Override
            public void onItemListGot(List<FileInfo> got) {
                if (got != null) {
                    items.addAll(got);
                }
            }

            @Override
            public void onError(Exception e) {
            }
        }, null);
        return items;
    }

    void getItemList(String path, GetItemListCallback callback, GetProgressCallback progressCallback);

    void getItemListInThread(String path, Boolean flag, GetItemListCallback callback, GetProgressCallback progressCallback);

    Drawable getItemThumb(String path);

    boolean deleteItem(String path, boolean flag) throws StorageException;

    boolean deleteItems(ArrayList<String> paths) throws StorageException;

    boolean addItem(FileInfo info) throws StorageException;

    boolean renameItem(String oldPath, String newPath) throws StorageException;

    boolean moveItem(String srcPath, String destPath, boolean flag, ProgressCallback callback) throws StorageException;

    boolean moveItems(List<String> srcPaths, String destPath, boolean flag, ProgressCallback callback) throws StorageException;

    void cancelMovingOption();

    List<FileInfo> getCommonAppFile();

    void getCommomApplication(GetCommomAppFileInfoCallBack callBack);

    void getLastGroup(GetLastGroupCallBack callBack);

    void getQuickEntry(Context context, GetQuickEntryCallBack callBack, int type);
}
