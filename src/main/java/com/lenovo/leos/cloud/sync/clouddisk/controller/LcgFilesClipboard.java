/*
 * Keeps one process-wide clipboard of files chosen for copy or cut, along with a target file and a
 * conflict strategy on each file. getCleanClipboard creates it lazily or empties it, then sets the
 * type before files are added. getClipboard hands it out only while it holds files and returns
 * null otherwise, which callers read as nothing to paste.
 */
package com.lenovo.leos.cloud.sync.clouddisk.controller;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.syteza.filemanager.sync.LcgFile;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LcgFilesClipboard {

    private static final String TAG = "LcgFilesClipboard";
    public enum Type {
        COPY ,
        CUT
    }
    /**
     * Created lazily by getInstance and never set back to null here; clearing only empties it.
     */
    private static LcgFilesClipboard sClipboard;

    /**
     * A synchronized set, so LcgFiles that are equal collapse into one entry.
     */
    private Set<LcgFile> mPathList;
    /**
     * Set by addFilePath and cleared by clearClipboard; hasData reads it.
     */
    private boolean mRenamed=false;
    private Type mType;
    private LcgFile targetFile;

    public void setTargetFile(LcgFile file) {
        targetFile = file;
    }
    public LcgFile getTargetFile(){
        return targetFile;
    }
    private LcgFilesClipboard() {
        mPathList = Collections.synchronizedSet(new HashSet<>());
    }

    /**
     * Get clipboard if not null and has a file to paste.
     * @return Instance of this class or null.
     */
    public static LcgFilesClipboard getClipboard (){
        if (sClipboard == null) return null;
        else {
            if (sClipboard.mPathList == null || sClipboard.mPathList.size()==0) {
                return null;
            } else {
                return sClipboard;
            }
        }
    }

    /**
     * This will clear original LcgFilesClipboard
     */
    public static LcgFilesClipboard getCleanClipboard(Type type) {
        // Clean it.
        LcgFilesClipboard clipboard = getInstance();
        clipboard.clearClipboard();
        clipboard.mType = type;
        return clipboard;
    }

    private static LcgFilesClipboard getInstance() {
        if (sClipboard == null) sClipboard = new LcgFilesClipboard();
        return sClipboard;
    }

    /**
     * For each clipboard file, copies the strategy from any equal file in the given collection;
     * unmatched files keep theirs, and a null or empty collection changes nothing.
     */
    public void updateConflictStrategy(Collection<LcgFile> files) {
        if (files == null || files.isEmpty()) return;
        for (LcgFile sour : mPathList) {
            for (LcgFile target :files) {
                if (sour.equals(target)) {
                    sour.setStrategy(target.getStrategy());
                }
            }
        }
    }

    public void addFilePath(LcgFile file) {
        if (file != null) {
            mRenamed=true;
            mPathList.add(file);
        }
    }

    public void clearClipboard() {
        LogUtil.i(TAG,"clearClipboard....");
        mPathList.clear();
        mRenamed=false;
        targetFile = null;
    }

    public final Type getType() {
        return mType;
    }

    /**
     * Returns the set itself, so changes a caller makes show up in the clipboard.
     */
    public final Set<LcgFile> getPaths() {
        return mPathList;
    }
    /**
     * True once a file has been added since the last clear, or whenever the set is non-empty.
     */
    public boolean hasData() {
        return mRenamed||mPathList.size()>0;
    }
}
