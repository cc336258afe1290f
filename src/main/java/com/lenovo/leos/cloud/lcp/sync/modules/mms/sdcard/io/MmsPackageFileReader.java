/*
 * Reads an MMS backup package directory back into RequestMmsEntity objects. readMmsList passes a
 * callback to the inherited read. The readFile override here feeds that callback each line of the
 * package's .bak file, and each line is a JSON object whose "data" array yields one entity per
 * element, all appended to one list. readMetaInfo returns the lines of info.mt joined together, or
 * an empty string when that file is absent. getMmsDir finds, and creates if needed, the
 * mmsFileData subdirectory that MmsPackageFileWriter copies files into.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.io;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity.RequestMmsColumns;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MmsPackageFileReader extends PackageFileReader {
	private static final String	TAG	= "MmsPackageFileReader";
	/**
	 * sourceDir is the package directory itself, and fileName, its last path component, names the
	 * .bak file inside it. For example, /sdcard/backup/mms_1 leads to reading
	 * /sdcard/backup/mms_1/mms_1.bak.
	 */
	private File sourceDir;
	private String fileName;

	public MmsPackageFileReader(String fullFilePath) {
		super(fullFilePath);
		this.sourceDir = new File(fullFilePath);
		this.fileName = sourceDir.getName();
	}

    public File getMmsDir() throws FileNotFoundException{
    	File mmsDir = new File(sourceDir, MmsPackageFileWriter.MMS_DIR);
		// A failed mkdirs is only logged, so the returned directory may not exist.
		if (!mmsDir.exists()) {
			boolean create = mmsDir.mkdirs();
			if (!create) {
				LogUtil.w(TAG, "getMmsDir mkdirs failed, this maybe cause some error after the functions.");
			}
		}
    	return mmsDir;
    }
	
	public List<RequestMmsEntity> readMmsList(Context context) throws UserCancelException, IOException {
		// final so the anonymous callback can add to it. The list is complete only after read
		// returns.
		final List<RequestMmsEntity> infos = new ArrayList<RequestMmsEntity>();
		
		ReaderCallback callback = new ReaderCallback() {
			@Override
			public void onReadEntry(String content) {
				try {
					JSONObject dataObj = new JSONObject(content);
					JSONArray jsonArray = dataObj.getJSONArray("data");
					for (int index = 0; index < jsonArray.length(); index++) {
						JSONObject jsonObject = jsonArray.getJSONObject(index);
						RequestMmsEntity contactInfo = buildREquestMmsForJson(jsonObject);
						infos.add(contactInfo);
					}
				} catch (JSONException e) {
					// Rethrown unchecked, so one malformed line aborts the whole read instead of
					// being skipped.
					throw new IllegalStateException("Unexcepted JSONException occured", e);
				}
			}
			
			// The opt getters never throw. A missing string key becomes an empty string and a
			// missing number becomes 0, unlike RequestMmsEntity.parse, which gives null and -1.
			private RequestMmsEntity buildREquestMmsForJson(JSONObject json) {
				RequestMmsEntity info = new RequestMmsEntity();
				
				info.setAddress(json.optString(RequestMmsColumns.ADDRESS));
				info.setDate(json.optLong(RequestMmsColumns.DATE));
				info.setRead(json.optInt(RequestMmsColumns.READ));
				info.setType(json.optInt(RequestMmsColumns.TYPE));
				info.setSubject(json.optString(RequestMmsColumns.SUBJECT));
				info.setServiceCenter(json.optString(RequestMmsColumns.SERVICE_CENTER));
				info.setLocked(json.optInt(RequestMmsColumns.LOCKED));
				info.setRelated(json.optString(RequestMmsColumns.RELATED));
				info.setAbst(json.optString(RequestMmsColumns.ABST));
				info.setMessageClass(json.optString(RequestMmsColumns.MESSAGE_CLASS));
				info.setMessageType(json.optInt(RequestMmsColumns.MESSAGE_TYPE));
				info.setTmpFilepath(json.optString(RequestMmsColumns.FILE_PATH));
				
				return info;
			}
		};
		
		read(callback);
		return infos;
	}


	@Override
	protected String readMetaInfo(String fullFilePath) throws IOException {
		StringBuffer sb = new StringBuffer("");
		File sourceDir = new File(fullFilePath);
		File metaFile = new File(sourceDir, "info.mt");
		if (!metaFile.exists()) {
			return sb.toString();
		}
		
		BufferedReader bReader = null;
		Reader reader = null;
		try {
			reader = MmsUtil.inputStreamToReader(new FileInputStream(metaFile));
			bReader = new BufferedReader(reader);
			String s ="";
			// Lines are appended with no separator, so any line breaks in info.mt are dropped from
			// the result.
			while((s =bReader.readLine()) != null){
				sb.append(s);
			}
		}finally {
			IOUtil.close(reader, bReader);
		}
		return sb.toString();
	}


	/**
	 * Each line of the .bak file is one page of records and is passed to the callback on its own.
	 */
	@Override
	protected void readFile(ReaderCallback callback, String fullFilePath)
			throws IOException, UserCancelException {
		File sourceDir = new File(fullFilePath);
		File sourceFile = new File(sourceDir,fileName +".bak");
		// With no .bak file the callback is never called, so readMmsList returns an empty list.
		if (!sourceFile.exists()) {
			return;
		}
		BufferedReader bReader = null;
		Reader reader = null;
		try {
			reader = MmsUtil.inputStreamToReader(new FileInputStream(sourceFile));
			bReader = new BufferedReader(reader);
			String s ="";
			while((s =bReader.readLine()) != null){
				callback.onReadEntry(s);
			}
		} finally {
			IOUtil.close(bReader,reader);
		}
	}

	
}
