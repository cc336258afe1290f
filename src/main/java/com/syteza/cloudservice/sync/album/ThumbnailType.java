/*
 * Lists the thumbnail sizes, each tied to the JSON key returned by getJson_key. value(int) maps an
 * ordinal back to its constant, and any unknown ordinal, such as -1 or 7, falls back to
 * SMALLER_THUMBNAIL.
 */
package com.syteza.cloudservice.sync.album;

public enum ThumbnailType {
    ORIGIN("downurl"),
    LARGER_THUMBNAIL("url"),
    MIDDLE_THUMBNAIL("thumb200"),
    SMALLER_THUMBNAIL("thumbnail");

    private String json_key;

    ThumbnailType(String key) {
        json_key = key;
    }

    public static ThumbnailType value(int ord) {
        if (ord == ORIGIN.ordinal()) {
            return ORIGIN;
        } else if (ord == LARGER_THUMBNAIL.ordinal()) {
            return LARGER_THUMBNAIL;
        } else if (ord == MIDDLE_THUMBNAIL.ordinal()) {
            return MIDDLE_THUMBNAIL;
        }
        return SMALLER_THUMBNAIL;
    }

    public String getJson_key() {
        return json_key;
    }
}
