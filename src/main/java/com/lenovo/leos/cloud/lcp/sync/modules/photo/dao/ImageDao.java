/*
 * Declares the operations a photo data source offers: album and timeline listings, paged image
 * queries, cloud photo and album reads, album creation, update and deletion, image deletion, batch
 * updates through content provider operations, and thumbnail lookups. The interface holds no state
 * and fixes no call order. Methods that declare IOException, JSONException, BusinessException or
 * UserCancelException make callers handle those checked failures, and the rest declare none.
 * DBImageDaoImpl overrides getImageInfosV6 and getMediaCountByAlbum with MediaStore queries.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao;

import android.content.ContentProviderOperation;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.CloudImageChoose;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageDetail;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageGroup;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.IntelligentAlbums;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.NewMediaObject;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimePhotoInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Interface members are implicitly public and abstract, so the public modifier on most
 * declarations changes nothing, and the two thumbnail methods at the end without it are public as
 * well.
 */
public interface ImageDao {

    public int[] getAlbumStatistics() throws UserCancelException, IOException, JSONException;
    
    public Album getAlbumByTimeline(String timeline);
    
    /**
     * This is the only album-list method here that takes an offset and a limit, so it is the one
     * to use when paging albums of one group.
     */
    public List<Album> getAlbumListByPaged(String group, int offset, int limit) throws JSONException, IOException, BusinessException;
    
	/**
	 * getAlbumList and getAlbumListV5 return a list of album lists rather than a flat list.
	 * getSimpleAlbumList has the same shape but declares no checked exception.
	 */
	public List<List<Album>> getAlbumList() throws UserCancelException, IOException;
	
	public List<Album> getBaseAlbumList();
    
	public List<List<Album>> getAlbumListV5() throws UserCancelException, IOException, JSONException;

	public List<List<Album>> getSimpleAlbumList();

	public List<Album> getAlbumVideo() throws UserCancelException, IOException, JSONException;
    
	/**
	 * The ids arrive as a single String, not a collection, so callers must join them in whatever
	 * format the implementation parses.
	 */
	public List<ImageInfo> getImageListByIds(String ids);
	
	/**
	 * getImageListByAlbumKey has four overloads. Only this one-argument form and the (group,
	 * offset, limit) form declare checked exceptions; the two forms that take a reverse flag
	 * declare none.
	 */
	public List<ImageInfo> getImageListByAlbumKey(String group) throws JSONException, IOException, UserCancelException, BusinessException;
	
	public List<ImageInfo> getImageListByAlbumKey(String group, int isPicShow, int limit, boolean reverse);
	
	public List<ImageInfo> getNewImageByTimeLine(String timeline);
	
	public List<ImageInfo> getImageListByTimeline(String timeline, int offset, int limit);
	
	public List<ImageInfo> getImageListByTimelineSorted(String timeline, int offset, int limit);
	
	
	public List<ImageInfo> getImageListByAlbumKeySorted(String group, int offset, int limit) throws JSONException, IOException, UserCancelException, BusinessException;
	
	/**
	 * The caller passes in a map of PrivateDBImageVO records keyed by String for the
	 * implementation to use while building the result.
	 */
	public List<ImageInfo> getImageListByAlbumKey(String group, int offset, int limit, boolean reverse, Map<String, PrivateDBImageVO> privateDBMap);
	
	/**
	 * Combines an album key, a timeline and paging. The useTimelineSort and syncLastTime arguments
	 * are left for the implementation to interpret.
	 */
	public List<ImageInfo> getImageListByAlbumAndTimeline(String group, String timeline, int offset, int Limit, boolean useTimelineSort, String syncLastTime, Map<String, PrivateDBImageVO> privateDBMap);
	
	public List<ImageInfo> getInvalidModifiedDateImageList();
	
	/**
	 * getCloudPhotosV6 is overloaded: this form pages by offset and limit, and the other selects
	 * by a list of ids. Both return ShortImageInfo rather than ImageInfo.
	 */
	public List<ShortImageInfo> getCloudPhotosV6(String albumKey, int offset, int limit) throws JSONException, IOException, BusinessException;
	
	public int getCloudPhotoCount() throws IOException, JSONException;
	
	public HashMap<String, Object> getCloudPhotoCover() throws IOException, JSONException;
	
	/**
	 * getSubInformation is a long here and in getCloudPhotosAlbumPaged and
	 * getCloudPhotosImageInfos, but a String in getCloudPhotoPedding, so a value cannot pass
	 * between them without conversion.
	 */
	public List<Album> getCloudPhotoInfos(long getSubInformation, long orderByType) throws IOException, JSONException, BusinessException;
	
	public List<ImageGroup> getCloudPhotoPedding(String getSubInformation) throws JSONException, IOException, BusinessException;
	
