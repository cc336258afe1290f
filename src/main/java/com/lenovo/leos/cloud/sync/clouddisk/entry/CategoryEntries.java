package com.lenovo.leos.cloud.sync.clouddisk.entry;

import android.content.Context;

import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.StorageFactory;

import java.util.ArrayList;
import java.util.List;

/** The file categories, in the order the screens show them, each with its current count. */
public final class CategoryEntries {
    private static final IStorage.Name[] CATEGORIES = {
            IStorage.Name.PIC, IStorage.Name.VIDEO, IStorage.Name.AUDIO,
            IStorage.Name.DOC, IStorage.Name.APK, IStorage.Name.ZIP};

    private CategoryEntries() {
    }

    public static List<CategoryEntry> build(Context context) {
        List<CategoryEntry> entries = new ArrayList<CategoryEntry>();
        for (IStorage.Name name : CATEGORIES) {
            CategoryEntry entry = new CategoryEntry(name);
            IStorage storage = StorageFactory.getStorage(context, name);
            if (storage != null) {
                entry.mTotalCount = storage.getItemCount();
            }
            entries.add(entry);
        }
        return entries;
    }
}
