package com.lenovo.leos.cloud.sync.photo.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The photo lists a screen loaded last, per kind and key (for albums: the album id), so a later
 * failed reload can tell whether there is something already shown to fall back on.
 */
public final class PhotoListDataHelper {

    public static final String LOAD_ALBUM_TYPE = "PRELOAD_TYPE_CLOUD_ALBUMPHOTO";

    private static final PhotoListDataHelper INSTANCE = new PhotoListDataHelper();

    private final Map<String, List<?>> lists = new HashMap<String, List<?>>();

    private PhotoListDataHelper() {
    }

    public static PhotoListDataHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void putList(String type, String key, List<?> list) {
        if (list == null) {
            lists.remove(type + key);
        } else {
            lists.put(type + key, list);
        }
    }

    /** The list last put for the kind and key, or null when none was loaded. */
    public synchronized List<?> getList(String type, String key) {
        return lists.get(type + key);
    }
}
