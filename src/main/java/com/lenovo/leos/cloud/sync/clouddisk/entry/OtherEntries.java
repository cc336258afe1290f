package com.lenovo.leos.cloud.sync.clouddisk.entry;

import android.content.Context;

import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An entry for each storage volume kind (internal, SD card, USB); the caller fills in the space
 * of the ones present.
 */
public final class OtherEntries {
    private OtherEntries() {
    }

    public static Map<IStorage.Name, OtherEntry> build(Context context) {
        Map<IStorage.Name, OtherEntry> entries = new LinkedHashMap<IStorage.Name, OtherEntry>();
        for (IStorage.Name name : new IStorage.Name[]{IStorage.Name.EMMC, IStorage.Name.TFCARD, IStorage.Name.OTG}) {
            entries.put(name, new OtherEntry(name));
        }
        return entries;
    }
}
