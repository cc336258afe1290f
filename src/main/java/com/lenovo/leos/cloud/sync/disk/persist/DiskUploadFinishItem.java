/*
 * ActiveAndroid model mapped to the disk_upload_finish_item table. clone copies name, path, size,
 * type, state and desDir into a new instance without the id.
 */
package com.lenovo.leos.cloud.sync.disk.persist;

import com.activeandroid.annotation.Table;

@Table(name = "disk_upload_finish_item")
public class DiskUploadFinishItem extends DiskUploadItem {
	
    @Override
    public DiskUploadFinishItem clone() {
        DiskUploadFinishItem item = new DiskUploadFinishItem();
        item.name = this.name;
        item.path = this.path;
        item.size = this.size;
        item.type = this.type;
        item.state = this.state;
        item.desDir = this.desDir;
        return item;
    }
}
