/*
 * Keeps up to 500 ImageInfo records keyed by their _id and drops the least recently used record
 * once that limit is passed.
 */
package com.lenovo.leos.cloud.sync.photo.util;

import androidx.collection.LruCache;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;

public class ChoiceImageCache {

    private LruCache<Long, ImageInfo> cache = null;

    public ChoiceImageCache() {
	// Because sizeOf returns 1, the limit of 500 counts entries rather than bytes.
	cache = new LruCache<Long, ImageInfo>(500) {
		    public int sizeOf(Long key, ImageInfo value) {
		    	return 1;
		    }
		};
    }

    public void put(ImageInfo info) {
		// Putting a record whose _id is already cached replaces the earlier record.
		cache.put(info._id, info);
    }

	public ImageInfo get(Long _id) {
		return cache.get(_id);
	}

}
