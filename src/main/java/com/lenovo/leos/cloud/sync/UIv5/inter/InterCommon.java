/*
 * Defines a GET request whose whole address is the caller's URL string, and a response that only
 * logs the returned data JSON without keeping any of it.
 */
package com.lenovo.leos.cloud.sync.UIv5.inter;

import android.content.Context;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.net.IInteraction;

import org.json.JSONObject;

public class InterCommon extends AmsInteraction{
	private static final String TAG="InterCommon";
	
	public static class Request extends AmsRequest_GET{
		private String url;
		
		public Request(Context context, String imgUrl){
			// The URL is stored as given and returned whole as the host, so no separate API path
			// or parameters are supplied.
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
			// Each request is bound to a fresh Response built from itself.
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
		
		public Response(AmsRequest request) {
			super(request);
		}

		@Override
		public void fromDataJson(final JSONObject JsonData) {
			// Null data is ignored, so nothing is logged.
			if(JsonData!=null){
				LogHelper.d(TAG, "Ad----fromJson.JsonData="+JsonData.toString());
			}
		}
	}
	
}
