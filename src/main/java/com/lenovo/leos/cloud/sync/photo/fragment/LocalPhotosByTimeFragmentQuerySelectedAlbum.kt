/*
 * Resolves the album to use from the selection stored in AlbumUtils, checked against the cloud
 * manager's album list. An auto album or one equal to the default is returned without any cloud
 * call. Any other selection is kept only if the cloud list has an equal entry.
 */
package com.lenovo.leos.cloud.sync.photo.fragment

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudImageManagerImpl
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil

private class LocalPhotosByTimeFragmentQuerySelectedAlbum {
    // Matches the selected album against the cloud album list, falling back to the default album.
    fun querySelectedAlbum(): Album? {
        val defaultAlbum = AlbumUtils.getDefaultAlbum()
        val selectedAlbum = AlbumUtils.getSelectedAlbum()
        // Auto albums skip the equality checks and the cloud lookup entirely.
        return if (AlbumUtils.isAutoAlbum(selectedAlbum)) {
            selectedAlbum
        } else if (selectedAlbum == defaultAlbum) {
            defaultAlbum
        } else {
            try {
                val albumList = CloudImageManagerImpl.getInstance(ContextUtil.getContext()).getAlbumList()
                for (next in albumList) {
                    if (selectedAlbum == next) {
                        // Returns the cloud list's instance rather than the stored selection
                        // object.
                        return next
                    }
                }
                return defaultAlbum
            } catch (e: Exception) {
                // Any exception from fetching or iterating the list is logged and yields the
                // default album.
                LogUtil.e(e)
                return defaultAlbum
            }
        }
    }
}
