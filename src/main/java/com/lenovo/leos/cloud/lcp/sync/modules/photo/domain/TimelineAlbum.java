/*
 * Extends Album with a base album id string and a timeline Date, both public.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

import java.util.Date;

/**
 * Title: <br/>基于时间线的相册展示的实体类
 */
public class TimelineAlbum extends Album {

    private static final long serialVersionUID = 807527934056818183L;
    public String baseAlbumId;
    public Date timeline;
}
