package com.lenovo.leos.cloud.sync.clouddisk.entry;

import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;

/** One storage volume of the upload screen (internal, SD card, USB) with its space. */
public class OtherEntry {
    public final IStorage.Name storageName;
    public long mTotalCapacity;
    public long mFreeCapacity;
    public String rootPath;

    public OtherEntry(IStorage.Name storageName) {
        this.storageName = storageName;
    }
}
