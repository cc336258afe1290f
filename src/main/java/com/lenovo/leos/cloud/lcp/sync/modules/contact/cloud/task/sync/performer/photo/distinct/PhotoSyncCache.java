package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo.distinct;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * What one contact sync learns about portraits while it builds the photo checksum request, kept
 * for the performers that back up and restore the photos afterwards. "Len" values are the
 * Adler-32 checksums of the photo bytes, as decimal strings.
 */
public class PhotoSyncCache {
    /** raw contact id -> checksum of the local photo */
    private final Map<Integer, String> cid2LenMap = new HashMap<Integer, String>();
    /** raw contact id -> checksum the server holds for it */
    private final Map<Integer, String> cid2ServerLenMap = new HashMap<Integer, String>();
    /** raw contact id -> id of its photo data row */
    private final Map<Integer, Integer> cid2fieldIdMap = new HashMap<Integer, Integer>();
    /** local checksum -> raw contacts sharing that photo */
    private final Map<String, Set<Integer>> len2CidsMap = new HashMap<String, Set<Integer>>();
    /** server photo sid -> its checksum */
    private final Map<String, String> sid2ServerAdlerMap = new HashMap<String, String>();

    public Map<Integer, String> getCid2LenMap() {
        return cid2LenMap;
    }

    public Map<Integer, String> getCid2ServerLenMap() {
        return cid2ServerLenMap;
    }

    public Map<Integer, Integer> getCid2fieldIdMap() {
        return cid2fieldIdMap;
    }

    public Map<String, Set<Integer>> getLen2CidsMap() {
        return len2CidsMap;
    }

    public Map<String, String> getSid2ServerAdlerMap() {
        return sid2ServerAdlerMap;
    }
}
