/*
 * Holds the current album list in a process-wide static field. Setting null stores an empty list,
 * and reading before any set returns a fresh empty list that is not kept, so changes made to it
 * are lost.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;

import java.util.ArrayList;
import java.util.List;

public class LocalAlbumHolder {

    private static List<Album> currentAlbums = null;

    public static void setCurrentAlbums(List<Album> albums) {
        currentAlbums = albums;

        if (currentAlbums == null) {
            currentAlbums = new ArrayList<Album>();
        }
    }

    public static List<Album> getCurrentAlbums() {
        if (currentAlbums == null) {
            return new ArrayList<Album>();
        }

        return currentAlbums;
    }

}
