/*
 * An ImageInfo placeholder: isBackuped throws UnsupportedOperationException and getInfo returns
 * null, so callers must check for this type first.
 */
package com.lenovo.leos.cloud.sync.photo.domain;

public class ErrorImageInfo extends ImageInfo {

    private static final long serialVersionUID = -5716355717426576699L;

    /**
     * Throw UnsupportedOperationException when execute this method!
     */
    public boolean isBackuped() {
        throw new UnsupportedOperationException();
    }
    
    public ImageInfo getInfo() {
        return null;
    }
}
