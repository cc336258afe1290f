/*
 * Declares the video-side data source: global and per-timeline video lists, the global video
 * album, video lists filtered by album key and sortFlag, video thumbnail paths, and modified-date
 * and new-video queries. Several signatures match ImageDao exactly: getAlbumByTimeline,
 * getTimelineAlbumList, getNewMediaObject, getNewTimelineAlbumList, getAlbumStatistics and
 * batchUpdateImage. A single class could therefore satisfy both interfaces with those methods.
 * There is no state, and no call order is imposed.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao;

import android.content.ContentProviderOperation;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.NewMediaObject;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public interface VideoDao {
	/** 获取当前全局视频列表 */
	public List<VideoImageInfo> getVideoList(boolean group) throws JSONException,IOException, UserCancelException;

	/** 获取当前全局视频列表 */
	public List<VideoImageInfo> getVideoListByTimeline(String timeline, boolean group);

	/** 获取全局视频相册信息 */
	public Album getVideoAlbum();

	/** 获取全局视频相册信息 */
	public Album getVideoAlbum(boolean group);

	public Album getAlbumByTimeline(String timeline);

    public List<VideoImageInfo> getAllVideoList();

    public List<VideoImageInfo> getFailedVideoListByAlbumKey(String albumKey,boolean sortFlag) throws JSONException, IOException, UserCancelException;

    /**
     * Takes a primitive long, unlike ImageDao.getImageThumbnailPath, which takes a boxed Long.
     */
    public String getVideoThumbnailPath(long videoId);
	/**
	 * 获取扫描后的时间线列表
	 */
	public List<Album> getTimelineAlbumList();
	public NewMediaObject getNewMediaObject();
	public List<Album> getNewTimelineAlbumList();

    public int[] getAlbumStatistics() throws UserCancelException, IOException, JSONException;

    public void batchUpdateImage(ArrayList<ContentProviderOperation> operations);

	public List<VideoImageInfo> getInvalidModifiedDateVideoList();

	public List<VideoImageInfo> getNewVideoByTimeLine(String timeline);
}
