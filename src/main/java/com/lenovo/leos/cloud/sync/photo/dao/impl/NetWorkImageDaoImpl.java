/*
 * Reads and changes a user's cloud photo albums over HTTP. The network-backed methods build a
 * request path, turn it into a URI with Utility.getPhotoURIMaker, send it through BaseNetWorker as
 * a GET or POST, and parse the JSON reply. A reply counts as successful when its "result" field is
 * 0 or when HttpUtils.isSuccess accepts it. The album, photo, statistics and delete paths are
 * fields filled lazily by ensureUrl, so the methods that use them call it first. Batch deletion
 * works in pages: batchDeleteImage calls pagedDeleteImages for each page, which fetches that page
 * of photos, keeps the ones the chooser selected and deletes them with one request.
 */
package com.lenovo.leos.cloud.sync.photo.dao.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.photo.dao.ImageDao;
import com.lenovo.leos.cloud.sync.photo.domain.Album;
import com.lenovo.leos.cloud.sync.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.photo.manager.PhotoChooser;
import com.lenovo.leos.cloud.sync.photo.util.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetWorkImageDaoImpl implements ImageDao{
    private Context context = null;
    private String queryAlbumUrl = null;
    private String queryPhotoUrl = null;
    private String queryStatisticsUrl = null;
    private String deletePhotoUrl = null;
    public NetWorkImageDaoImpl(Context context){
        this.context = context;
    }
    
    /**
     * Fills each path field only while it is null, so calling this before every request costs
     * little and leaves a path that is already set unchanged.
     */
    private void ensureUrl() {
		if (queryAlbumUrl == null) {
			queryAlbumUrl = "v3/albumquery";
		}
		if (queryPhotoUrl == null) {
			queryPhotoUrl = "v3/photoquery";
		}
		if (queryStatisticsUrl == null) {
			queryStatisticsUrl = "v2/countall";
		}
		if (deletePhotoUrl == null) {
			deletePhotoUrl = "v2/photodel";
		}
	}
    
    @Override
    public List<Album> getAlbumList() throws STAuthorizationException, UserCancelException, ServiceException,ResourceNotFoundException, BadHttpCodeException, IOException{
    	ensureUrl();
    	// gzip=true goes in the query string; the relative path is resolved against the photo
    	// service by the URI maker.
    	String url = queryAlbumUrl + "?gzip=true";

    	HttpURIMaker uriMaker = Utility.getPhotoURIMaker(context,url);
        String responseData = BaseNetWorker.doGet(context, uriMaker, true);
        
        return convert2AlbumList(responseData);
    }
    
    /**
     * Builds one Album per entry of "albumlist" when "result" is 0; any other result gives an
     * empty list rather than an error. The cover path is copied into a new ImageInfo as both data
     * path and thumbnail, so each album carries a cover image without another request. A malformed
     * reply is rethrown as an unchecked IllegalArgumentException wrapping the JSONException, which
     * is why getAlbumList does not declare JSONException.
     */
    private List<Album> convert2AlbumList(String responseData){
        List<Album> albumsList = new ArrayList<Album>();
        try {
            JSONObject json = new JSONObject(responseData);
            int result = json.optInt("result");
            if(result == 0){
                JSONArray albums = json.optJSONArray("albumlist");
                int length = albums.length();
                JSONObject album = null;
                for(int i = 0 ; i < length ; i++ ){
                    album = albums.getJSONObject(i);
                    if(album == null) continue;
                    Album a = new Album();
                    a.albumId = album.optString("id");
                    a.albumName = album.optString("name");
                    a.indexImagePath = album.optString("cover");
                    ImageInfo image = new ImageInfo();
                    image.dataPath= a.indexImagePath;
                    image.thumbnail = a.indexImagePath;
                    a.coverImage = image;
                    a.setImagesCount(album.optInt("count"));
                    albumsList.add(a);
                }
            }
            return albumsList;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public List<ImageInfo> getImageListByAlbumKey(String albumKey) throws Exception{
    	ensureUrl();

        // A limit of 0 tells the three-argument overload to send no offset or limit, only the
        // album id.
        return getImageListByAlbumKey(albumKey, 0, 0);
    }
    
    /**
     * Maps each "photolist" entry to an ImageInfo carrying its id, name, url, thumbnail, size and
     * download url; a non-zero result gives an empty list. Unlike the album parser, it lets JSON
     * errors escape as JSONException.
     */
    private List<ImageInfo> convert2PhotoList(String responseData) throws JSONException{
    	ensureUrl();

        List<ImageInfo> photoList = new ArrayList<ImageInfo>();
        JSONObject json = new JSONObject(responseData);
            int result = json.optInt("result");
            if(result == 0){
                JSONArray photos = json.optJSONArray("photolist");
                int length = photos.length() ;
                JSONObject photo = null;
                for(int i = 0 ; i < length ; i++ ){
                    photo = photos.getJSONObject(i);
                    if(photo == null) continue;
                    ImageInfo a = new ImageInfo();
                    a._id = photo.optLong("id");
                    a.title = photo.optString("name");
                    a.dataPath = photo.optString("url");
                    a.thumbnail = photo.optString("thumbnail");
                    a.size = photo.optInt("size");
                    a.downUrl = photo.optString("downurl");
                    
                    photoList.add(a);
                }
            }
        return photoList;
    }
    
    @Override
	public List<ImageInfo> getImageListByAlbumKey(String albumKey,int offset, int limit)  throws JSONException,
	STAuthorizationException, IOException, ServiceException,
	ResourceNotFoundException, BadHttpCodeException,
	UserCancelException {
		ensureUrl();

    	// Photos are listed by POSTing a JSON body with the album id. Offset and limit are added
    	// only when limit is non-zero, so offset 500 with limit 500 asks for the second page of
    	// 500 photos.
    	String url = queryPhotoUrl + "?gzip=true";
    	
		HttpURIMaker uriMaker = Utility.getPhotoURIMaker(context, url);
		JSONObject req = new JSONObject();
		req.put("albumid", albumKey);
		if (limit != 0) {
			
			req.put("offset", offset);
			req.put("limit", limit);
		} 
		String responseData = BaseNetWorker.doPost(context, uriMaker, req.toString(), true);
		return convert2PhotoList(responseData);
	}

    @Override
	public List<ImageInfo> getImageListByIds(String ids) {
    	ensureUrl();

		
		return null;
	}
    
    @Override
    public int[] getAlbumStatistics() throws STAuthorizationException,UserCancelException, ServiceException, ResourceNotFoundException, BadHttpCodeException, IOException ,JSONException{
    	ensureUrl();

        // sta[0] receives the album count and sta[1] the photo count; both stay 0 when the result
        // is non-zero.
        int[] sta = new int[2];
        String url = queryStatisticsUrl;

        HttpURIMaker uriMaker = Utility.getPhotoURIMaker(context,url);

        String responseData = BaseNetWorker.doGet(context, uriMaker);
        
        JSONObject json = new JSONObject(responseData);
        int result = json.optInt("result");
        if(result == 0){
            sta[0] = json.optInt("album_count");
            sta[1] = json.optInt("photo_count");
        }
        
        return sta;
    }

	@Override
	public boolean deleteAlbum(String albumKey)
			throws STAuthorizationException, UserCancelException,
			ServiceException, ResourceNotFoundException, BadHttpCodeException,
			IOException, JSONException {
		ensureUrl();

		// The album id is appended to the query string. On failure the URI and the reply are
		// passed to HttpUtils.trace before false is returned.
		HttpURIMaker maker = Utility.getPhotoURIMaker(context, "v3/albumdel?id=" + albumKey);
		String html = BaseNetWorker.doGet(context, maker);
		JSONObject json = new JSONObject(html);
		if (HttpUtils.isSuccess(json)) {
			return true;
		} 
		
		HttpUtils.trace(maker, json);
		return false;
	}
	
	@Override
	public boolean deleteImage( Long id) throws STAuthorizationException, UserCancelException, ServiceException, ResourceNotFoundException, BadHttpCodeException, IOException, JSONException {
		ensureUrl();

        // Success is a result of 0 in the reply.
        String url = deletePhotoUrl + "?photoid="+ id;

        HttpURIMaker uriMaker = Utility.getPhotoURIMaker(context,url);
        String responseData = BaseNetWorker.doGet(context, uriMaker);
        
        int result = new JSONObject(responseData).optInt("result");
        return result == 0;
	}

	@Override
	public boolean deleteImage(List<ImageInfo> lists)
			throws JSONException, STAuthorizationException, UserCancelException, ServiceException, ResourceNotFoundException, BadHttpCodeException, IOException {
		ensureUrl();
		// nothing to delete, so no request is sent
		if (lists.isEmpty()) {
			return false;
		}
		// Ids are joined with commas and the trailing comma is cut, so ids 7, 9 and 12 become
		// photoid=7,9,12 in a single request. The empty check above ensures the builder holds at
		// least one id and a comma before the last character is removed.
		StringBuilder idStr = new StringBuilder();
		
		for(ImageInfo imageInfo : lists){
			idStr.append(imageInfo._id + ",");
		}
		
		String url = deletePhotoUrl + "?photoid="+ idStr.substring(0, idStr.length()-1);

        HttpURIMaker uriMaker = Utility.getPhotoURIMaker(context,url);
        String responseData = BaseNetWorker.doGet(context, uriMaker);
        
        int result = new JSONObject(responseData).optInt("result");
        return result == 0;
	}
    
	@Override
    public Map<Long, String> getImageThumbnailMap() {
    	ensureUrl();

        return null;
    }


    @Override
    public String getImageThumbnailPath(Long photoId) {
		ensureUrl();

        return null;
    }

    @Override
    public long getImageSizeCount() {
        return 0;
    }

    @Override
    public List<ImageInfo> getAllImageList() {
        return null;
    }

    @Override
    public List<ImageInfo> getAllImageList(final int offset, final int limit) {
        return null;
    }

	@Override
	public boolean updateAlbum(Album album) throws STAuthorizationException, JSONException, UserCancelException, ServiceException, ResourceNotFoundException, BadHttpCodeException, IOException {
		// Uses a fixed path, so ensureUrl is not needed. The desc is the device model, "#" and the
		// album name, so model M and name Trip give "M#Trip".
		String url ="v3/albumupdate";

		HttpURIMaker maker = Utility.getPhotoURIMaker(context, url);
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", album.albumId);
		jsonObject.put("name", album.albumName);
		jsonObject.put("desc", Devices.getDeviceModel()+"#"+album.albumName);
		
		String html = BaseNetWorker.doPost(context, maker, jsonObject.toString(), false);
		
		JSONObject json = new JSONObject(html);
		return HttpUtils.isSuccess(json);
	}


	@Override
	public String createAlbum(Album album) throws STAuthorizationException, JSONException, UserCancelException, ServiceException, ResourceNotFoundException, BadHttpCodeException, IOException {
		// The summary uses the same model#name form as updateAlbum's desc. On success the server's
		// new "albumid" is returned; otherwise the reply is traced and null is returned.
		HttpURIMaker maker = Utility.getPhotoURIMaker(context, "v3/albumadd");
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("title", album.albumName);
		jsonObject.put("summary", Devices.getDeviceModel()+"#"+album.albumName);
		String html = BaseNetWorker.doPost(context, maker, jsonObject.toString());
		JSONObject json = new JSONObject(html);
		if (HttpUtils.isSuccess(json)) {
			return json.optString("albumid");
		} 
		
		HttpUtils.trace(maker, json);
		return null;
	}
	
	/**
	 * Returns the total number of photos deleted across all choosers. A chooser with no selected
	 * photos is skipped without any request.
	 */
	@Override
	public int batchDeleteImage(final List<PhotoChooser> choosers)
			throws STAuthorizationException, JSONException, UserCancelException, ServiceException, ResourceNotFoundException, BadHttpCodeException, IOException {
		// Page size for both fetching and deleting.
		final int compareSize = 500;
		int successCount = 0;
		for (PhotoChooser chooser : choosers) {
			if (chooser.getChoiceCount() != 0) {
				int deletedCount = 0;
				int albumImageCount = chooser.getAlbumImageCount();
				int offset = 0;
				int limit = compareSize;
				// large albums are fetched and deleted in pages of 500 images
				if (albumImageCount > compareSize) {
					// One extra page covers the remainder. 1200 images give 3 pages at offsets 0,
					// 500 and 1000, each moved back by the images already deleted. An exact
					// multiple such as 1000 also gives 3 pages, and the last page is empty and
					// counts 0.
					int loop = albumImageCount / compareSize + 1;
					for (int i = 0; i < loop; i++) {
						// Subtracting the deleted count keeps the offset in step with an album
						// that has shrunk by that many photos. If 30 photos are deleted from the
						// first page, the second page starts at 470 instead of 500.
						offset = i * compareSize - deletedCount;
						deletedCount+=pagedDeleteImages(chooser, offset, limit, successCount);
						// Stops as soon as the deletions equal the chooser's selection count, so
						// later pages are never fetched.
						if (deletedCount == chooser.getChoiceCount()) {
							break;
						}
					}
				} else {
					// An album of at most 500 images fits in one page at offset 0.
					deletedCount+=pagedDeleteImages(chooser, offset, limit, successCount);
				}
				successCount += deletedCount;
			}
		}
		return successCount;
	}
	
	/**
	 * Fetches one page of the chooser's album, keeps the photos the chooser marks as chosen and
	 * deletes them in one request. It returns the number deleted, or 0 if the delete fails. When
	 * the page has no chosen photos, deleteImage returns false without sending a request, so this
	 * page contributes 0.
	 */
	public int pagedDeleteImages(final PhotoChooser chooser, final int offset, final int limit, final long successCount) throws STAuthorizationException, JSONException, UserCancelException, ServiceException, ResourceNotFoundException, BadHttpCodeException, IOException {
		List<ImageInfo> cloudImages = getImageListByAlbumKey(chooser.getAlbumKey(), offset, limit);
		List<ImageInfo> selected = new ArrayList<ImageInfo>();
		for (ImageInfo imageInfo : cloudImages) {
			if (chooser.isChoseImage(imageInfo)) {
				selected.add(imageInfo);
			}
		}

		boolean isSuccess = deleteImage(selected);
		return isSuccess ? selected.size() : 0;
	}
    
}
