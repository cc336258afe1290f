/*
 * Declares the photo-library data-access operations used by the sync code. It lists albums and
 * their images (all images, by album key, by an id string, or a page at a time) and gives album
 * statistics and the total image size. It looks up thumbnail paths by image id and declares album
 * and image create, update and delete calls. Every method is declared to throw Exception, so each
 * caller must handle failure.
 */
package com.lenovo.leos.cloud.sync.photo.dao;

import com.lenovo.leos.cloud.sync.photo.domain.Album;
import com.lenovo.leos.cloud.sync.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.photo.manager.PhotoChooser;

import java.util.List;
import java.util.Map;

public interface ImageDao {

	List<Album> getAlbumList() throws Exception;
	List<ImageInfo> getImageListByAlbumKey(String albumKey, int page, int limit) throws Exception;
	int[] getAlbumStatistics() throws Exception;
	boolean updateAlbum(Album album) throws Exception;
	boolean deleteAlbum(String albumKey) throws Exception;
	String createAlbum(Album album) throws Exception;
	boolean deleteImage(Long id) throws Exception;
	boolean deleteImage(List<ImageInfo> photoIdPaths) throws Exception;
	int batchDeleteImage(List<PhotoChooser> photoChoosers) throws Exception;
	long getImageSizeCount() throws Exception;
	List<ImageInfo> getImageListByAlbumKey(String albumKey) throws Exception;
	
	List<ImageInfo> getAllImageList() throws Exception;
	List<ImageInfo> getAllImageList(int page, int limit) throws Exception;
	Map<Long, String> getImageThumbnailMap() throws Exception;
	String getImageThumbnailPath(Long id) throws Exception;
	List<ImageInfo> getImageListByIds(String imageIds) throws Exception;
}
