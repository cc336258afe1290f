/*
 * Finds document files on every external storage volume and merges them into one map keyed by
 * document type. searchAll gathers storage roots from the fstab reader and falls back to the
 * primary external directory when none are listed. It then runs searchItemByPath on each root,
 * which hands the tree walk to FileSearcher.findFiles starting at level 1. One lazily created
 * instance is shared, and it holds only a root path built once in its constructor.
 */
package com.lenovo.leos.cloud.sync.file.util;

import android.os.Environment;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.entity.DocumentTypeEnum;
import com.lenovo.leos.cloud.sync.file.service.OnSearchFileListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  搜索类：搜索外置存储器下的所有符合条件的文件
 */
public final class SearchSDCard {
	private static final String TAG = "SearchSDCard";
	
	private String rootPath;
	
	private SearchSDCard() {
		if (rootPath == null) {
			// Built once per instance as the storage root plus "/Document/"; the search methods
			// never read it.
			rootPath = ExternalStorage.getStorageRootPath() + "/Document/";
		}
	}
	
	public String getRootPath(){
		return rootPath;
	}
	
	private static volatile SearchSDCard instance;
	
	/**
	 * Double-checked locking: the volatile field lets the unlocked first read see a fully built
	 * instance, and the locked second check stops two threads from each creating one.
	 */
	public static SearchSDCard getInstance(){
		if (instance == null){
			synchronized (SearchSDCard.class) {
				if (instance == null){
					instance = new SearchSDCard();
				}
			}
		}		
		return instance;
	}


    /**
     * 搜索所有存储路径下的文档文件（不带进度回调）
     */
    public Map<DocumentTypeEnum, List<DocumentEntity>> searchAll(){
    	return searchAll(null);	    	
    }
    
    /**
     * search all path
     * @param listener
     * @return
     */
    public Map<DocumentTypeEnum, List<DocumentEntity>> searchAll(OnSearchFileListener listener){
    	Map<DocumentTypeEnum, List<DocumentEntity>> resultMap = new HashMap<DocumentTypeEnum, List<DocumentEntity>>();
    	  //获取所有存合法文件夹位置
        ExternalStorage.FstabReader fstabReader = new ExternalStorage.FstabReader();
        List<ExternalStorage.StorageInfo> storageInfos = fstabReader.getStorages();
        if(storageInfos.size() == 0){        
            Log.d(TAG, "find SD card is empty,storageInfos:"+storageInfos);
            // When no storages are listed, only a mounted primary volume is searched; any other
            // state returns the empty map.
            if("mounted".equals(Environment.getExternalStorageState())){
            	ExternalStorage.StorageInfo newInfo = new ExternalStorage.StorageInfo();
            	newInfo.rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            	storageInfos.add(newInfo);
            }else{
            	return resultMap;
            }
        }	
        
        //find by every path
		for (ExternalStorage.StorageInfo storageInfo : storageInfos) {
			Map<DocumentTypeEnum, List<DocumentEntity>> itemResultMap = searchItemByPath(
					storageInfo.rootPath, listener);
			for (Map.Entry<DocumentTypeEnum, List<DocumentEntity>> entry : itemResultMap.entrySet()) {
				List<DocumentEntity> list = resultMap.get(entry.getKey());
				if (list == null) {
					// The first list for a type is copied, so later addAll calls grow the merged
					// list and not a per-path one; for example, two roots with 3 and 2 PDFs give
					// one PDF list of 5.
					resultMap.put(entry.getKey(), new ArrayList<DocumentEntity>(entry.getValue()));
				} else {
					list.addAll(entry.getValue());
				}
			}
		}
        return resultMap;
    }
    
    /**
     * 递归遍历baseDir路径下的文件，查找符合条件的文档
     * @param baseDir
     * @param listener
     * @return
     */
    public Map<DocumentTypeEnum, List<DocumentEntity>> searchItemByPath(String baseDir, OnSearchFileListener listener){
    	// A ConcurrentHashMap rejects null keys; addMatchType only puts non-null types, so the
    	// walk never inserts one.
    	Map<DocumentTypeEnum, List<DocumentEntity>> resultMap = new ConcurrentHashMap<DocumentTypeEnum, List<DocumentEntity>>();
    	File rootFile = new File(baseDir);
    	// A root that is missing, unreadable or not writable is logged and gives an empty map.
    	if (rootFile.exists() && rootFile.canRead()&& rootFile.canWrite()){
    		FileSearcher.findFiles(rootFile, resultMap, listener,1);
    	}else{
    		Log.d(TAG, baseDir + " error!(exists:"+rootFile.exists()+",canRead:"+rootFile.canRead()+",canWrite:"+rootFile.canWrite());
    	}    	
    	return resultMap;
    }

}
