/*
 * Declares storage for sync metadata records: list all or by user name, insert returning an id,
 * delete by id, update returning an int, a total row count, delete all, and a table state code.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.SyncMetadata;

import java.util.List;

public interface SyncMetadataDao {
	
	public List<SyncMetadata> queryAllSyncList(); 
	
	public List<SyncMetadata> queryByUserName(String username);
	
	public long insert(SyncMetadata syncMetadata);
	
	public void deleteById(long id);
	
	public int update(SyncMetadata syncMetadata);
	
	public int getTotalCount();
	
	public int deleteAll();
	
	public int getTableState();
}
