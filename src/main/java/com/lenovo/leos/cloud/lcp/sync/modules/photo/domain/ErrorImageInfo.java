/*
 * A kind of ImageInfo whose isBackuped always throws UnsupportedOperationException and whose
 * getInfo returns the instance itself.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

public class ErrorImageInfo extends ImageInfo {

    private static final long serialVersionUID = -5716355717426576699L;

    @Override
    public boolean isBackuped() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ImageInfo getInfo() {
        return this;
    }
}
