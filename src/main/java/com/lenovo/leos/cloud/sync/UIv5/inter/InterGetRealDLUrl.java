/*
 * Sends a GET to a caller-given URL, used whole as the host, then reads the "clickid" and
 * "dstlink" strings from the returned data JSON into public fields that callers read after
 * parsing.
 */
package com.lenovo.leos.cloud.sync.UIv5.inter;

import android.content.Context;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.net.IInteraction;

import org.json.JSONException;
import org.json.JSONObject;

public class InterGetRealDLUrl extends AmsInteraction{
	private static final String TAG="InterGetRealDLUrl";
	
	public static class Request extends AmsRequest_GET{
		private String url;
		
		public Request(Context context, String imgUrl){
			this.url = imgUrl;
		}
		
		@Override
		public String getHost() {
			return url;
		}

		@Override
		public String getApiPath() {
			return null;
		}

		@Override
		public <T extends IInteraction.InterResponse> T layResponse() {
			return (T) new Response(this);
		}

		@Override
		public String getParams() {
			return null;
		}

		@Override
		public String getRestParams() {
			return null;
		}
	}
	
	public static class Response extends AmsResponse{
		/**
		 * Stays null if the data JSON is null or the key is missing.
		 */
		public String clickid;
		public String dstlink;
		
		public Response(AmsRequest request) {
			super(request);
		}

		@Override
		public void fromDataJson(final JSONObject dataJson) {
			if(dataJson!=null){
				LogHelper.d(TAG, "Ad----fromDataJson.JsonData="+dataJson.toString());
				// getString throws when a key is absent, so a missing "clickid" leaves both fields
				// null, while a missing "dstlink" leaves only dstlink null.
				try {
					clickid=dataJson.getString("clickid");
					dstlink=dataJson.getString("dstlink");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
