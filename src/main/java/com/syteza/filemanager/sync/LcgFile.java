/*
 * An abstract remote file or folder. It holds metadata that subclasses fill in, derives state from
 * it (directory, root, deleted, previewable, absolute path) and declares the operations subclasses
 * must supply: move, copy, rename, push, pull, remove and search. Identity comes from fileId,
 * which equals and hashCode share. copyFrom refreshes this object from another instance, and
 * getExJson exports most fields as a JSON string under the KEY_ constants. The Parcelable methods
 * are left to subclasses.
 */
package com.syteza.filemanager.sync;

import android.os.Parcelable;
import android.text.TextUtils;

import com.syteza.filemanager.sync.inter.LcgDeletedFile;
import com.syteza.filemanager.sync.inter.LcgFar;
import com.syteza.filemanager.sync.inter.LcgFarBool;
import com.syteza.filemanager.sync.inter.LcgFileType;
import com.syteza.filemanager.sync.inter.LcpIProgressEvent;
import com.syteza.filemanager.sync.utils.ConflictStrategy;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LcgFile extends LcgFar implements LcgDeletedFile, Parcelable {

    protected int contains;
    protected String name;
    protected String fileId;
    protected LcgFileType fileType;
    protected String parentFileId;
    protected String md5;
    protected long timeModified;
    protected long timeCreated;
    protected long timeAccess;
    protected long size;
    protected String downloadUrl;
    protected String thumbUrl;
    protected double progress;
    protected String playUrl;
    protected int delete;
    protected int remainDays;
    protected long deletedTime;
    /**
     * Defaults to SKIP and must not be null, since getExJson calls strategy.name().
     */
    private ConflictStrategy strategy = ConflictStrategy.SKIP;

    public ConflictStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(ConflictStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * 文件或者文件夹包含的子文件数量
     * 返回值没有定义就返回0
     */
    public int getContains() {
        return contains;
    }

    /**
     * 是否是已经删除的文件
     */
    public boolean isDeleted() {
        // Only the value 1 counts as deleted; the default 0 and any other value do not.
        return delete == 1;
    }

    /**
     * @return 已删除文件的剩余天数
     */
    public int getRemainDays() {
        return remainDays;
    }

    /**
     * @return 已删除文件的移动到回收站时间
     */
    public long getDeletedTime() {
        return deletedTime;
    }

    public LcgFileType getFileType() {
        return fileType;
    }

    public boolean isDirectory() {
        // A null fileType is not a directory.
        return fileType == LcgFileType.DIRECTORY;
    }

    public boolean isRootFile() {
        // The root is recognised only by the ID "-1", not by path or type.
        return "-1".equals(fileId);
    }

    /**
     * 文件类型是图片或者视频的时候，不支持预览
     */
    public boolean canPreView() {
        // True only for non-directories whose previewType is neither "image" nor "video", ignoring
        // case; a null previewType allows preview.
        return !isDirectory() && !"image".equalsIgnoreCase(previewType) && !"video".equalsIgnoreCase(previewType);
    }

    public String getFileId() {
        return fileId;
    }

    public void setParentFileId(String parentFileId) {
        this.parentFileId = parentFileId;
    }

    public String getParentFileId() {
        return parentFileId;
    }

    public String getName() {
        return name;
    }

    public String getMd5() {
        return md5;
    }

    public abstract LcgFarBool moveTo(String destinationFileId);

    public abstract LcgFarBool copyTo(String destinationFileId);

    public long getTimeModified() {
        return timeModified;
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    public long getTimeAccess() {
        return timeAccess;
    }

    public long getSize() {
        return size;
    }

    /**
     * 可能为空
     */
    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setProgress(double step) {
        // Stored as given, with no range check.
        this.progress = step;
    }

    public double getProgress() {
        return progress;
    }

    public enum FileStatus {
        IDLE,
        WAIT_UP,
        WAIT_DOWN,
        UPLOADING,
        DOWNLOADING,
        ON_SERVER
    }

    /**
     * Starts at IDLE; copyFrom does not copy it and getExJson does not export it.
     */
    protected FileStatus status = FileStatus.IDLE;

    public FileStatus getStatus() {
        return this.status;
    }

    public void setStatus(FileStatus status) {
        this.status = status;
    }

    protected String absoluteDirectoryPath;
    protected String relativeDirectoryPath;

    public String getAbsolutePath() {
        // The root returns its directory path alone. Other entries add "/" only when the directory
        // does not already end with one. Example: "/a" or "/a/" with name "b.txt" both give
        // "/a/b.txt".
        return isRootFile() ? absoluteDirectoryPath : absoluteDirectoryPath + (absoluteDirectoryPath == null || !absoluteDirectoryPath.endsWith("/") ? "/" : "") + name;
    }

    public String getPath() {
        return relativeDirectoryPath;
    }

    /**
     * A null source is ignored. Identity, metadata, paths, strategy and the delete fields are
     * copied, but thumbUrl only when the source has a non-empty one, so a known thumbnail is kept.
     * downloadUrl, playUrl, progress, status, remainDays and previewType stay as they are.
     */
    protected void copyFrom(LcgFile dbFile) {
        if (dbFile == null) {
            return;
        }
        strategy = dbFile.strategy;
        delete = dbFile.delete;
        deletedTime = dbFile.deletedTime;
        fileType = dbFile.fileType;
        fileId = dbFile.fileId;
        parentFileId = dbFile.parentFileId;
        name = dbFile.name;
        md5 = dbFile.md5;
        timeModified = dbFile.timeModified;
        timeCreated = dbFile.timeCreated;
        timeAccess = dbFile.timeAccess;
        size = dbFile.size;
        if (!TextUtils.isEmpty(dbFile.thumbUrl)) {
            thumbUrl = dbFile.thumbUrl;
        }
        relativeDirectoryPath = dbFile.relativeDirectoryPath;
        absoluteDirectoryPath = dbFile.absoluteDirectoryPath;
        contains = dbFile.contains;
    }

    /**
     * Two files are equal when LcgFar's equals says so, or when both are LcgFile with the same
     * non-null fileId. Entries with null IDs rely on the inherited check alone.
     */
    @Override
    public boolean equals(Object o) {
        if (super.equals(o)) {
            return true;
        }

        return o instanceof LcgFile && fileId != null && fileId.equals(((LcgFile) o).fileId);
    }

    @Override
    public int hashCode() {
        // Hashes the fileId when one is set, matching equals, and otherwise falls back to the
        // inherited hash.
        return fileId != null ? fileId.hashCode() : super.hashCode();
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String url) {
        this.playUrl = url;
    }

    public abstract LcgFile getTempFile(String path);

    public abstract List<? extends LcgFile> listChildren();

    public abstract LcgFarBool rename(String name);

    public abstract LcgFarBool copyToPath(String path);

    public abstract LcgFarBool moveToPath(String path);

    public abstract LcgFarBool syncPush(String name, InputStream inputStream, Map extra,
                                        LcpIProgressEvent progressEvent);

    public abstract LcgFarBool syncPull(String folder, Map extra,
                                        LcpIProgressEvent progressEvent);

    public abstract LcgFarBool syncPush(String localPath, Map extra,
                                        LcpIProgressEvent progressEvent);

    public abstract LcgFarBool syncPush(String localPath, String uploadName, Map extra,
                                        LcpIProgressEvent progressEvent);

    public abstract void push(String localPath, String name, Map extra,
                              LcpIProgressEvent progressEvent);

    public abstract void push(String localPath, Map extra,
                              LcpIProgressEvent progressEvent);

    public abstract void pull(String localPath, Map extra,
                              LcpIProgressEvent progressEvent);

    @Override
    public abstract LcgFarBool remove();

    public abstract LcgFarBool makeSubFolder(String name);

    public abstract void refresh();

    public abstract void search(String fileName, LcpIProgressEvent progressEvent);

    /**
     * Keys used by getExJson; KEY_FILE_HASH, KEY_FILE_CRC, KEY_FILE_DELETE, KEY_FILE_DELETE_TIME
     * and DIRECTORY_PATH_KEY are not written by it.
     */
    public static final String KEY_FILE_TYPE = "fileType";
    public static final String KEY_FILE_ID = "fileId";
    public static final String KEY_PARENT_FILE_ID = "parentFileId";
    public static final String KEY_FILE_NAME = "fileName";
    public static final String KEY_FILE_HASH = "fileHash";
    public static final String KEY_FILE_MD5 = "fileChecksum";
    public static final String KEY_FILE_LAST_UPDATE = "lastUpdateTime";
    public static final String KEY_FILE_CREATE = "createTime";
    public static final String KEY_FILE_ACCESS = "timeAccess";
    public static final String KEY_FILE_SIZE = "fileSize";
    public static final String KEY_FILE_THUMB = "thumbUrl";
    public static final String KEY_FILE_PATH = "relativeDirectoryPath";
    public static final String KEY_FILE_ABSOLUTE_PATH = "absoluteDirectoryPath";
    public static final String KEY_FILE_CRC = "fileCrc";
    public static final String KEY_FILE_CHILDS = "fileNumber";
    public static final String KEY_FILE_DOWNLOAD_URL = "downloadUrl";
    public static final String KEY_FILE_PLAY_URL = "playUrl";
    public static final String KEY_FILE_STRATEGY = "strategy";
    public static final String KEY_FILE_DELETE = "fileStatus";
    public static final String KEY_FILE_REMAIN = "keepAliveRemainDays";
    public static final String KEY_FILE_DELETE_TIME = "deletedTime";
    public static final String KEY_FILE_REVIEW_TYPE = "previewType";

    public static final String DIRECTORY_PATH_KEY = "subDirectoryPath";

    @Override
    public String getExJson() {
        JSONObject result = new JSONObject();
        try {
            // A null fileType is written as the string "-1", otherwise as the ordinal number, so
            // readers must accept either form.
            result.put(KEY_FILE_TYPE, fileType == null ? "-1" : fileType.ordinal());
            // org.json's put drops the key when the value is null, so unset string fields are
            // simply absent from the output.
            result.put(KEY_FILE_ID, fileId);
            result.put(KEY_PARENT_FILE_ID, parentFileId);
            result.put(KEY_FILE_NAME, name);
            result.put(KEY_FILE_MD5, md5);
            result.put(KEY_FILE_LAST_UPDATE, timeModified);
            result.put(KEY_FILE_CREATE, timeCreated);
            result.put(KEY_FILE_ACCESS, timeAccess);
            result.put(KEY_FILE_SIZE, size);
            result.put(KEY_FILE_THUMB, thumbUrl);
            result.put(KEY_FILE_ABSOLUTE_PATH, absoluteDirectoryPath);
            result.put(KEY_FILE_PATH, relativeDirectoryPath);
            result.put(KEY_FILE_DOWNLOAD_URL, downloadUrl);
            result.put(KEY_FILE_PLAY_URL, playUrl);
            result.put(KEY_FILE_CHILDS, contains);
            result.put(KEY_FILE_STRATEGY, strategy.name());
            result.put(KEY_FILE_REMAIN, remainDays);
            result.put(KEY_FILE_REVIEW_TYPE, previewType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The delete flag, deletedTime, progress and status are not part of the output.
        return result.toString();
    }

    /**
     * canPreView and getExJson read this field, and copyFrom does not copy it.
     */
    protected String previewType;
}
