/*
 * Maps an integer code to a file type by comparing it with each constant's ordinal.
 */
package com.syteza.filemanager.sync.inter;

public enum LcgFileType {
    DIRECTORY, IMAGE, VIDEO, AUDIO, FILE, APK, NONE;

    /**
     * Overloads the built-in valueOf(String). For example, 3 returns AUDIO, and 6, -1 or any other
     * unmatched value returns NONE.
     */
    public static LcgFileType valueOf(int value) {
        if (value == DIRECTORY.ordinal()) {
            return DIRECTORY;
        } else if (value == IMAGE.ordinal()) {
            return IMAGE;
        } else if (value == VIDEO.ordinal()) {
            return VIDEO;
        } else if (value == FILE.ordinal()) {
            return FILE;
        } else if (value == APK.ordinal()) {
            return APK;
        } else if (value == AUDIO.ordinal()) {
            return AUDIO;
        }
        return NONE;
    }
}
