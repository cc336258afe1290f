/*
 * Holds one process-wide current album in a static field. Both the setter and the getter
 * substitute a fresh empty Album for null, so getCurrentAlbum never returns null.
 * clearCurrentAlbum empties that album's image list but keeps the same instance.
 */
package com.lenovo.leos.cloud.sync.photo.util;

import com.lenovo.leos.cloud.sync.photo.domain.Album;

public class CloudAlbumHolder {

    private static Album currentAlbum = null;

    public static void setCurrentAlbum(Album album) {
        if (album == null) {
            album = new Album();
        }
        currentAlbum = album;
    }


    public static Album getCurrentAlbum() {
        if (currentAlbum == null) {
            currentAlbum = new Album();
        }
        return currentAlbum;
    }

    public static void clearCurrentAlbum() {
        if (currentAlbum != null) {
            currentAlbum.imagesList.clear();
        }
    }
   
}
