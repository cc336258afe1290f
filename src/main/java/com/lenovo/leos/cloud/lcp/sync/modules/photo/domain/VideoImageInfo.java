/*
 * An ImageInfo whose only change is that getMediaType returns MEDIA_TYPE_VIDEO; ImageInfo.fromJson
 * builds one when the JSON mediaType is 1.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

import java.io.Serializable;

public class VideoImageInfo extends ImageInfo implements Serializable {
    private static final long serialVersionUID = 1870965480612645203L;

    @Override
    public int getMediaType() {
        return MEDIA_TYPE_VIDEO;
    }

}
