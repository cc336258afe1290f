/*
 * Turns Weibo replies and exceptions into HttpResult objects and maps their error codes to
 * localized messages. HttpRequest passes raw replies, or JSON made from exceptions by
 * buildErrorJson, into builder. The UI side can then pick text with buildPublishErrorMessage or
 * buildAttensionErrorMessage depending on which action failed.
 */
package com.lenovo.leos.cloud.sync.common.weibo;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.share.sina.weibo.DialogError;
import com.lenovo.leos.cloud.sync.share.sina.weibo.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResultBuilder {
	/**
	 * The presence of "error_code" alone decides the branch. For example,
	 * {"error_code":20506,"error":"x"} gives FAIL with errorCode 20506, while any other object
	 * gives SUCCESS holding the whole string. Null input or unparsable JSON returns null.
	 */
	public static HttpResult builder(String json){
		if (json == null)
			return null;
		HttpResult result=null;
		boolean isError=true;
		try {
			JSONObject jsonObj=new JSONObject(json);
			isError=jsonObj.has("error_code");
			if(isError){
				result=buildError(json);
			}else{
				result=buildSuccess(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("ResultBuilder", "解析result错误");
		}
		
		return result;
	}
	
	private static HttpResult buildSuccess(String json) {
		HttpResult result=new HttpResult();
		result.result=HttpResult.SUCCESS;
		// The full reply is kept unparsed, so callers read their own fields from jsonData.
		result.jsonData=json;
		return result;
	}

	private static HttpResult buildError(String json) throws JSONException {
		JSONObject jsonObject=new JSONObject(json);
		HttpResult result=new HttpResult();
		result.result=HttpResult.FAIL;
		// Both keys are required; if "error" is missing, JSONException reaches builder, which
		// returns null.
		result.errorCode=jsonObject.getInt("error_code");
		result.errorMessage=jsonObject.getString("error");
		return result;
	}
	
	public static String buildErrorJson(WeiboException e){
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("error_code", e.getStatusCode());
			jsonObject.put("error", e.getMessage());
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		return jsonObject.toString();
	}
	
	public static HttpResult buildErrorResult(WeiboException e) {
		HttpResult result=new HttpResult();
		result.result=HttpResult.FAIL;
		result.errorCode=e.getStatusCode();
		result.errorMessage=e.getMessage();
		return result;
	}
	
	/**
	 * Dialog failures get a fixed code that matches none of the WeiboConstants codes, so both
	 * message builders fall to their default text.
	 */
	public static HttpResult buildErrorResult(DialogError e) {
		HttpResult result=new HttpResult();
		result.result=HttpResult.FAIL;
		result.errorCode=0x05f5e100;
		result.errorMessage=e.getMessage();
		return result;
	}
	

	/**
	 * A null result gives the generic error text. Known codes get specific text, and any other
	 * code, including SAME_CONTENT or a SUCCESS result whose errorCode stays 0, gives the publish
	 * default.
	 */
	public static String buildPublishErrorMessage(Context context,HttpResult result) {
		String message=null;
		if(result==null){
			message=context.getString(R.string.weibo_error_default);
		}else{
			switch (result.errorCode) {
			case WeiboConstants.ErrorCode.ALREADY_FOLLOWED:
				message=context.getString(R.string.weibo_attension_error_already_followed);
				break;
			case WeiboConstants.ErrorCode.REPEAT_CONTENT:
				message=context.getString(R.string.weibo_publish_error_repeat_content);
				break;
			case WeiboConstants.ErrorCode.ACCORDING_ERROR:
				message=context.getString(R.string.weibo_error_account_error);
				break;
			case WeiboConstants.ErrorCode.AUTH_FAILD:
				message=context.getString(R.string.weibo_error_auth_faild);
				break;
			case WeiboConstants.ErrorCode.EXPIRED_TOKEN:
				message=context.getString(R.string.weibo_error_expired_token);
				break;

			default:
				message=context.getString(R.string.weibo_publish_error_default);
				break;
			}
		}
		return message;
	}
	
	/**
	 * Same mapping as for publishing, but REPEAT_CONTENT is not matched here, and unknown codes
	 * give the generic error text rather than the publish default.
	 */
	public static String buildAttensionErrorMessage(Context context,HttpResult result) {
		String message=null;
		if(result==null){
			message=context.getString(R.string.weibo_error_default);
		}else{
			switch (result.errorCode) {
			case WeiboConstants.ErrorCode.ALREADY_FOLLOWED:
				message=context.getString(R.string.weibo_attension_error_already_followed);
				break;
			case WeiboConstants.ErrorCode.ACCORDING_ERROR:
				message=context.getString(R.string.weibo_error_account_error);
				break;
			case WeiboConstants.ErrorCode.AUTH_FAILD:
				message=context.getString(R.string.weibo_error_auth_faild);
				break;
			case WeiboConstants.ErrorCode.EXPIRED_TOKEN:
				message=context.getString(R.string.weibo_error_expired_token);
				break;

			default:
				message=context.getString(R.string.weibo_error_default);
				break;
			}
		}
		return message;
	}

}
