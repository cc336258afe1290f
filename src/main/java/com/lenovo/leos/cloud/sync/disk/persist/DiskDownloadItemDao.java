/*
 * Thin dao over a CustomDBHelper bound to either the finish or the wait item class, chosen by the
 * constructor flag. It looks up rows by path and name, by state or by id, and saves, updates and
 * deletes them. The write methods are synchronized on the dao instance; the reads are not.
 */
package com.lenovo.leos.cloud.sync.disk.persist;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.CustomDBHelper;

import java.util.List;

public class DiskDownloadItemDao {
	private CustomDBHelper<DiskDownloadItem> customDBHelper;
	
	public DiskDownloadItemDao(Context context, boolean isFinish) {
		if(isFinish){
			customDBHelper = new CustomDBHelper<DiskDownloadItem>(DiskDownloadFinishItem.class);
		}else{
			customDBHelper = new CustomDBHelper<DiskDownloadItem>(DiskDownloadWaitItem.class);
		}
	}
	
	public DiskDownloadItem querySingleBy(DiskDownloadItem item){
		return customDBHelper.querySingleBy("path = ? AND name = ?", new Object[]{item.path, item.name}, false);
	}
	
	public synchronized void delete(DiskDownloadItem item) {
		customDBHelper.deleteBy("path = ? AND name = ?", new Object[]{item.path,item.name});
	}
	
	public synchronized long insert(DiskDownloadItem item) {
		if (item == null) {
			return -1;
		}
		customDBHelper.save(item);
        // The id is read after save, so it is the one the database just assigned; a null item
        // returns -1 instead.
        return item.getId();
    }

    public synchronized void insert(List<DiskDownloadItem> items) {
		if (items == null || items.size() <= 0) {
			return;
		}
    	customDBHelper.save(items);
    }
    
    public boolean hasItems(){
    	if(customDBHelper.queryByFirst(false) != null){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Together with queryAllNotBy this splits the rows by one state value; the util uses -100 to
     * tell success from failure.
     */
    public List<DiskDownloadItem> queryAllBy(int state){
		return customDBHelper.queryBy("state = ?", new Object[] {state}); 
    }
    
	public List<DiskDownloadItem> queryAllNotBy(int state) {
		return customDBHelper.queryBy("state != ?", new Object[]{state});
	}
    
	public List<DiskDownloadItem> queryAll() {
		return customDBHelper.queryAll();
	}
	
	public synchronized void deleteAll() {
		customDBHelper.deleteAll();
	}
	
	public synchronized void deleteSuccess() {
		// Removes only the rows whose state is -100, the value treated as success.
		customDBHelper.deleteBy("state == ?", new Object[]{-100});
	}
	
	public synchronized void delete(long ID) {
		// Rows are matched on the Id column, the key that insert returns.
		customDBHelper.deleteBy("Id = ?", new Object[]{ID});
	}
	
	public synchronized void updateState(long ID, int state) {
		customDBHelper.update("state=?", new Object[]{state}, "Id = ?", new Object[]{ID});
	}
}
