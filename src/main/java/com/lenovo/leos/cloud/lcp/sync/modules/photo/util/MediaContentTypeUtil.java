/*
 * Builds a MIME-style content type from the file extension of an ImageInfo's path, with the video
 * prefix for VideoImageInfo and the image prefix otherwise.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;

public class MediaContentTypeUtil {
    public static final String CONTENT_TYPE_PERFIX_IMAGE = "image/";
    public static final String CONTENT_TYPE_PERFIX_VIDEO = "video/";

    public static String getContentType(ImageInfo info) {
        if (info == null || TextUtils.isEmpty(info.dataPath)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Takes everything after the last dot and keeps its case; a path with no dot yields the
        // whole path. Example: a video /x/clip.mp4 gives video/mpeg4, and an image a.JPG gives
        // image/JPG.
        String sub = info.dataPath.substring(info.dataPath.lastIndexOf(".") + 1);
        if (info instanceof VideoImageInfo) {
            sb.append(CONTENT_TYPE_PERFIX_VIDEO);
            sb.append(buildSuffix(sub));
        } else {
            sb.append(CONTENT_TYPE_PERFIX_IMAGE);
            sb.append(sub);
        }
        return sb.toString();
    }

    private static String buildSuffix(String type) {
        if ("mp4".equals(type)) {
            return "mpeg4";
        }
        if ("3gp".equals(type)) {
            return "3gpp";
        }
        return type;
    }
}
