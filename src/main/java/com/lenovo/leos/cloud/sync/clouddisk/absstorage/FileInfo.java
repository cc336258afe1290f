package com.lenovo.leos.cloud.sync.clouddisk.absstorage;

import android.graphics.drawable.Drawable;

import com.syteza.filemanager.sync.LcgFile;

/**
 * One local file or folder as a storage lists it. Two entries are equal when they name the same
 * path. status and progress follow the file's transfer to the cloud disk.
 */
public class FileInfo {
    public long id;
    public String fileName;
    /** For quick entries: the raw name key the entry was built from. */
    public String entryName;
    public String filePath;
    public long fileSize;
    public long modifiedTimeMillis;
    public boolean isDir;
    public boolean isHidden;
    public boolean hasThumb;
    /** Number of files in a folder, or of equal entries merged into this one. */
    public int fileCount;
    public int width;
    public int height;
    /** Length of a video in milliseconds. */
    public long videoTime;
    public Drawable icon;

    private LcgFile.FileStatus status;
    private Double progress = 0.0;

    public LcgFile.FileStatus getStatus() {
        return status;
    }

    public void setStatus(LcgFile.FileStatus status) {
        this.status = status;
    }

    public Double getProgress() {
        return progress;
    }

    public void setProgress(Double progress) {
        this.progress = progress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileInfo)) {
            return false;
        }
        FileInfo other = (FileInfo) o;
        return filePath == null ? other.filePath == null : filePath.equals(other.filePath);
    }

    @Override
    public int hashCode() {
        return filePath == null ? 0 : filePath.hashCode();
    }

    @Override
    public String toString() {
        return "FileInfo[" + filePath + (isDir ? "/" : "") + ", size=" + fileSize + "]";
    }
}
