/*
 * Abstract base for a remote disk that holds capacity and identity fields, provides space checks,
 * and declares the file operations a concrete disk must supply: copy, move, delete, recover,
 * fetch, search, upload and download. The convenience overloads resolve their target and forward
 * to an abstract form. An LcgFile destination becomes its file ID, and a missing folder defaults
 * to whatever fetchRoot returns. The constructor sets the LcgFar result fields to success, HTTP
 * 200 and an empty message.
 */
package com.syteza.filemanager.sync;

import com.syteza.filemanager.sync.inter.LcgFar;
import com.syteza.filemanager.sync.inter.LcgFarBool;
import com.syteza.filemanager.sync.inter.LcpIProgressEvent;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class LcgDisk extends LcgFar {

    protected LcgDisk() {
        setSuccess(true);
        setHttpCode(200);
        setMsg("");
    }

    String diskId;
    String desc;
    int status;
    long timeAccess;
    long timeModification;
    long timeCreated;
    /**
     * The capacity figures that available, overflow and detail read.
     */
    protected long totalSize;
    protected long usedSize;

    /**
     * 挂载磁盘所需空间，单位byte
     */
    public long needSize;

    private String mountedDir;

    /**
     * This is the same "-1" value that LcgFile.isRootFile treats as the root.
     */
    private String rootFileId = "-1";

    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Free space is total minus used, or -1 when the total is not positive or used exceeds the
     * total. Example: total 100 and used 30 give 70; used 120 gives -1; total 0 gives -1.
     */
    public long available() {
        return usedSize <= totalSize && totalSize > 0 ? totalSize - usedSize : -1;
    }

    /**
     * A non-positive total counts as overflow, matching available's -1. With used equal to total
     * this returns true while available returns 0.
     */
    public boolean overflow() {
        return totalSize <= 0 || usedSize >= totalSize;
    }

    /**
     * The text is for display only, and its first label reads "userSize".
     */
    public String detail() {
        return "userSize = " + usedSize +
                ", totalSize = " + totalSize;
    }

    public boolean isValid() {
        return true;
    }

    /**
     * Needs a non-null destinationFolder, since its file ID is read directly.
     */
    public LcgFarBool batchCopy(LcgFile destinationFolder, LcgFile... files) {
        return batchCopy(destinationFolder.getFileId(), files);
    }

    public LcgFarBool batchMove(LcgFile destinationFolder, LcgFile... files) {
        return batchMove(destinationFolder.getFileId(), files);
    }

    public abstract LcgFarBool batchCopy(String destinationFolderFileId, LcgFile... files);

    public abstract LcgFarBool batchDelete(LcgFile... files);

    public abstract LcgFarBool batchMove(String destinationFolderFileId, LcgFile... files);

    public abstract LcgFarBool batchRecovery(LcgFile... files);

    public abstract LcgFile fetchFile(String localPath);

    public abstract LcgFile fetchPath(String cacheRootPath);

    public abstract List<LcgFile> fetchRecycleFiles();

    public abstract LcgFile fetchRoot();

    public abstract List<LcgFile> fetchSubFiles(LcgFile folder);

    public abstract void getVideoPlayPath(LcgFile lcgfile);

    public abstract LcgFarBool makeFolder(String name, LcgFile parent);

    /**
     * Calls fetchRoot on every call and creates the folder there.
     */
    public LcgFarBool makeFolder(String name) {
        return makeFolder(name, fetchRoot());
    }

    public abstract LcgFarBool pasteCheck(LcgFile dest, Collection<LcgFile> local, LcgFile... remotes);

    public abstract void refresh();

    public abstract LcgFarBool rename(String name, LcgFile file);

    /**
     * Passes the name to rename together with whatever fetchRoot returns.
     */
    public LcgFarBool rename(String name) {
        return rename(name, fetchRoot());
    }

    public abstract List<LcgFile> search(String key, LcgFile folder);

    public abstract void search(String key, LcgFile folder, LcpIProgressEvent inputStreamProgressListener);

    /**
     * Searches from whatever fetchRoot returns, reporting through the listener.
     */
    public void search(String key, LcpIProgressEvent inputStreamProgressListener) {
        search(key, fetchRoot(), inputStreamProgressListener);
    }

    public abstract void unMount();

    /**
     * Protected: subclasses supply a disk for a path.
     */
    protected abstract LcgDisk mount(String path);

    public abstract LcgFarBool syncDownFile(LcgFile lcgFile, String saveName, Map extras,
                                            LcpIProgressEvent responseHandler) throws Throwable;

    public abstract LcgFarBool syncUploadFile(String fileName, InputStream is, LcgFile parentFile, Map extras,
                                              LcpIProgressEvent callback) throws Throwable;

    public abstract LcgFarBool syncUploadFile(String localPath, LcgFile parentFile, Map extras,
                                              LcpIProgressEvent callback) throws Throwable;

}
