/*
 * ActiveAndroid model mapped to the disk_download_wait_item table for queued downloads. clone
 * copies the six transfer fields but not the database id.
 */
package com.lenovo.leos.cloud.sync.disk.persist;

import com.activeandroid.annotation.Table;

@Table(name = "disk_download_wait_item")
public class DiskDownloadWaitItem extends DiskDownloadItem {
	
    @Override
    public DiskDownloadWaitItem clone() {
        DiskDownloadWaitItem item = new DiskDownloadWaitItem();
        item.name = this.name;
        item.path = this.path;
        item.size = this.size;
        item.type = this.type;
        item.state = this.state;
        item.desDir = this.desDir;
        return item;
    }
}
