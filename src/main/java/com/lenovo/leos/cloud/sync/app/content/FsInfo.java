/*
 * A StatFs that also records whether its path is an sdcard and reports total and free space in
 * bytes.
 */
package com.lenovo.leos.cloud.sync.app.content;

import android.os.StatFs;

public class FsInfo extends StatFs {

    private boolean isSdcard = false;
    
    public FsInfo(String path, boolean isSdcard) {
        super(path);
        this.isSdcard = isSdcard;
    }

    public boolean isSdcard() {
        return isSdcard;
    }

    public void setSdcard(boolean isSdcard) {
        this.isSdcard = isSdcard;
    }

    @SuppressWarnings("deprecation")
    public long getTotalSize() {
        // Casting to long before multiplying avoids int overflow: 1,000,000 blocks of 4096 bytes
        // gives 4,096,000,000, which is above Integer.MAX_VALUE.
        return (long) getBlockCount() * getBlockSize();
    }

    @SuppressWarnings("deprecation")
    public long getFreeSize() {
        return (long) getAvailableBlocks() * getBlockSize();
    }

}
