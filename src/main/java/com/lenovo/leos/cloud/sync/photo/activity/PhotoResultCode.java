/*
 * Holds integer result codes shared by photo screens for album selection and failure handling.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

public final class PhotoResultCode {
    public final static int CODE_SELECT_ALBUM = 2;

    public final static int CODE_FAILED_CONTINUE = 4;

    public final static int CODE_FAILED_RETURN = 3;
}
