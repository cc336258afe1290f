/*
 * Row class for the disk_upload_wait_item table, which holds queued uploads.
 */
package com.lenovo.leos.cloud.sync.disk.persist;

import com.activeandroid.annotation.Table;

@Table(name = "disk_upload_wait_item")
public class DiskUploadWaitItem extends DiskUploadItem {
	
	/** 构造函数 */
	public DiskUploadWaitItem() { }
	
	/**
	 * Copies the six data fields but not the row id.
	 */
	@Override
	public DiskUploadWaitItem clone(){
		DiskUploadWaitItem item = new DiskUploadWaitItem() ;
		item.name = name ;
		item.path = path ;
		item.size = size ;
		item.type = type ;
		item.state = state ;
		item.desDir = desDir ; 
		return item ;
	}
}
