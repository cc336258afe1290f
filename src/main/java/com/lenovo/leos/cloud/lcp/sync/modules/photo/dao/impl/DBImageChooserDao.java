/*
 * Stores the user's per-album image selections in two local tables through CustomDBHelper: one
 * chooser row per album, plus item rows for its checked, unchecked and ignored images. It later
 * rebuilds ImageChooser objects against either the local or the cloud album set. persist replaces
 * everything stored and skips choosers with no choices. getPersistedImageChooser reads all chooser
 * rows and drops those whose album can no longer be found. delete, removeChoice and
 * clearUselessImage edit the stored rows for one album key. Most mutators are synchronized on the
 * instance, but getPersistedImageChooser and clearUselessImage are not, and the mediaManager field
 * is reassigned on each rebuild.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.CustomDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.DBImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.DBImageChooserItem;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimelineAlbum;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaManager;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudMediaManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBImageChooserDao {

    /**
     * Set by buildLocalChooser or buildCloudChooser just before use and read by getAlbumMap. It
     * stays null until one of those runs.
     */
    private MediaManager mediaManager;
    private CustomDBHelper<DBImageChooser> chooserDBHelper;
    private CustomDBHelper<DBImageChooserItem> chooserItemDBHelper;

    public DBImageChooserDao() {
        this.chooserDBHelper = new CustomDBHelper<DBImageChooser>(DBImageChooser.class);
        this.chooserItemDBHelper = new CustomDBHelper<DBImageChooserItem>(DBImageChooserItem.class);
    }

    /**
     * A null list leaves stored data untouched. An empty list clears everything, because deleteAll
     * runs before the loop.
     */
    public synchronized void persist(List<ImageChooser> imageChooserList) {
        if (null == imageChooserList) {
            return;
        }

        deleteAll();

        Album album;
        for (ImageChooser imageChooser : imageChooserList) {
            if (0 == imageChooser.getChoiceCount()) {
                // 没有任何选项就不需要保存
                continue;
            }

            List<DBImageChooserItem> items = new ArrayList<DBImageChooserItem>();

            DBImageChooser dbImageChooser = new DBImageChooser();
            dbImageChooser.albumId = imageChooser.getAlbumKey();
            // The album is dereferenced for its name without a null check, so every chooser that
            // has choices must carry an album.
            album = imageChooser.getAlbum();
            dbImageChooser.albumName=album.albumName;
            // A TimelineAlbum is stored as type 1 with its base album id, which buildLocalChooser
            // needs to look it up again by base key and timeline. Any other album is stored as
            // type 0.
            if (album instanceof TimelineAlbum) {
                dbImageChooser.albumType = 1;
                dbImageChooser.baseAlbumId = ((TimelineAlbum) album).baseAlbumId;
            } else {
                dbImageChooser.albumType = 0;
            }
            dbImageChooser.choiceMode = imageChooser.getChoiceMode();
            dbImageChooser.excludeManual = imageChooser.isExcludeManual() ? 1 : 0;

            // Items are later matched to their chooser by its row id (see delete), so the chooser
            // is saved before its items.
            dbImageChooser.save();

            // The check list is stored under the type that matches the mode. For example, a mode-2
            // chooser saves its check list as unchecked, while mode 0 or 1 saves it as checked.
            // The ignore list is always stored as ignore.
            String checkedType = "checked";
            if (dbImageChooser.choiceMode == 2) {
                checkedType = "unchecked";
            }
            items.addAll(DBImageChooserItem.convertFrom(dbImageChooser, imageChooser.getCheckList(), checkedType));
            items.addAll(DBImageChooserItem.convertFrom(dbImageChooser, imageChooser.getIgnoreList(), "ignore"));

            chooserItemDBHelper.save(items);
        }

    }

    /**
     * Returns an empty list, never null, when nothing is stored. The local flag selects which
     * album source the stored choosers are matched against.
     */
    public List<ImageChooser> getPersistedImageChooser(boolean local) throws IOException {
        List<ImageChooser> imageChooserList = new ArrayList<ImageChooser>();

        List<DBImageChooser> dbImageChooserList = chooserDBHelper.queryAll();
        if (null == dbImageChooserList) {
            return imageChooserList;
        }

        if (local) {
            buildLocalChooser(imageChooserList, dbImageChooserList);
        } else {
            buildCloudChooser(imageChooserList, dbImageChooserList);
        }

        return imageChooserList;
    }

    /**
     * Type 1 choosers are looked up by base album id, with their own album id as the timeline, and
     * type 0 choosers by album id alone. A null lookup skips the chooser, so the result can be
     * shorter than the stored list.
     */
    private synchronized void buildLocalChooser(List<ImageChooser> imageChooserList, List<DBImageChooser> dbImageChooserList) {
        mediaManager = LocalMediaManagerImpl.getInstance();
        for (DBImageChooser chooser : dbImageChooserList) {
            Album album;
            if (chooser.albumType == 1) {
                album = mediaManager.getAlbumByAlbumKeyAndTimeline(chooser.baseAlbumId, chooser.albumId);
            } else {
                album = mediaManager.getAlbumByAlbumKey(chooser.albumId);
            }
            if (null == album) {
                continue;
            }
            ImageChooser imageChooser = chooser.buildChooserItems(album);
            imageChooserList.add(imageChooser);
        }
    }

    /**
     * Loads the cloud album list once into a map and matches choosers by albumId only; unlike the
     * local path, albumType is not consulted. A UserCancelException is printed and not rethrown,
     * so the caller gets whatever was added before it, while IOException propagates.
     */
    private synchronized void buildCloudChooser(List<ImageChooser> imageChooserList, List<DBImageChooser> dbImageChooserList) throws IOException {
        mediaManager = CloudMediaManagerImpl.getInstance();

        try {
            Map<String, Album> albumMap = getAlbumMap();

            Album album;
            for (DBImageChooser chooser : dbImageChooserList) {
                album = albumMap.get(chooser.albumId);
                if (null == album) {
                    continue;
                }
                ImageChooser imageChooser = chooser.buildChooserItems(album);
                imageChooserList.add(imageChooser);
            }
        } catch (UserCancelException e) {
            e.printStackTrace();
        }
    }

    /**
     * Later albums with the same albumId overwrite earlier ones, and a null album list yields an
     * empty map.
     */
    private Map<String, Album> getAlbumMap() throws UserCancelException, IOException {
        Map<String, Album> albumMap = new HashMap<String, Album>();
        List<Album> cloudAlbumList = mediaManager.getAlbumList();
        if (null != cloudAlbumList) {
            for (Album a : cloudAlbumList) {
                albumMap.put(a.albumId, a);
            }
        }
        return albumMap;
    }

    /**
     * Item rows are removed by the chooser's row id before the chooser rows. If no chooser row
     * exists, the item delete is skipped.
     */
    public synchronized void delete(String albumKey) {
        DBImageChooser imageChooser = chooserDBHelper.querySingleBy("album_id = ?", new Object[]{albumKey}, true);
        if (null != imageChooser) {
            chooserItemDBHelper.deleteBy("imageChooser = ?", new Object[]{imageChooser.getId()});
        }
        chooserDBHelper.deleteBy("album_id = ?", new Object[]{albumKey});
    }

    public synchronized void deleteAll() {
        // Items go before choosers, the same order delete uses for a single album.
        chooserItemDBHelper.deleteAll();
        chooserDBHelper.deleteAll();
    }

    /**
     * Mode 1 and mode 2 record the change by adding a new item row rather than deleting one. An
     * unknown album key or any other mode leaves the tables unchanged.
     */
    public synchronized void removeChoice(String albumKey, ImageInfo image, boolean persisted) {
        DBImageChooser imageChooser = chooserDBHelper.querySingleBy("album_id = ?", new Object[]{albumKey}, true);
        if (null == imageChooser) {
            return;
        }

        switch (imageChooser.choiceMode) {
            case 0:
                // This matches by chooser and image_id, so only this album's items for the image
                // are removed.
                chooserItemDBHelper.deleteBy("imageChooser = ? and image_id = ?", new Object[]{imageChooser.getId(), image._id});
                break;
            case 1:
            case 2:
                // For example, a mode-1 chooser and image id 42 save one item built from the
                // chooser, 42 and checked.
                DBImageChooserItem unchecked = new DBImageChooserItem(imageChooser, image._id, imageChooser.choiceMode == 2 ? "unchecked" : "checked");
                unchecked.save();
                break;
            default:
                break;
        }
    }

    /**
     * Mode 1 turns every item of the chooser into ignore, and mode 2 deletes only its checked
     * items. Mode 0 and any other mode change nothing.
     */
    public void clearUselessImage(String albumKey) {
        DBImageChooser imageChooser = chooserDBHelper.querySingleBy("album_id = ?", new Object[]{albumKey}, true);
        if (null == imageChooser) {
            return;
        }
        switch (imageChooser.choiceMode) {
            case 1:
                chooserItemDBHelper.update("choice_type = ?", new Object[]{"ignore"}, "imageChooser = ?", new Object[]{imageChooser.getId()});
                break;
            case 2:
                chooserItemDBHelper.deleteBy("imageChooser = ? and choice_type = ?", new Object[]{imageChooser.getId(), "checked"});
                break;
            default:
                break;
        }
    }

}
