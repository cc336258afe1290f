package com.lenovo.leos.cloud.sync.clouddisk.safecenter;

/** Privacy state of a folder: BLACK folders are private and kept out of the media lists. */
public enum LesafeState {
    WHITE, BLACK
}
