package com.lenovo.leos.cloud.lcp.sync.modules.photo.manager;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageDetail;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public interface MediaManager {
    /**
     * Implicitly public static final. This is the log tag for implementations of this interface.
     */
    String TAG = "MediaManager";

    /**
     * 获取全部相册
     * @return
     * @throws UserCancelException
     * @throws IOException
     */
    public List<Album> getAlbumList() throws UserCancelException, IOException;

    /**
     * 获取全部相册，包括微视频和隐私相册
     * @return
     * @throws UserCancelException
     * @throws IOException
     */
    public List<Album> getAllAlbumList() throws UserCancelException, IOException;

    /**
     * 从时间轴获取图片
     */
    public List<ImageInfo> getMediaListByTimeline(String timeline,int start,int count, boolean isMicroVideoIncluded);

    /**
     * 获取指定相册
     * @param key 相册key
     * @return
     */
    public Album getAlbumByAlbumKey(String key);

    /**
     * 获取相册
     * @param key 相册key
     * @param timeline 时间轴
     * @return
     */
    public Album getAlbumByAlbumKeyAndTimeline(String key, String timeline);

    /**
     * 根据时间轴获取相册
     * @param timeline 时间轴
     * @return
     */
    public Album getAlbumByTimeline(String timeline);

    /**
     *
     * @return 媒体总数
     */
    public int getMediaCountByAlbum();

    /**
     * 获取图片、视频总数
     * @return
     */
    public int[] getMediaCount() throws UserCancelException, IOException,
            JSONException;

    /**
     * 获取全部本地媒体
     * @return
     */
    public List<ImageInfo> getAllMediaList();

    /**
     * 获取全部本地媒体
     * @param start
     * @param count 数量，为-1时获取全部
     * @return
     */
    public List<ImageInfo> getAllMediaList(int start, int count);

    /**
     * 从时间轴获取图片
     * @param timeline 所在时间轴
     * @param start 起始位置
     * @param count 数量
     * @return
     */
    public List<ImageInfo> getNewMediaByTimeLine(String timeline, int start, int count);

    /**
     * 根据时间轴获取媒体
     * @param timeline 所在时间轴
     * @param start 起始位置
     * @param count 数量
     * @param isMicroVideoIncluded true—可以出现微视频在结果中，false—不出现微视频
     * @return
     */
    public List<ImageInfo> getImageListByAlbumAndTimeline(String albumKey, String timeline, int start,
                                                          int count, boolean isMicroVideoIncluded, boolean isAlbum);

    /**
     * 根据timeline和相册key获取相册和媒体列表，并标记选中项
     * @param key
     * @param timeline 所在时间轴
     * @param start 起始位置
     * @param count 数量
     * @param isMicroVideoIncluded true—可以出现微视频在结果中，false—不出现微视频
     * @return
     */
    List<ImageInfo> getImageListByAlbumAndTimeline(String key, String timeline, int start,
                                                          int count, boolean isMicroVideoIncluded, boolean isAlbum, String cryptKey,
                                                          Map<String, PrivateDBImageVO> hm);

    /**
     * 获取指定相册的图片
     * @param key 相册key
     * @param start 起始位置
     * @param count 数量
     * @return
     * @throws IOException
     * @throws JSONException
     * @throws UserCancelException
     */
    public List<ImageInfo> getImageListByAlbumKey(String key, int start, int count, boolean isMicroVideoIncluded,
                                                  boolean isAlbum) throws IOException, JSONException,
            UserCancelException;

    /**
     * 获取指定相册的媒体数据
     * @param album 相册
     * @param start 起始位置
     * @param count 数量
     * @return
     * @throws UserCancelException
     * @throws JSONException
     * @throws IOException
     * @throws BusinessException
     */
    public List<ImageInfo> getMediaListByAlbum(Album album, int start, int count) throws UserCancelException,
            JSONException, IOException, BusinessException;


    /**
     * 获取加密相册的媒体数据
     * @param album 相册
     * @param start 起始位置
     * @param count 数量
     * @param cryptKey 加密相册的key
     * @param hm  Map of AlbumList to MediaList by album key
     * @return
     *
     */
    List<ImageInfo> getMediaListByAlbum(Album album, int start, int count,
                                        String cryptKey, Map<String, PrivateDBImageVO> hm)
            throws UserCancelException, JSONException, IOException, BusinessException;

    /**
     * 获取指定相册的媒体数据
     * @param key 相册key
     * @param start 起始位置
     * @param count 数量
     * @param isMicroVideoIncluded true—可以出现微视频在结果中，false—不出现微视频
     * @return
     * @throws UserCancelException
     * @throws JSONException
     * @throws IOException
     * @throws BusinessException
     */
    public List<ImageInfo> getMediaListByAlbumKey(String key, int start, int count,
                                                  boolean isMicroVideoIncluded) throws UserCancelException,
            JSONException, IOException, BusinessException;

    /**
     * 获取指定相册的媒体数据
     * @param key 相册key
     * @param start 起始位置
     * @param count 数量
     * @param isMicroVideoIncluded true—可以出现微视频在结果中，false—不出现微视频
     * @param hm Map of AlbumList to MediaList by album key
     * @return
     *
     *@throws UserCancelException
     * @throws JSONException
     * @throws IOException
     * @throws BusinessException
     */
    List<ImageInfo> getMediaListByAlbumKey(String key, int start, int count,
                                                  boolean isMicroVideoIncluded, Map<String, PrivateDBImageVO> hm) throws UserCancelException,
            JSONException, IOException, BusinessException;

    /**
     * 获取最新的媒体时间轴
     * @return
     */
    public List<Album> getNewTimelineAlbumList();

    /**
     * 获取媒体时间轴
     * @return
     */
    public List<Album> getTimelineAlbumList();

    /**
     * 获取无法加载summay的时间轴列表
     * @return
     */
    public List<Album> getFailedAlbumList();

    /**
     * 分页获取时间轴图片
     * @param albumKey
     * @param isSquare
     * @param start
     * @param count
     * @return
     * @throws UserCancelException
     * @throws JSONException
     * @throws IOException
     * @throws BusinessException
     */
    List<ImageInfo> getFailedMediaListByAlbumKey(String albumKey, boolean isSquare, int start, int count)
            throws UserCancelException, JSONException, IOException, BusinessException;

    /**
     * 获取图或特效图
     * @param url 原图URL
     * @param path 原图路径
     * @return
     */
    public Map<String, Object> getImage(String url, String path, ImageInfo imageInfo);

    /**
     * 获取图片详细信息
     * @param path
     * @return
     * @throws UserCancelException
     * @throws IOException
     */
    public ImageDetail getImageDetail(String path) throws UserCancelException, IOException;

    /**
     * 获取最近修改的图片
     * @param timeInterval 时间间隔
     * @return
     */
    public List<ImageInfo> getMediaListByModifiedDate(int timeInterval);

    /**
     * 获取热门相册，排除时间轴，热点，隐私空间
     * @return
     * @throws UserCancelException
     * @throws IOException
     */
    public List<Album> getHotAlbumList() throws UserCancelException, IOException;

    /**
     *
     * @return List<Album>  按照月份查询数量
     */
    public List<Album> getCloudPhotosAlbum(long startTime,long endTime)throws JSONException, IOException, BusinessException;

    /**
     *
     * @return List<ImageInfo>  按照月份查询封面
     */
    public List<ImageInfo> getCloudPhotosImageInfos(long startTime,long endTime)throws JSONException, IOException, BusinessException;

    //以属性键的模式获取图片
    public List<ShortImageInfo> getCLoudImageInfosV6(String tag, List<String> ids) throws JSONException, IOException, BusinessException;

    /**
     * 获取云上的照片列表
     * @param tag
     * @param start
     * @param limit
     * @return
     * @throws JSONException
     * @throws IOException
     * @throws BusinessException
     */
    public List<ShortImageInfo> getCLoudImageInfosV6(String tag, int start, int limit) throws JSONException, IOException, BusinessException;

    /**
     * 获取所有的云上的照片列表
     * @param timeline
     * @param start
     * @param limit
     * @return
     * @throws JSONException
     * @throws IOException
     * @throws BusinessException
     */
    public List<ImageInfo> getImageInfosV6(String timeline, int start, int limit) throws JSONException, IOException, BusinessException;

}
