/*
 * Downloads the saved black and white lists and writes them into the local DAO: doRestore fetches
 * the gzip JSON reply over SSL, BlackListRestoreResponse parses it, and saveResult adds black
 * entries before white ones. start returns 0 only when the server result is 0 and saving finishes,
 * 2 otherwise.
 */
package com.lenovo.leos.cloud.sync.lesafe.blacklist.task;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.lesafe.blacklist.dao.BlackListDao;
import com.lenovo.leos.cloud.sync.lesafe.blacklist.dao.impl.BlackListDaoImpl;
import com.lenovo.leos.cloud.sync.lesafe.blacklist.dao.vo.BlackListRecord;
import com.lenovo.leos.cloud.sync.lesafe.blacklist.protocol.BlackListRestoreResponse;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class BlackListRestoreTask extends TaskAdapter {

	private BlackListDao dao;

	public BlackListRestoreTask(Context context) {
		super(context);
		dao = new BlackListDaoImpl(context);
	}

	@Override
	public int start() {
		// Failure code unless the reply and the save both succeed; exceptions keep it at 2.
		int i = 2;
		try {
			String respContent = doRestore();
			BlackListRestoreResponse jResp = new BlackListRestoreResponse(respContent);
			// Records are saved only when the result is 0, so a failure reply leaves local lists
			// untouched.
			if (jResp.getResult() == 0) {
				saveResult(jResp);
				i = 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return i;
	}

	/**
	 * Adds records one by one; if a getter throws partway, records already added stay saved while
	 * start still returns 2.
	 */
	private void saveResult(BlackListRestoreResponse jResp) throws JSONException {
		List<BlackListRecord> blacks = jResp.getBlackList();
		Iterator<BlackListRecord> iterator = blacks.iterator();
		while (iterator.hasNext()) {
			BlackListRecord rec = iterator.next();
			dao.addToBlackList(rec);
		}
		List<BlackListRecord> whites = jResp.getWhiteList();
		iterator = whites.iterator();
		while (iterator.hasNext()) {
			BlackListRecord rec = iterator.next();
			dao.addToWhiteList(rec);
		}
	}

	private String doRestore() throws Exception {
		// Plain GET with no body, unlike the backup task's POST.
		String requestUrl = "v4/safe/revert.action?gzip=true";
		HttpURIMaker uriMaker = Utility.getContactURIMaker(context, requestUrl);
		uriMaker.setSSL(true);

		InputStream inputStream = getRequest(uriMaker);
		String respContent = readTextFromGzipStream(inputStream);
		return respContent;
	}

	@Override
	public String getStatusDiscription(int progressStatus) {
		return "";
	}
}
