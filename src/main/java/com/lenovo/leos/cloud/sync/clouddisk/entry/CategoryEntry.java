package com.lenovo.leos.cloud.sync.clouddisk.entry;

import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;

import java.util.ArrayList;
import java.util.List;

/** One file category of the upload screen (pictures, audio, documents...) with its file count. */
public class CategoryEntry {
    public final IStorage.Name storageName;
    public long mTotalCount;
    public final List<FileInfo> fileInfos = new ArrayList<FileInfo>();

    public CategoryEntry(IStorage.Name storageName) {
        this.storageName = storageName;
    }
}