	/**
	 * @param needSubAlbums 获取时间线对应的相册列表的时候，是否需要保存时间线中的子相册列表
	 */
	public HashMap<String, Object> getCloudPhotosAlbum(boolean needSubAlbums) throws IOException, JSONException, BusinessException;
	
	public List<Album> getCloudPhotosAlbumPaged(long getSubInformation, long orderByType) throws JSONException, IOException, BusinessException;
	
	public List<ImageInfo> getCloudPhotosImageInfos(long getSubInformation, long orderByType) throws JSONException, IOException, BusinessException;
	
	/**
	 * DBImageDaoImpl implements this as a MediaStore query. The key there is a bucket id, an empty
	 * key falls back to a fixed list of camera and picture folder names, and a limit of 0 or less
	 * means no paging.
	 */
	public List<ImageInfo> getImageInfosV6(String key, int offset, int limit) throws JSONException, IOException, BusinessException;
	
	/**
	 * In DBImageDaoImpl this counts every row that matches the same selection getImageInfosV6
	 * builds, with no paging applied.
	 */
	public int getMediaCountByAlbum(String albumKey);
	
	public TimePhotoInfo getTimeImageList() throws JSONException, IOException, BusinessException;
	
	public List<ImageInfo> getAllImageList();
	
	/**
	 * Paged form of getAllImageList; the no-argument form above returns the whole list.
	 */
	public List<ImageInfo> getAllImageList(int offset, int limit);
	
	public List<Album> getTimelineAlbumListByAlbumKey(String albumKey);
	
	/**
	 * Of the deletion overloads, the two that take a CloudImageChoose return an int and declare
	 * BusinessException. The forms that take ImageInfo values return a boolean and declare
	 * UserCancelException instead.
	 */
	public int deleteImages(CloudImageChoose cloudImageChoose) throws JSONException, IOException, BusinessException;
	
	public long getImageSizeCount();
	
	public List<ShortImageInfo> getCloudPhotosV6(String albumKey, List<String> ids) throws JSONException, IOException, BusinessException;
	
	/**
	 * 获取扫描后的时间线列表
	 */
	public List<Album> getTimelineAlbumList();
	
	public List<Album> getNewTimelineAlbumList();
	
	public NewMediaObject getNewMediaObject();
	
	public String createAlbum(Album album) throws IOException, JSONException, UserCancelException;
	
	public boolean updateAlbum(Album album) throws IOException, JSONException, UserCancelException;
	
	/**
	 * deleteAlbum accepts either a String of album keys or a list of Album objects, and both forms
	 * return a boolean.
	 */
	public boolean deleteAlbum(String albumKeys) throws UserCancelException, IOException, JSONException;
	
	public boolean deleteAlbum(List<Album> albums) throws UserCancelException, IOException, JSONException;
	
	public int batchDeleteImage(List<ImageChooser> imageChoosers) throws JSONException, IOException, BusinessException;
	
	/**
	 * Takes Android ContentProviderOperation objects, so updates are expressed as content provider
	 * operations for the implementation to apply. VideoDao declares the same signature.
	 */
	public void batchUpdateImage(ArrayList<ContentProviderOperation> operations);
	
	public boolean deleteImage(ImageInfo image) throws UserCancelException, IOException, JSONException;
	
	public boolean deleteImages(List<ImageInfo> deletedImages) throws JSONException, UserCancelException, IOException;
	
	public int deleteImagesV6(String albumId, CloudImageChoose cloudImageChoose)  throws JSONException, IOException, BusinessException;
	
	public List<Album> getFailedAlbumList();
	
	/**
	 * sortFlag, offset and limit are handed to the implementation together with the album key.
	 */
	public List<ImageInfo> getFailedImageListByAlbumKey(String albumKey, boolean sortFlag, int offset, int limit) throws JSONException, IOException, UserCancelException, BusinessException;
	
	public List<Album> getHotAlbumList();
	
	public ImageDetail getPhotoDetail(String imgId) throws UserCancelException, IOException;
	
	public Album getAlbumByAlbumKeyAndTimeLine(String group, String timeline);
	
	public Album getAlbumByAlbumKey(String group);
	
	/**
	 * 获取智能相册的列表和图片信息列表
	 * @throws JSONException
	 * @throws IOException
	 * @throws BusinessException
	 */
	public IntelligentAlbums getIntelligentAlbums() throws JSONException, IOException, BusinessException;
	
	public List<ImageInfo> getImageListByAlbumKey(String group, int offset, int limit) throws JSONException, IOException, UserCancelException, BusinessException;

	/**
	 * 获取图片的小图 Map  KEY: image_id   VALUE: 小图路径
	 * @return
	 */
	Map<Long, String> getImageThumbnailMap();

	/**
	 * Takes the same boxed Long key type that getImageThumbnailMap uses.
	 */
	String getImageThumbnailPath(Long imageId);
	
}
