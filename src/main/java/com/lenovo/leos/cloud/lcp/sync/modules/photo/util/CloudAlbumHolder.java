/*
 * Static holder for the current cloud album and an id list. Setters replace null with an empty
 * Album or list, and getters create and store one if nothing was set, so both getters return
 * non-null.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;

import java.util.ArrayList;
import java.util.List;

public class CloudAlbumHolder {
    private static Album currentAlbum;
    private static List<Long> ids;
    
    public static void setCurrentAlbum(Album album) {
        if (album == null) {
            album = new Album();
        }
        currentAlbum = album;
    }
    
    public static Album getCurrentAlbum() {
       currentAlbum = (currentAlbum != null) ? currentAlbum : new Album();
       return currentAlbum;
    }
    
    public static void setCurrentIds(List<Long> dt) {
        if (dt == null) {
            dt = new ArrayList<Long>();
        }
        ids = dt;
    }   
    /**
     * Returns the same list given to setCurrentIds, not a copy.
     */
    public static List<Long> getRemoveIds() {
        ids = (ids != null) ? ids : new ArrayList<Long>();
        return ids;
    }
    
    public static void clearCurrentAlbum() {
        currentAlbum.imagesList.clear();
    }
}
