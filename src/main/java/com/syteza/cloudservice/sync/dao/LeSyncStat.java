/*
 * Row model stored in the lesync_stat table through ORM annotations: one row per album name, where
 * saving an existing album name replaces the earlier row; type, toggle and path are required.
 */
package com.syteza.cloudservice.sync.dao;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.DBModel;

@Table(name = "lesync_stat")
public class LeSyncStat extends DBModel<LeSyncStat> {
	@Override
	public LeSyncStat clone() {
		return null;
	}

	@Column(name = "type", notNull = true)
	public int type = 0;

	@Column(name = "sync_toggle", notNull = true)
	public boolean syncToggle;

	@Column(name = "album_name", notNull = true, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	public String albumName;

	@Column(name = "path", notNull = true)
	public String path;

}
