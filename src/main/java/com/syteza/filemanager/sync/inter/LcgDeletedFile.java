package com.syteza.filemanager.sync.inter;

/**
 * A cloud file as the recycle bin sees it: whether it is deleted, how many days it stays, when it
 * was deleted, and removing it.
 */
public interface LcgDeletedFile {
    boolean isDeleted();

    int getRemainDays();

    long getDeletedTime();

    LcgFarBool remove();
}
