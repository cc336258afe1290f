/*
 * Sorts albums ascending by a rank taken from the repository's name checks. Camera ranks 9, Weixin
 * 6, QQ 2, screenshots 1, and all others 0, so unmatched albums come first and camera albums come
 * last.
 */
package com.lenovo.leos.cloud.sync.photo.model

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album

import kotlin.comparisons.compareValues

class PhotoRepositoryChargeTypeComparator(private val repository: PhotoRepository) : Comparator<Album> {

    override fun compare(album: Album, other: Album): Int {
        // The checks run in order, so a name that matches several of them gets the first rank that
        // applies.
        val rank = (if (repository.isCamera(album.albumName)) 9
        else if (repository.isWeixin(album.albumName)) 6
        else if (repository.isQQ(album.albumName)) 2
        else if (repository.isScreenShots(album.albumName)) 1
        else 0)
        val otherRank = if (repository.isCamera(other.albumName)) 9
        else if (repository.isWeixin(other.albumName)) 6
        else if (repository.isQQ(other.albumName)) 2
        else if (repository.isScreenShots(other.albumName)) 1
        else 0
        // Camera against QQ gives compareValues(9, 2), which is positive. Two unmatched albums
        // compare equal.
        return compareValues(rank, otherRank)
    }
}
