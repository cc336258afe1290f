/*
 * Keeps two album choices: a selected album held only in static fields, and a normal album
 * persisted through SettingTools under two keys. The selected album starts as the auto-album
 * sentinel id with the default name. getNormalAlbum(List) checks the stored normal album against a
 * list and, if it is not there, resets storage to the default album. Every getter builds a new
 * Album, so callers can change the result without touching stored state.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;

import java.util.List;

public class AlbumUtils {
    /**
     * Sentinel id that isAutoAlbum tests for; it is also the starting selected id.
     */
    private static final String AUTO_ALBUM_ID = "-999";
    private static final String DEFAUL_ALBUM_NAME = "默认相册";
    private static final String DEFAUL_ALBUM_ID = "0";

    /**
     * Shared by the whole process and never saved, so the selection goes back to the auto album
     * when the process restarts.
     */
    private static String selectAlbumId = AUTO_ALBUM_ID;
    private static String selectAlbumName = DEFAUL_ALBUM_NAME;
    
    public static final String KEY_NORMAL_ALBUM_ID = "photonormalalbumid";
    public static final String KEY_NORMAL_ALBUM_NAME = "photonormalalbumname";
    
    public static Album getSelectedAlbum() {
        Album album = new Album();
        album.albumId = selectAlbumId ;
        album.albumName = selectAlbumName;
        return album;
    }
    
    /**
     * The album must be non-null; its id and name are copied as they are, nulls included.
     */
    public static void setSelectedAlbum(Album album) {
        selectAlbumId = album.albumId ;
        selectAlbumName = album.albumName;
    } 
    public static void setSelectedAlbumId(String Id) {
        selectAlbumId = Id;
    }
    
    public static void setSelectedAlbumName(String name) {
        selectAlbumName = name ;
    }
    
    /**
     * Each field falls back on its own, so a stored id with no stored name gives that id paired
     * with the default name.
     */
    public static Album getNormalAlbum() {
        Album album = new Album();
        album.albumId = SettingTools.readString(KEY_NORMAL_ALBUM_ID, DEFAUL_ALBUM_ID);
        album.albumName = SettingTools.readString(KEY_NORMAL_ALBUM_NAME, DEFAUL_ALBUM_NAME);
        return album;
    }
    
    /**
     * The stored album is kept only if some list entry equals it in both name and id. A null list,
     * an empty list or no match saves and returns the default album. Example: stored ("5","Trip")
     * with a list holding only ("5","Trips") resets to the default.
     */
    public static Album getNormalAlbum(List<Album> services) {
        Album album = getNormalAlbum();
        if (services != null) {
            for (Album a : services) {
                if (isSame(album, a)) {
                    return album;
                }
            }
        }
        album = getDefaultAlbum();
        saveNormalAlbum(album);
        return album;
    }
    
    /**
     * Reads the fields of a2 (the list entry) first, so that entry's name and id must be non-null.
     */
    private static boolean isSame(Album a1, Album a2) {
        return a2.albumName.equals(a1.albumName) && a2.albumId.equals(a1.albumId);
    }
    
    public static Album getDefaultAlbum() {
        Album album = new Album();
        album.albumId = DEFAUL_ALBUM_ID;
        album.albumName = DEFAUL_ALBUM_NAME;
        return album;
    }
    
    public static void saveNormalAlbum(Album album) {
        SettingTools.saveString(KEY_NORMAL_ALBUM_ID, album.albumId);
        SettingTools.saveString(KEY_NORMAL_ALBUM_NAME, album.albumName);
    }
    
    public static void clearNormalAlbum() {
        SettingTools.remove(KEY_NORMAL_ALBUM_ID);
        SettingTools.remove(KEY_NORMAL_ALBUM_NAME);
    }
    
    /**
     * Uses the default name with the sentinel id, so isSame never matches it to the default album.
     */
    public static Album getAutoAlbum() {
        Album album = new Album();
        album.albumId = AUTO_ALBUM_ID ;
        album.albumName = DEFAUL_ALBUM_NAME;
        return album;
    }

    public static boolean isAutoAlbum(Album album) {
        return album!= null && isAutoAlbum(album.albumId);
    }

    public static boolean isAutoAlbum(String albumId) {
        return AUTO_ALBUM_ID.equals(albumId);
    }
}
