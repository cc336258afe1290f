package com.lenovo.leos.cloud.sync.photo.manager;

import android.graphics.Bitmap;

import com.lenovo.leos.cloud.sync.photo.domain.Album;
import com.lenovo.leos.cloud.sync.photo.domain.ImageInfo;

import java.util.List;

/**
 * 
 * 处理 App 和 图片数据源打交道，包括GridView/ListView请求图片数据源，展示图片<br>
 * 删除图片集合后要及时的刷新列表页面。所以，增加了刷新消息列表的方法
 * 
 *
 */
public interface ImageManager {

    /**
     * Log tag shared by both implementations, which log under this inherited name.
     */
    public static final String TAG = "ImageManager";

    /**
     * 提供ListView 和 GridView使用的 正方形缩略图
     * @param uri
     * @return
     */
    public Bitmap getSquareScaledImage(String uri);

    /**
     * 获得图片相册列表
     * @return
     * @throws Exception
     */
    public List<Album> getAlbumList() throws Exception;

    /**
     * 获得一个相册的图片列表(缓慢响应)，带分页的版本可分段获取
     * @param albumKey
     * @return
     * @throws Exception
     */
    public List<ImageInfo> getImageListByAlbumKey(String albumKey) throws Exception;
    /**
     * Paged variant; both implementations pass offset and limit straight to their dao unchanged.
     */
    public List<ImageInfo> getImageListByAlbumKey(String albumKey, int offset, int limit) throws Exception;

    /**
     * 获得所有图片列表（缓慢响应）
     * @return
     * @throws Exception
     */
    public List<ImageInfo> getAllImageList() throws Exception;
    /**
     * Paged variant of getAllImageList; offset and limit are handed through as given.
     */
    public List<ImageInfo> getAllImageList(int offset, int limit) throws Exception;

    /**
     * 获得相册统计信息
     * @return
     * @throws Exception
     */
    public int[] getAlbumStatistics() throws Exception;

    /**
     * 根据图片ID获得图片列表
     * @param ids
     * @return
     */
    public List<ImageInfo> getImageListByIds(String ids) throws Exception;

    /**
     * 获取展示图片
     * @param uri
     * @return
     */
    public Bitmap getImage(String uri);

    /**
     * 更新相册
     * @param album
     * @return
     */
    public boolean updateAlbum(Album album) throws Exception;

    /**
     * 创建新相册
     * @param album
     * @return albumId
     */
    public String createAlbum(Album album) throws Exception;

    /**
     * 删除相册
     * @param albumKey
     * @return
     */
    public boolean deleteAlbum(String albumKey) throws Exception;

    /**
     * 删除图片
     * @param id
     * @return
     * @throws Exception
     */
    public boolean deleteImage(Long id) throws Exception;

    /**
     * Batch delete over one chooser per album; returns the count the dao reports, and the cloud
     * side refreshes statistics only when that count is above zero.
     */
    public int deleteImage(List<PhotoChooser> chooser) throws Exception;

}
