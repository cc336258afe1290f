/*
 * Uploads the device's black and white lists: it reads every record from the DAO into a
 * BlackListBackupRequest, posts it over SSL to the backup endpoint, and maps the gzip-compressed
 * JSON reply to a status code. start returns 0 on a server result of 0, 110 when both lists are
 * empty, and 2 otherwise, including any exception.
 */
package com.lenovo.leos.cloud.sync.lesafe.blacklist.task;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.lesafe.blacklist.dao.BlackListDao;
import com.lenovo.leos.cloud.sync.lesafe.blacklist.dao.impl.BlackListDaoImpl;
import com.lenovo.leos.cloud.sync.lesafe.blacklist.dao.vo.BlackListRecord;
import com.lenovo.leos.cloud.sync.lesafe.blacklist.protocol.BlackListBackupRequest;
import com.lenovo.leos.cloud.sync.lesafe.blacklist.protocol.BlaclistProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BlackListBackupTask extends TaskAdapter {

	private BlackListDao dao;

	public BlackListBackupTask(Context context) {
		super(context);
		dao = new BlackListDaoImpl(context);
	}

	@Override
	public int start() {
		// 2 stays the return value unless a later branch replaces it; every exception lands here
		// unchanged.
		int i = 2;
		try {
			BlackListBackupRequest request = new BlackListBackupRequest();
			request.setDeviceId(Utility.getDeviceId(context));
			buildBlackListRequest(request);
			buildWhiteListRequest(request);
			// Checked before any network call, so empty lists never reach the server.
			if (request.getRecordSize() > 0) {
				String respContent = doBackup(request);
				JSONObject jobj = new JSONObject(respContent);
				// A reply without a result key reads as 0 and counts as success.
				int result = jobj.optInt(BlaclistProtocol.KEY_RESULT);
				if (result == 0) {
					i = 0;
				}
			} else {
				// nothing to back up
				i = 110;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

	private String doBackup(BlackListBackupRequest request) throws Exception,
			IOException {
		// gzip=true pairs with reading the reply through readTextFromGzipStream below.
		String requestUrl = "v4/safe/backup.action?gzip=true";
		HttpURIMaker uriMaker = Utility.getContactURIMaker(context, requestUrl);
		uriMaker.setSSL(true);
		InputStream inputStream = postRequest(uriMaker, request);
		String respContent = readTextFromGzipStream(inputStream);
		return respContent;
	}

	private void buildBlackListRequest(BlackListBackupRequest request)
			throws JSONException {
		// All records the DAO returns for null arguments are appended, in its order.
		List<BlackListRecord> blacks = dao.queryBlackList(null, null, null);
		for (BlackListRecord rec : blacks) {
			request.addBlackListRecord(rec);
		}
	}

	private void buildWhiteListRequest(BlackListBackupRequest request)
			throws JSONException {
		List<BlackListRecord> blacks = dao.queryWhiteList(null, null, null);
		for (BlackListRecord rec : blacks) {
			request.addWhiteListRecord(rec);
		}
	}

	@Override
	public String getStatusDiscription(int progressStatus) {
		return "";
	}

}
