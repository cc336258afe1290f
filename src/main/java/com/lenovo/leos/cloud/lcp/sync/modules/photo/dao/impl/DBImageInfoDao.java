/*
 * Converts between ImageInfo domain objects and DBImageInfo rows stored through a CustomDBHelper,
 * using DBImageInfo.convertTo when reading and convertfrom when writing. Rows carry a flag column.
 * Single-image and id-list queries only see rows with flag 0. updateFlag sets a row's flag to 1,
 * and delete(int) removes every row holding a given flag, so marking and then deleting by 1 clears
 * those rows in two steps.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.CustomDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.DBImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;

import java.util.ArrayList;
import java.util.List;

public class DBImageInfoDao {

    private CustomDBHelper<DBImageInfo> dbHelper = new CustomDBHelper<DBImageInfo>(DBImageInfo.class);

    /**
     * Reads a page starting at startIndex with at most limit rows. A null result from the helper
     * gives an empty list rather than null, so callers can iterate it directly.
     */
    public synchronized List<ImageInfo> queryList(int startIndex,int limit){
        List<ImageInfo> list = new ArrayList<>();
        List<DBImageInfo> dbList = dbHelper.queryBy(startIndex, limit);
		LogUtil.devDebug("feier", " dbList size is"+((dbList==null)?"null":dbList.size()));
        if(dbList != null){
            for(DBImageInfo dbImageInfo : dbList){
                list.add(DBImageInfo.convertTo(dbImageInfo));
            }
        }
        return list;
    }

    public int queryCount(){
        return dbHelper.queryCount();
    }

    public synchronized long save(List<ImageInfo> list){
        // A null list returns -1 without touching the database. Otherwise the result is whatever
        // the helper returns for saving the converted rows.
        if(list == null){
            return -1;
        }
        List<DBImageInfo> saveList = new ArrayList<DBImageInfo>();
        for(ImageInfo imageInfo : list){
            saveList.add(DBImageInfo.convertfrom(imageInfo));
        }
        return dbHelper.save(saveList);
    }

    public synchronized void deleteAll(){
        dbHelper.deleteAll();
    }

    /**
     * 仅仅是删除数据库中对应的数据
     * @param imageInfo
     */
    public synchronized void delete(ImageInfo imageInfo){
        // Rows are matched on the image_id column against the domain object's _id.
        dbHelper.deleteBy("image_id = ?", new Object[]{imageInfo._id});
    }

    public void updateFlag(ImageInfo imageInfo){
        // Only this row's flag changes, to 1, which hides it from queryImageInfo and queryIdList.
        dbHelper.update("flag = ?", new Object[]{1}, "image_id = ?", new Object[]{imageInfo._id});
    }
    
    public void delete(int flag){
        dbHelper.deleteBy("flag = ? ", new Object[]{flag});
    }
    
	public ImageInfo queryImageInfo(long id, boolean isFromMemory) {
		// A row counts only if its image_id matches and its flag is 0. Otherwise null is returned.
		DBImageInfo tmpInfo = dbHelper.querySingleBy("image_id = ? and flag = ?", new Object[] {id, 0}, true);
		if (tmpInfo == null) return null;
		return DBImageInfo.convertTo(tmpInfo);
	}
	/**
	 * 查询所有使用中的ID集合
	 * @return List<Long>
	 */
	public List<Long> queryIdList() {
        List<Long> list = new ArrayList<>();
		List<DBImageInfo> tmpList = dbHelper.queryBy("flag = ?", new Object[] {0});
		if (tmpList != null) {
			for (DBImageInfo image : tmpList) {
				list.add(image.imageId);
			}
		}
		return list;
	}
}
