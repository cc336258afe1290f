/*
 * Returns the time-grouped albums inside one album, fetched directly from the local media manager
 * by album key.
 */
package com.lenovo.leos.cloud.sync.photo.model

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl

suspend fun PhotoRepository.queryTimeGroupInAlbum(albumId: String): List<Album> {
    return LocalMediaManagerImpl.getInstance().getTimelineAlbumListByAlbumKey(albumId)
}
