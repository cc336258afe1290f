/*
 * Supplies document counts and lists for the cloud sync screens. The cloud count comes from an
 * HTTP GET whose JSON reply is checked for a zero result code. Local documents come from
 * DocumentService and are split into an important bucket and an other bucket. The running total is
 * kept in docCount, which getCategoryResult writes and getDocCount reads. Background searches run
 * on a new thread that is given a set read from the local database.
 */
package com.lenovo.leos.cloud.sync.file.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.entity.DocumentTypeEnum;
import com.lenovo.leos.cloud.sync.file.service.DocumentService;
import com.lenovo.leos.cloud.sync.file.service.DocumentServiceImp;
import com.lenovo.leos.cloud.sync.file.service.OnSearchFileListener;
import com.lenovo.leos.cloud.sync.file.service.SearchAllFileRun;
import com.lenovo.leos.cloud.sync.file.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class DocCacheManager {
	/**
	 * Lazily created single instance, shared by every caller of getInstance.
	 */
	private static DocCacheManager self;
	
	public final static String IMPORTANT_DOC = "IMPORTANT_DOCUMENT";
	public final static String OTHER_DOC = "OTHER_DOCUMENT";
	/**
	 * Total number of entries from the most recent getCategoryResult call; it starts at 0 until
	 * that method runs.
	 */
	private int docCount = 0;
 
	private DocCacheManager() {
		
	}

	/**
	 * The outer null check skips the lock once the instance exists. The inner check stops a second
	 * instance when two threads both pass the outer check.
	 */
	public static DocCacheManager getInstance() {
		if (self == null) {
			synchronized (DocCacheManager.class) {

				if (self == null) {
					self = new DocCacheManager();
				}

			}
		}
		return self;
	}
	/**
	 * 云备份文档数
	 * @param context
	 * @return
	 */
	public static String getCloudDocCount(Context context){
		// Builds the request URI for the server's count-all endpoint under the document service
		// base.
		HttpURIMaker uriMaker = Utility.getDocURIMaker(context, "v1/countall");
		String cloudCountGot = null;
		String rawResultStr = null;
		
		// Any network, JSON or missing-key exception is swallowed. A null return therefore means
		// either failure or a non-zero result code.
		try {
			rawResultStr = BaseNetWorker.doGet(context, uriMaker);
			JSONObject resultJsonObject = new JSONObject(rawResultStr);

			int errorCode = resultJsonObject.getInt("result");
			// Only result code 0 counts as success; the count is returned as the server's string,
			// not parsed.
			if (0 == errorCode) {
				cloudCountGot = resultJsonObject.getString("count");
			}
		} catch (Exception e) {
			;
		}
		
		return cloudCountGot;
	}
	
	public String getDocCount(Context context){
		// Reads the set cached in the local database, then hands it to a new background search
		// thread.
		Set<String> dbResult = getDbAllFileV2(context);	
		this.startSearchAllFileRun(context, null, dbResult);
		// The thread is not joined, so this returns whatever docCount holds right now, such as the
		// total from the last getCategoryResult call.
		return ""+docCount;
	}

	/**
	 * 查询手机文档
	 * 
	 * @param context
	 * @return
	 */
	public Map<String, List<DocumentEntity>> getAllFile(Context context) {
		DocumentService docServ = new DocumentServiceImp();
		Map<DocumentTypeEnum, List<DocumentEntity>> result = docServ
				.searchAll();
		return getCategoryResult(context, result);
	}

	/**
	 * 多个分类
	 * @param context
	 * @param result
	 * @return
	 */
	public Map<String, List<DocumentEntity>> getCategoryResult(
			Context context,
			Map<DocumentTypeEnum, List<DocumentEntity>> result) {
		// Both buckets are put in the map up front, so callers always get two lists, even when the
		// input map is empty.
		int count = 0;
		Map<String, List<DocumentEntity>> resultMap = new HashMap<String, List<DocumentEntity>>();
		List<DocumentEntity> resultList = new ArrayList<DocumentEntity>();
		resultMap.put(IMPORTANT_DOC, resultList);
		resultList = new ArrayList<DocumentEntity>();
		resultMap.put(OTHER_DOC, resultList);
		// key:文件类型，value:文件列表
		for (Map.Entry<DocumentTypeEnum, List<DocumentEntity>> typeSet : result
				.entrySet()) {
			DocumentTypeEnum docType = typeSet.getKey();
			// Types accepted by FileUtil.isDefCategory go to IMPORTANT_DOC and all other types go
			// to OTHER_DOC; resultList is reused as a pointer to the chosen bucket.
			if (FileUtil.isDefCategory(docType)) {
				resultList = resultMap.get(IMPORTANT_DOC);
			} else {
				resultList = resultMap.get(OTHER_DOC);
			}
			List<DocumentEntity> fileResultList = typeSet.getValue();
			// Counts across all types. For example, lists of 3 and 2 entries give a count of 5.
			count = count+fileResultList.size();
			resultList.addAll(fileResultList);
		}
		// Overwrites rather than adds, so docCount reflects only this call's input.
		docCount = count;
		return resultMap;
	}
	
	public Set<String> getDbAllFileV2(Context context) {
		DocumentService docServ = new DocumentServiceImp();
		return docServ.searchAllV2(context);
	}

	/**
	 * Each call starts a fresh thread and keeps no handle to it. The listener may be null, as
	 * getDocCount passes.
	 */
	public void startSearchAllFileRun(Context context, OnSearchFileListener sfListener, Set<String> dbCacheResult) {
		Thread searchAllFileThread = new Thread(
				new SearchAllFileRun(context, sfListener, dbCacheResult));
		searchAllFileThread.start();
	}
}
