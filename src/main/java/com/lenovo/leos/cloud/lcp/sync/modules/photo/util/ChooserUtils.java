/*
 * Keeps a process-wide registry of ImageChooser objects keyed by album, plus a separate pass set
 * and a list of keys waiting for removal. getChooser(Album) creates a chooser on first request.
 * Removal takes two steps: signRemove queues keys and notifyRemove drops them from the map.
 * getPassChoosers hands out its set once and then empties it. Getters return new lists of the
 * current values, in HashMap order.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ChooserUtils {
    /**
     * setChoosers keys entries by getAlbumKey, while initChooser and getChooser(Album) use
     * albumId.
     */
    private static Map<String, ImageChooser> choosers = new HashMap<String, ImageChooser>();
    private static List<String> removeList = new ArrayList<String>();
    private static Map<String, ImageChooser> passChoosers = new HashMap<String, ImageChooser>();

    private ChooserUtils(){

    }

    public static List<ImageChooser> getChoosers() {
        ArrayList<ImageChooser> al = new ArrayList<ImageChooser>();
        al.addAll(choosers.values());
        return al;
    }

    /**
     * When two choosers share a key, the later one replaces the earlier.
     */
    public static void setChoosers(List<ImageChooser> newChoosers) {
        choosers.clear();
        if (newChoosers != null) {
            for (ImageChooser i : newChoosers) {
                choosers.put(i.getAlbumKey(), i);
            }
        }
    }
    public static void setPassChooser(List<ImageChooser> newChoosers) {
        passChoosers.clear();
        if (newChoosers != null) {
            for (ImageChooser i : newChoosers) {
                passChoosers.put(i.getAlbumKey(), i);
            }
        }
    }

    /**
     * Only the first call returns the set; later calls return empty until setPassChooser runs
     * again.
     */
    public static List<ImageChooser> getPassChoosers() {
        ArrayList<ImageChooser> al = new ArrayList<ImageChooser>();
        al.addAll(passChoosers.values());
        passChoosers.clear();
        return al;
    }
    /**
     * Replaces only the main map; passChoosers and the pending removal keys are left as they are.
     */
    public static void clear() {
        choosers = new HashMap<String, ImageChooser>();
    }

    public static ImageChooser getChooser(Album album) {
        if (album == null) {
            return null;
        }
        initChooser(album);
        // Never null for a non-null album, because initChooser has just inserted one if needed.
        return choosers.get(album.albumId);
    }

    public static ImageChooser getChooser(String album) {
        return choosers.get(album);
    }

    /**
     * Linear scan returning the first chooser whose key equals info.bucketId; info must be
     * non-null.
     */
    public static ImageChooser getChooser(ImageInfo info) {
        for (ImageChooser chooser : choosers.values()) {
            if (chooser.getAlbumKey().equals(info.bucketId)) {
                return chooser;
            }
        }
        return null;
    }
    public static void clearChooserData() {
        for (ImageChooser chooser : choosers.values()) {
            chooser.clearChoseImages();
        }
    }

    private static void initChooser(Album album) {
        if (!choosers.containsKey(album.albumId)) {
            choosers.put(album.albumId, new ImageChooser(album));
        }
    }
    /**
     * Queued keys stay in the map, and are still counted, until notifyRemove runs.
     */
    public static synchronized void signRemove(String key) {
        removeList.add(key);
    }

    public static synchronized void notifyRemove() {
        for (String string : removeList) {
            choosers.remove(string);
        }
        removeList.clear();
    }

    /**
     * Adds up every chooser's choice count; 0 when there are none.
     */
    public static int getTotalChoiceCount() {
        int size = 0;
        if (choosers != null) {
            for (ImageChooser chooser : choosers.values()) {
                size += chooser.getChoiceCount();
            }
        }
        return size;
    }
}
