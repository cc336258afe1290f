/*
 * Sends SMS blacklist operations to the cloud over HTTPS and wraps each reply body in an
 * SmsBlackListResponse. query issues a GET to the query endpoint. add, update and delete each
 * build an SmsBlackListRequest and hand it to blackup, which posts it to one shared blacklist
 * endpoint. The Context given to the constructor is used both to build the URI and to make the
 * network call.
 */
package com.lenovo.leos.cloud.sync.sms.serivce;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBlackListRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBlackListResponse;

import java.util.List;

import org.json.JSONException;

public class BlackListSmsService implements BlackListService {
	
	private Context context;

	public BlackListSmsService(Context context) {
		this.context = context;
	}

	@Override
	public SmsBlackListResponse query() throws Exception {
		String requestUrl = "pcs/v3/queryblacklist/sms";
		HttpURIMaker uriMaker = Utility.getSmsURIMaker(this.context, requestUrl);
		// SSL must be switched on before the maker is passed to the network call, so the request
		// goes out over HTTPS.
		uriMaker.setSSL(true);
		String response = BaseNetWorker.doGet(context, uriMaker);
		return new SmsBlackListResponse(response);
	}

	@Override
	public SmsBlackListResponse add(List<String> addBlacklistNumbers) throws Exception {
		SmsBlackListRequest requestBody = new SmsBlackListRequest();
		requestBody.add(addBlacklistNumbers);
		return blackup(requestBody);

	}

	/**
	 * 提交黑名单请求到服务器，返回服务器的结果响应
	 * @param requestBody
	 * @return
	 * @throws Exception
	 * @throws JSONException
	 */
	private SmsBlackListResponse blackup(SmsBlackListRequest requestBody) throws Exception, JSONException {
		String requestUrl = "pcs/v3/blacklist";
		HttpURIMaker uriMaker = Utility.getSmsURIMaker(this.context, requestUrl);
		uriMaker.setSSL(true);
		// Add, update and delete reach the same endpoint and differ only in this body.
		String response = BaseNetWorker.doPost(context, uriMaker, requestBody.toString());
		return new SmsBlackListResponse(response);
	}

	@Override
	public SmsBlackListResponse update(List<String> removeBlacklistNumbers,List<String> addBlacklistNumbers) throws Exception {
		SmsBlackListRequest requestBody = new SmsBlackListRequest();
		// Additions and removals go into one request body, so both changes travel in a single
		// POST.
		requestBody.add(addBlacklistNumbers);
		requestBody.del(removeBlacklistNumbers);
		return blackup(requestBody);
		
	}

	@Override
	public SmsBlackListResponse delete(List<String> removeBlacklistNumbers) throws Exception {
		SmsBlackListRequest requestBody = new SmsBlackListRequest();
		requestBody.del(removeBlacklistNumbers);
		return blackup(requestBody);
	}

}
