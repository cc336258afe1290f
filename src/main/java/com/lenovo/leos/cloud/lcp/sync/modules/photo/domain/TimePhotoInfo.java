/*
 * Pairs a list of TimeAlbum entries with a count. The count is set on its own and is not derived
 * from the list, which stays null until set.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

import java.util.List;

public class TimePhotoInfo {

    int count;
    List<TimeAlbum> timeAlbums;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<TimeAlbum> getTimeAlbums() {
        return timeAlbums;
    }

    public void setTimeAlbums(List<TimeAlbum> timeAlbums) {
        this.timeAlbums = timeAlbums;
    }
}
