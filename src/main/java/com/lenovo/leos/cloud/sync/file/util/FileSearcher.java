/*
 * Walks a directory tree to collect document files grouped by type, and also lists a single
 * directory of restored files. findFiles recurses down to a fixed depth, skips empty or oversized
 * files, and hands each other file to addMatchType. addMatchType takes the extension from
 * findType, maps it to a DocumentTypeEnum, and appends a DocumentEntity built by
 * buildDocumentEntity to the caller's map. That map is filled in place and is the only shared
 * state. The listener, when given, is told about each entity as it is built.
 */
package com.lenovo.leos.cloud.sync.file.util;

import android.util.Log;

import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.entity.DocumentTypeEnum;
import com.lenovo.leos.cloud.sync.file.service.OnSearchFileListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 查找文件的实现类
 */
public class FileSearcher {
	private static final String TAG = "FileSearcher";
	/**
	 * The caller starts at level 1, so levels 1 to 12 are scanned; a subdirectory found at level
	 * 12 is entered with level 13 and returns at once.
	 */
	private static final long DOC_MAX_DEPTH_SIZE = 12;// 最大文件遍历深度
	/**
	 * This is 104857600 bytes; a file of exactly this size is still kept, because the test is
	 * strictly greater than.
	 */
	private static final long DOC_MAX_SIZE_100M = 100 * 1024 * 1024;// 100M

	private FileSearcher() {

	}

	/**
	 * 是否需要跳过该文件：判定文件size==0或>100M
	 */
	private static boolean checkFileSize(File file) {
		boolean result = false;
		if (file != null) {
			long fileSize = file.length();
			// True means skip, so empty files and files above the limit are left out; a null file
			// returns false.
			if (fileSize == 0 || fileSize > DOC_MAX_SIZE_100M) {
				result = true;
			}
		}
		return result;
	}	
    
    /**
     * find files
     * @param baseDir
     * @param resultMap
     * @param listener
     * @param currentLevel
     */
    public static void findFiles(File baseDir, Map<DocumentTypeEnum, List<DocumentEntity>> resultMap, OnSearchFileListener listener, int currentLevel){
    	// A null path, a missing path or a plain file ends this branch with a log line and leaves
    	// resultMap unchanged.
    	if (baseDir == null || !baseDir.exists() || !baseDir.isDirectory()){
    		Log.d(TAG, "文件查找失败："+baseDir+"不是一个目录！");
    		return;
    	}
    	if (currentLevel > DOC_MAX_DEPTH_SIZE){
    		return;
    	}
    	long s = System.currentTimeMillis();
		File tempFile = null;
        // list() returns null when the directory cannot be read, and then nothing is added from
        // it.
        String[] file_path  = baseDir.list();
        if (file_path != null) {
	        for ( int i = 0; i < file_path.length; i++) {
	        	tempFile = new File(baseDir+File.separator+file_path[i]);
	           // Anything that is not a directory counts as a candidate file; directories recurse
	           // with the level raised by one.
	           if (!tempFile.isDirectory()) {	  
	        	   if (!checkFileSize(tempFile)){
	        		   addMatchType(tempFile, resultMap, listener);
	        	   }
	          } else if (tempFile.isDirectory()) {
	             findFiles(tempFile, resultMap, listener, (currentLevel+1));
	           }
	          
	       }
       }	    
    }
    
	public static void addMatchType(File filePath, Map<DocumentTypeEnum, List<DocumentEntity>> resultMap, OnSearchFileListener listener) {
		String tempName = filePath.getName();
		// findType gives null for a name with no dot, or whose only dot is the first character,
		// such as ".profile".
		DocumentTypeEnum matchType = DocumentTypeEnum.getName(findType(tempName));
		if (matchType != null) {
			List<DocumentEntity> listDocEntity = resultMap.get(matchType);
			// The list is put back after the add so that a newly created list lands in the map;
			// for a list already there, the put just stores the same list again.
			if (listDocEntity == null) {
				listDocEntity = new ArrayList<DocumentEntity>();
			}
			DocumentEntity docEntity = buildDocumentEntity(filePath, listener,
					matchType);
			listDocEntity.add(docEntity);
			resultMap.put(matchType, listDocEntity);
		}
	}

	private static DocumentEntity buildDocumentEntity(File filePath,
			OnSearchFileListener listener, DocumentTypeEnum matchType) {
		DocumentEntity docEntity = new DocumentEntity();
		docEntity.setName(filePath.getName());
		docEntity.setLastModif(filePath.lastModified());
		docEntity.setPath(filePath.getParentFile().getAbsolutePath());
		docEntity.setSize(filePath.length());
		docEntity.setType(matchType);
		// The listener fires for each accepted file before the entity joins the result list.
		if (listener != null){
			listener.onSearchProgress(docEntity);
		}
		return docEntity;
	}
	
	public static String findType(String tempName) {
		int typeIndexOf = tempName.lastIndexOf('.');
		// The dot must be past index 0: "report.pdf" has its dot at index 6 and yields "pdf",
		// while ".pdf" yields null.
		if (typeIndexOf > 0) {
			return tempName.substring(typeIndexOf + 1, tempName.length());
		}
		return null;
	}
	
	public static List<DocumentEntity> findRestoredDoc(File dir) {
		List<DocumentEntity> documentEntities = new ArrayList<DocumentEntity>();
		// Only direct children are listed, with no size or depth filter and no directory check, so
		// every entry becomes an entity.
		if (dir.exists()&&dir.isDirectory()){
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file:files){
					DocumentEntity entity = new DocumentEntity();
					entity.setLastModif(file.lastModified());
					entity.setName(file.getName());
					entity.setPath(file.getParentFile().getAbsolutePath());
					entity.setSize(file.length());
					entity.setType(DocumentTypeEnum.getName((findType(file.getName()))));
					documentEntities.add(entity);
				}
			}
		}
		return documentEntities;
	}
	
}
