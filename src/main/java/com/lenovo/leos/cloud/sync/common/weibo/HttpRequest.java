/*
 * Wraps Weibo REST calls made through the shared Weibo singleton, plus one call to the app's own
 * server that reports the follow task as done. The follow and post calls fold any WeiboException
 * into error JSON and pass every reply through HttpResultBuilder, so callers inspect an HttpResult
 * instead of catching. The uid and friend-list lookups let exceptions propagate and return parsed
 * values. requestFinishedTask first needs authentication data and turns the server reply into a
 * TaskResult through TaskResultBuilder.
 */
package com.lenovo.leos.cloud.sync.common.weibo;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.share.sina.weibo.AccessToken;
import com.lenovo.leos.cloud.sync.share.sina.weibo.Weibo;
import com.lenovo.leos.cloud.sync.share.sina.weibo.WeiboException;
import com.lenovo.leos.cloud.sync.share.sina.weibo.WeiboParameters;
import com.lenovo.lsf.account.PsAuthenServiceL;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
	/**
	 * Posts friendships/create for a fixed screen name and returns an HttpResult, never an
	 * exception. It returns null when the reply cannot be parsed as JSON.
	 */
	public static HttpResult attention(Context context, AccessToken token) {
		Weibo weibo = Weibo.getInstance();
		WeiboParameters weiboParams = new WeiboParameters();
		weiboParams.add("screen_name", "example_account");
		String result;
		try {
			result = weibo.request(context, Weibo.SERVER + "friendships/create.json",
					weiboParams, "POST", token);
		} catch (WeiboException e) {
			e.printStackTrace();
			// Rewriting the exception as {"error_code":..,"error":..} lets the same builder below
			// yield a FAIL result. If that JSON cannot be built, this is null, and builder then
			// returns null too.
			result = HttpResultBuilder.buildErrorJson(e);
		}
		HttpResult backResult = HttpResultBuilder.builder(result);
		return backResult;
	}

	/**
	 * Posts the given text as the status parameter to statuses/update, with the same error folding
	 * and null cases as attention.
	 */
	public static HttpResult publish(Context context, AccessToken token, String str)
			throws UnsupportedEncodingException {
		Weibo weibo = Weibo.getInstance();
		WeiboParameters weiboParams = new WeiboParameters();
		weiboParams.add("status", str);
		String result;
		try {
			result = weibo.request(context, Weibo.SERVER + "statuses/update.json", weiboParams,
					"POST", token);
		} catch (WeiboException e) {
			e.printStackTrace();
			result = HttpResultBuilder.buildErrorJson(e);
		}
		HttpResult backResult = HttpResultBuilder.builder(result);
		return backResult;
	}

	/**
	 * Unlike the calls above, request failures propagate as WeiboException. A reply without a
	 * "uid" key, such as an error body, makes getString throw JSONException.
	 */
	public static String requestUid(Context context, AccessToken token) throws WeiboException,
			JSONException {
		Weibo weibo = Weibo.getInstance();
		WeiboParameters weiboParams = new WeiboParameters();
		weiboParams.add("access_token", token.getToken());
		String jsonstring = weibo.request(context, Weibo.SERVER + "account/get_uid.json",
				weiboParams, "GET", token);
		JSONObject json = new JSONObject(jsonstring);
		return json.getString("uid");
	}

	/**
	 * Asks for count 200 from cursor 0 in a single request and fetches no further pages. It
	 * returns the screen_name of each entry in "users", or an empty list when that array is empty.
	 */
	public static List<String> requestAttentionsByUid(Context context, String uid,
			AccessToken token) throws WeiboException, JSONException {
		Weibo weibo = Weibo.getInstance();
		WeiboParameters weiboParams = new WeiboParameters();
		weiboParams.add("uid", uid);
		weiboParams.add("count", "200");
		weiboParams.add("cursor", "0");
		weiboParams.add("access_token", token.getToken());
		String jsonstring = weibo.request(context, Weibo.SERVER + "friendships/friends.json",
				weiboParams, "GET", token);
		JSONObject json = new JSONObject(jsonstring);
		JSONArray jsonArray = json.getJSONArray("users");
		List<String> attentionNames = new ArrayList<String>();
		for (int i = 0; i < jsonArray.length(); i++) {
			attentionNames.add(jsonArray.getJSONObject(i).getString("screen_name"));
		}
		return attentionNames;
	}

	public static TaskResult requestFinishedTask(Context context) throws Exception {
		// If no authentication data comes back for this realm, nothing is posted and the caller
		// gets null rather than a TaskResult.
		String lpsust = PsAuthenServiceL.getStData(context, "contact.cloud.lps.lenovo.com", true);
		if (lpsust == null)
			return null;
		HttpURIMaker uriMaker = Utility.getAppURIMaker(context, "v1/completetask");
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("task_id", WeiboConstants.TaskCode.ATTENTION_WEIBO_SINA);
		jsonObject.put("complete_info", "");
		String json = BaseNetWorker.doPost(context, uriMaker, jsonObject.toString());
		TaskResult result = TaskResultBuilder.builder(json);
		return result;
	}

	/**
	 * result 0 (SUCCESS) means awardType and award are filled in; any other value leaves them
	 * unset and fills error instead.
	 */
	public static class TaskResult {
		public static final int SUCCESS = 0;
		public static final int ERROR = -1;
		public int result;
		public int awardType;
		public String award;
		public String error;
		public static final int REPEAT = 1;
	}

	public static class TaskResultBuilder {

		/**
		 * Any missing key throws JSONException. For example,
		 * {"result":0,"awardtype":1,"award":"x"} gives awardType 1 and award "x", while
		 * {"result":-1,"error":"e"} sets only error.
		 */
		public static TaskResult builder(String json) throws JSONException {
			JSONObject jsonObject = new JSONObject(json);
			TaskResult result = new TaskResult();
			result.result = jsonObject.getInt("result");
			if (result.result == 0) {
				result.awardType = jsonObject.getInt("awardtype");
				result.award = jsonObject.getString("award");
			} else {
				result.error = jsonObject.getString("error");
			}
			return result;
		}
	}
}
