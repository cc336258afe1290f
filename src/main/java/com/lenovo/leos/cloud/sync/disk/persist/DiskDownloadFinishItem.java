/*
 * ActiveAndroid model mapped to the disk_download_finish_item table. clone copies name, path,
 * size, type, state and desDir into a new instance but not the database id.
 */
package com.lenovo.leos.cloud.sync.disk.persist;

import com.activeandroid.annotation.Table;

@Table(name = "disk_download_finish_item")
public class DiskDownloadFinishItem extends DiskDownloadItem {
	
    @Override
    public DiskDownloadFinishItem clone() {
        DiskDownloadFinishItem item = new DiskDownloadFinishItem();
        item.name = this.name;
        item.path = this.path;
        item.size = this.size;
        item.type = this.type;
        item.state = this.state;
        item.desDir = this.desDir;
        return item;
    }
}
