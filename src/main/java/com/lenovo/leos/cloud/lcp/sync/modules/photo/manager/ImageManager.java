package com.lenovo.leos.cloud.lcp.sync.modules.photo.manager;

import android.graphics.Bitmap;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.CloudImageChoose;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageGroup;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.IntelligentAlbums;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimePhotoInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Photo operations against the cloud store. CloudImageManagerImpl is the implementation shown
 * here, and it keeps one shared instance. The Bitmap getters return null instead of throwing when
 * no image is available, so callers must check for null. Paging comes in two styles that must not
 * be mixed. Most list methods take start and count (or limit), where start is an offset from 0.
 * getAlbumListByPaged takes pageNo and pageSize instead. Implementations may declare fewer checked
 * exceptions than listed here: CloudImageManagerImpl does not declare UserCancelException on the
 * image list queries.
 */
public interface ImageManager {

    /**
     * Interface constants are implicitly public static final. Implementing classes log under this
     * tag through the inherited name, as CloudImageManagerImpl does.
     */
    public final static String TAG = "ImageManager";

    /**
     * 根据缩略图的URL和选择项类型，获取缩略图
     * @param url 缩略图URL
     * @param cacheKey cacheKey
     * @return 缩略图
     */
    public Bitmap getSquareScaledImage(String url, String cacheKey);

    /**
     * 获取原图
     * @param url 原图URL
     * @return
     */
    public Bitmap getImage(String url, String key);

    /**
     * 获取全部相册
     *
     * @return 相册列表
     * @throws UserCancelException
     * @throws IOException
     */
    public List<Album> getAlbumList() throws UserCancelException, IOException;

    /**
     * 某个相册下的全部图片
     *
     * @param albumkey 相册key<br/>
     *                 <b>注：</b>相册下的图片按TIME DESC排序
     * @return 图片列表
     * @throws UserCancelException
     * @throws IOException
     * @throws JSONException
     * @throws BusinessException
     */
    public List<ImageInfo> getImageListByAlbumKey(String albumkey) throws JSONException, IOException,
            UserCancelException, BusinessException;

    /**
     * 分页获取某个相册下的图片
     *
     * @param albumkey 相册key<br/>
     *                 <b>注：</b>相册下的图片按TIME DESC排序
     * @param start    从0开始
     * @param count    返回图片数量
     * @return
     */
    public List<ImageInfo> getImageListByAlbumKey(String albumkey, int start, int count)
            throws JSONException, IOException, UserCancelException, BusinessException;

    /**
     * 分页获取某个相册下的图片（排序）<br/>
     *
     * @param albumkey
     * @param start
     * @param count
     * @return
     * @throws JSONException
     * @throws IOException
     * @throws UserCancelException
     * @throws BusinessException
     */
    public List<ImageInfo> getImageListByAlbumKeySorted(String albumkey, int start, int count)
            throws JSONException, IOException, UserCancelException, BusinessException;

    /**
     * 获取相册统计信息
     *
     * @return 统计数据
     * @throws UserCancelException
     * @throws IOException
     * @throws JSONException
     */
    public int[] getAlbumStatistics() throws UserCancelException, IOException, JSONException;

    /**
     * 新建相册
     *
     * @param album 待创建的相册
     * @return 新建相册后的相册key
     * @throws IOException
     * @throws JSONException
     * @throws UserCancelException
     */
    public String createAlbum(Album album) throws IOException, JSONException, UserCancelException;

    /**
     * 删除相册
     *
     * @param albumKey 相册key
     * @return 删除结果
     * @throws UserCancelException
     * @throws IOException
     * @throws JSONException
     */
    public boolean deleteAlbum(String albumKey) throws UserCancelException, IOException, JSONException;

    /**
     * 删除相册
     *
     * @param albums 相册列表
     * @return 删除结果
     * @throws UserCancelException
     * @throws IOException
     * @throws JSONException
     */
    public boolean deleteAlbum(List<Album> albums) throws UserCancelException, IOException, JSONException;

    /**
     *
     * @return 所有图片数量
     */
    public int getCloudPhotoCount()throws IOException, JSONException;

