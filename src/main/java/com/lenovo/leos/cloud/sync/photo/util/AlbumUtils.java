/*
 * Keeps the user's chosen upload album as an id and name pair in settings, with a built-in default
 * pair as fallback. The two-argument getNormalAlbum reads the stored pair and looks for an entry
 * in the given list that matches it on both id and name. If no entry matches, it overwrites the
 * setting with the default pair and returns that pair. saveNormalAlbum writes the same two keys
 * that the one-argument overload reads.
 */
package com.lenovo.leos.cloud.sync.photo.util;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.photo.domain.Album;

import java.util.List;

/**
 * 相册帮助类
 */
public class AlbumUtils {
	
	private static final String DEFAUL_ALBUM_ID = "0";
	private static final String DEFAUL_ALBUM_NAME = "默认相册";
	
	public static final String KEY_NORMAL_ALBUM_ID = "photonormalalbumid";
	public static final String KEY_NORMAL_ALBUM_NAME = "photonormalalbumname";
	
	public static Album getNormalAlbum(Context context){
		Album album = new Album();
		album.albumId = SettingTools.readString(context,KEY_NORMAL_ALBUM_ID,DEFAUL_ALBUM_ID);
		album.albumName = SettingTools.readString(context,KEY_NORMAL_ALBUM_NAME,DEFAUL_ALBUM_NAME);
		return album;
	}
	
	/**
	 * A null list is handled like a list with no match, so the stored album is reset to the
	 * default and saved.
	 */
	public static Album getNormalAlbum(Context context,List<Album> albums) {
		//从设置中获取默认相册
		Album album = getNormalAlbum(context);
		//对比网络端获取的相册
		if (albums != null) {
			for(Album a:albums){
				if(isSame(album, a)){
					// Returns the album built from settings, not the list entry, though the two
					// agree on id and name.
					return album;
				}
			}
		}
		//如果存在相同的相册，则说明两者无变化；如果不存在，则重置默认相册并保存
		album = getDefaultAlbum();
		saveNormalAlbum(context, album);
		return album;
	}
	
	/**
	 * Both name and id must be equal; the list entry's fields are the ones whose equals is called.
	 */
	private static boolean isSame(Album album,Album album2){
		if(album2.albumName.equals(album.albumName)
				&& album2.albumId.equals(album.albumId)){
			return true;
		}
		return false;
	}
	
	public static Album getDefaultAlbum(){
		 Album album = new Album();
		 album.albumId = DEFAUL_ALBUM_ID;
		 album.albumName = DEFAUL_ALBUM_NAME;
		 return album;
	 }
	
	public static void saveNormalAlbum(Context ctx, Album album){
		SettingTools.saveString(ctx, KEY_NORMAL_ALBUM_ID, album.albumId);
		SettingTools.saveString(ctx, KEY_NORMAL_ALBUM_NAME, album.albumName);
	}
}
