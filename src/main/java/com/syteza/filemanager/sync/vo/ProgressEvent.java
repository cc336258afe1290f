package com.syteza.filemanager.sync.vo;

import android.os.Bundle;

import com.syteza.filemanager.sync.LcgFile;

import java.util.List;

/**
 * Progress of a cloud-disk transfer or search: percent, bytes done of total, extra values of the
 * transfer and, for a search, the files found so far.
 */
public class ProgressEvent {
    public int progress;
    public long currentSize;
    public long totalSize;
    public Bundle extra;
    public List<LcgFile> lcgFiles;

    @Override
    public String toString() {
        return "ProgressEvent{progress=" + progress + ", currentSize=" + currentSize + ", totalSize=" + totalSize + "}";
    }
}
