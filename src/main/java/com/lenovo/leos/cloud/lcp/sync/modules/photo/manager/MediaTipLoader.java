/*
 * Holds one lazily fetched NewMediaObject from the local media manager and reuses it on later
 * calls until clearCache drops it, so the next call fetches again.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.manager;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.NewMediaObject;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl;

public class MediaTipLoader {

    private static MediaTipLoader loader;
    private NewMediaObject mediaObj;

    private MediaTipLoader() {
    }

    public static MediaTipLoader getInstance() {
        if (loader == null) {
            loader = new MediaTipLoader();
        }
        return loader;
    }

    public NewMediaObject getNewMediaObject() {
        // A null result is not cached, so each call retries the fetch.
        if (mediaObj == null) {
            mediaObj = LocalMediaManagerImpl.getInstance().getNewMediaObject();
        }
        return mediaObj;
    }

    public void clearCache(){
        mediaObj = null;
    }


}
