package com.lenovo.leos.cloud.sync.clouddisk.entry;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;

/** One storage volume of the upload screen (internal, SD card, USB) with its space. */
public class OtherEntry {
    public final IStorage.Name storageName;
    public long mTotalCapacity;
    public long mFreeCapacity;
    public String rootPath;
    /** Icon of the volume shown in the upload screen's entry row. */
    public final int entryImageId;

    public OtherEntry(IStorage.Name storageName) {
        this.storageName = storageName;
        if (storageName == IStorage.Name.TFCARD) {
            entryImageId = R.drawable.upload_entry_tfcard;
        } else if (storageName == IStorage.Name.OTG) {
            entryImageId = R.drawable.upload_entry_otg;
        } else {
            entryImageId = R.drawable.upload_entry_emmc;
        }
    }
}
