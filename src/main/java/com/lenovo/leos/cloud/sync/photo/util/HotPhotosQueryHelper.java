/*
 * Gathers local photos from the "hot" albums that are not yet backed up, as input for a backup
 * tip. It takes the album list from the shared local media query task and skips albums that have
 * auto-backup enabled. For each remaining album it reads that album's media in pages of 500 and
 * keeps the items that are neither backed up nor flagged for manual backup. It returns per-album
 * clones holding those items, together with one flat list of all of them. The synchronous and the
 * callback-based paths filter in the same way, but only the callback path fills in hasHistory.
 */
package com.lenovo.leos.cloud.sync.photo.util;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.dao.TaskPersistentManager;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskCenterInfoV6;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

    public class HotPhotosQueryHelper {
        private static final String TAG = HotPhotosQueryHelper.class.getSimpleName();

        /**
         * This field is taken from TaskFactory on the first call to either query method and reused
         * afterwards; the factory always returns its one shared local media query task.
         */
        private MediaQueryTask localMediaQueryTask;

        /**
         * The instance is created when the Holder class is first initialized, which the JVM does
         * once, on the first call here.
         */
        public static HotPhotosQueryHelper getInstance() {
            return Holder.helper;
        }

        /**
         * albums holds album clones with their kept images appended, and images is the same kept
         * items flattened across all albums; hasHistory stays false unless the callback path sets
         * it.
         */
        public static class Entry implements Serializable {
            private List<Album> albums;
            private List<ImageInfo> images;
            private boolean hasHistory;

            public Entry(List<Album> albums, List<ImageInfo> images) {
                this.albums = albums;
                this.images = images;
            }

            public boolean isHasHistory() {
                return hasHistory;
            }

            public List<Album> getAlbums() {
                return albums;
            }

            public List<ImageInfo> getImages() {
                return images;
            }

            /**
             * Every Entry built in this class gets two non-null lists, so this concatenation can
             * rely on both lists.
             */
            public String toString(){
                return " albums = " + this.albums.toString() + " images = " + this.images.toString();
            }

        }

        public interface HotPhotosQueryCallBack{
            void onCallBack(Entry entry);
        }

        /**
         * Runs entirely on the caller's thread, including every paged media read, and never sets
         * hasHistory.
         */
        public Entry syncGetHotPhotosTipEntry(Context context) {
            if (localMediaQueryTask == null) {
                localMediaQueryTask = TaskFactory.getLocalMediaQueryTask(context);
            }

            final Map<String, Object> result000 = localMediaQueryTask.syncGetHotAlbumsList();
            List<Album> albums = new ArrayList<>();
            List<ImageInfo> images = new ArrayList<>();

            // Only result code 0 counts as success; any other code gives an Entry with two empty
            // lists.
            if((int)result000.get("result") == 0){
                List<Album> infos = (List<Album>) result000.get("data");
                if(infos != null) {
                    for (int i = 0; i < infos.size(); i++) {
                        // Kept images are added to the clone, not to the album object from the
                        // query result.
                        Album album = Album.clone(infos.get(i));

                        // Auto-backup albums are dropped completely, so they appear neither in
                        // albums nor, through their images, in images.
                        if(PhotoAutoBackupUtils.isAlbumAutobackupEnabled(infos.get(i))){
                            // 设置为自动备份不需要提示
                            continue;
                        }
                        List<ImageInfo> medias = null;
                        // If reading one album fails, medias stays null and the album clone is
                        // still added, with nothing appended to it.
                        try {
                            // N*500循环获取本地数据
                            medias = obtainMediaList(infos.get(i));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        List<ImageInfo> mList = new ArrayList<>();
                        if(medias != null) {
                            for (int mIndx = 0; mIndx < medias.size(); mIndx++) {
                                // An item is kept only when isBackup is not 1 and needManualBackup
                                // is false; the same object goes into both the flat list and the
                                // album's list.
                                if (medias.get(mIndx).isBackup != 1 && !medias.get(mIndx).needManualBackup()) {
                                    images.add(medias.get(mIndx));
                                    mList.add(medias.get(mIndx));
                                }
                            }
                            album.getImagesList().addAll(mList);
                        }
                        albums.add(album);
                    }
                }
            }
            return new Entry(albums, images);
        }

        /**
         * Applies the same filtering as syncGetHotPhotosTipEntry inside the query task's callback,
         * and also records whether a photo backup task exists; if callBack is null, the work still
         * runs and its result is discarded.
         */
        public void getHotPhotosTipEntry(final Context context, final HotPhotosQueryCallBack callBack) {
            if (localMediaQueryTask == null) {
                localMediaQueryTask = TaskFactory.getLocalMediaQueryTask(context);
            }

            localMediaQueryTask.getHotAlbumsList(new MediaQueryTask.QueryCallBack() {
                @Override
                public void onCallBack(final Map<String, Object> result000) {
                    LogUtil.e(TAG, "getHotAlbumsList end:"+result000);
                    List<Album> albums = new ArrayList<>();
                    List<ImageInfo> images = new ArrayList<>();
                    // The lookup runs before the result code is checked, so hasHistory reflects
                    // stored backup tasks even when the album query failed.
                    TaskCenterInfoV6 backupTaskInfo = TaskPersistentManager.getInstance().queryInfoByParams(MessageCenter.HolderType.PHOTO, TaskHolder.TaskType.BACK);
                    LogUtil.d(TAG, "getHotPhotosTipEntry " + backupTaskInfo);
                    if ((int) result000.get("result") == 0) {
                        List<Album> infos = (List<Album>) result000.get("data");
                        if (infos != null) {
                            for (int i = 0; i < infos.size(); i++) {
                                Album album = Album.clone(infos.get(i));

                                if(PhotoAutoBackupUtils.isAlbumAutobackupEnabled(infos.get(i))){
                                    // 设置为自动备份不需要提示
                                    continue;
                                }
                                List<ImageInfo> medias = null;
                                try {
                                    // N*500循环获取本地数据
                                    medias = obtainMediaList(infos.get(i));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                List<ImageInfo> mList = new ArrayList<>();
                                if(medias != null) {
                                    for (int mIndx = 0; mIndx < medias.size(); mIndx++) {
                                        if (medias.get(mIndx).isBackup != 1 && !medias.get(mIndx).needManualBackup()) {
                                            images.add(medias.get(mIndx));
                                            mList.add(medias.get(mIndx));
                                        }
                                    }
                                    album.getImagesList().addAll(mList);
                                }
                                albums.add(album);
                            }
                        }
                    }

                    if(callBack != null) {
                        Entry entry = new Entry(albums, images);
                        // hasHistory is true whenever a persisted photo task of backup type is
                        // found, whatever that task's state.
                        entry.hasHistory= (backupTaskInfo != null);
                        callBack.onCallBack(entry);
                    }
                }
            });
        }

        /**
         * Pages through the album using its reported image count: with 1200 images, 1200/500+1
         * gives 3 reads at offsets 0, 500 and 1000; with 0 images there is still one read at
         * offset 0. An exception from any page propagates and discards the pages already read.
         */
        private List<ImageInfo> obtainMediaList(Album album) throws Exception {
            int mAdd = 500;
            List<ImageInfo> medias = new ArrayList<>();
            int mIndex = album.getImagesCount() / mAdd + 1;
            for (int mCount = 0; mCount < mIndex; mCount++) {
                int limitStart = mCount * mAdd;
                List<ImageInfo> temp = LocalMediaManagerImpl.getInstance().getMediaListByAlbum(album, limitStart, mAdd);
                medias.addAll(temp);
            }
            return medias;
        }

        /**
         * Private, so the only instance is the one Holder creates.
         */
        private HotPhotosQueryHelper() {

        }

        private static class Holder {
            private static HotPhotosQueryHelper helper = new HotPhotosQueryHelper();
        }

    }
