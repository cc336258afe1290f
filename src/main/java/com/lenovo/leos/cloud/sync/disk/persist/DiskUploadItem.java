package com.lenovo.leos.cloud.sync.disk.persist;

import com.activeandroid.annotation.Column;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.DBModel;

/**
 * One cloud-disk upload as stored in its wait or finish table: the file's name, its folder path,
 * size and type, the transfer state (negative codes for failures) and the destination folder.
 */
public abstract class DiskUploadItem extends DBModel<DiskUploadItem> {

	@Column(name = "name")
	public String name;

	@Column(name = "path")
	public String path;

	@Column(name = "size")
	public long size;

	@Column(name = "type")
	public String type;

	@Column(name = "state")
	public int state;

	@Column(name = "desDir")
	public String desDir;

	@Override
	public abstract DiskUploadItem clone();
}