    /**
     *
     * @return 所有图片封面
     */
    public HashMap<String, Object> getCloudPhotoCover()throws IOException, JSONException;

    /**
     * 是否删除时间轴数据，相册列表
     *
     * @param flag
     * @return
     * @throws IOException
     * @throws JSONException
     * @throws BusinessException
     */
    public HashMap<String, Object> getCloudPhotosAlbum(boolean flag) throws IOException, JSONException,
            BusinessException;

    /**
     * 将无法获取summary信息的相册分开请求
     *
     * @return
     */
    public List<Album> getBaseAlbumList();

    /**
     * 获取简单相册列表
     *
     * @return
     */
    public List<Album> getSimpleAlbumList();

    /**
     * 获取相册列表
     */
    public List<Album> getAlbumListV5() throws UserCancelException, IOException, JSONException;

    /**
     * 获取视频对应的相册列表
     */
    public List<Album> getAlbumVideo()throws UserCancelException, IOException, JSONException;

    /**
     * 从时间轴获取图片
     */
    public List<ImageInfo> getImageListByTimeline(String timeline,int start,int count);

    /**
     * 按时间排序从时间轴获取图片
     */
    public List<ImageInfo> getImageListByTimelineSorted(String timeline,int start,int count);

    /**
     * 获取时间轴列表
     */
    public List<Album> getTimelineAlbumList();

    /**
     * 获取无法加载summay的时间轴列表
     */
    public List<Album> getFailedAlbumList() throws JSONException;

    /**
     * 分页获取时间轴图片
     */
    public List<ImageInfo> getFailedImageListByAlbumKey(String timeline, boolean isSquare, int start,
                                                        int count)
            throws JSONException, IOException, UserCancelException, BusinessException;

    /**
     * 删除图片
     */
    public boolean deleteImage(ImageInfo image)
            throws UserCancelException, IOException, JSONException;

    /**
     * 批量删除图片
     */
    public int deleteImages(CloudImageChoose c)
            throws JSONException, IOException, BusinessException;

    /**
     * 获取全部图片
     */
    public List<ImageInfo> getAllImageList();

    /**
     * 获取全部图片
     */
    public List<ImageInfo> getAllImageList(int start,int limit);

    /**
     * 获取图片
     * @param ids
     * @return
     */
    public List<ImageInfo> getImageListByIds(String ids);

    /**
     * 修改相册
     */
    public boolean updateAlbum(Album toAlter)
            throws IOException, JSONException, UserCancelException;

    /**
     * 批量删除图片
     */
    public int deleteImage(List<ImageChooser> imageChoosers)
            throws JSONException, IOException, BusinessException;

    /**
     * Takes no arguments and returns all of the timeline data as one object. The cloud
     * implementation forwards straight to its DAO.
     */
    public TimePhotoInfo getTimeImageList() throws BusinessException, IOException, JSONException;


    /**
     * The tag selects which image groups come back. It reaches the DAO unchanged, so the DAO
     * defines which values it accepts.
     */
    public List<ImageGroup> getCloudPhotoPedding(String tag) throws JSONException, IOException, BusinessException;

    /**
     * Returns the whole intelligent album set in one call, with no paging.
     */
    public IntelligentAlbums getIntelligentAlbums() throws BusinessException, IOException, JSONException;

    /**
     * type, pageNo and pageSize are passed to the DAO as given. Nothing checks their range at this
     * layer, so callers must keep them valid.
     */
    public List<Album> getAlbumListByPaged(String type, int pageNo, int pageSize) throws JSONException, IOException, BusinessException;

    //以属性键的模式获取图片
    public List<ShortImageInfo> getCloudPhotosV6(String tag, int start, int limit) throws JSONException, IOException, BusinessException;

    //以属性键的模式删除图片
    public int deleteImagesV6(String tag, CloudImageChoose cloudImageChoose) throws JSONException, IOException, BusinessException;

    /**
     *
     * @return List<Album>  按照月份查询数量
     */
    public List<Album> getCloudPhotoInfos(long startTime,long endTime)throws IOException, JSONException, BusinessException;
}
