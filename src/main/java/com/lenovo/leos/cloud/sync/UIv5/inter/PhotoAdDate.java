/*
 * Extends the ad request and response so that an object given by the caller travels with the
 * request and can be read back from the parsed response through getObject. Parsing itself is left
 * to InterAdData.
 */
package com.lenovo.leos.cloud.sync.UIv5.inter;

import android.content.Context;

import com.lenovo.base.lib.net.IInteraction;

import org.json.JSONObject;

public class PhotoAdDate extends InterAdData {
	private static final String TAG = "PhotoAdDate";
	private static final String LESTORE_PKNAME = "com.lenovo.leos.appstore";//乐商店包名

	public static class Request extends InterAdData.Request{
		private Object object;
		public Request(Context context, String mAdId, String mAdTag, int mVerNo, int channel, Object object) {
			super(context, mAdId, mAdTag,mVerNo,channel);
			this.object=object;
		}
		
		@Override
		public <T extends IInteraction.InterResponse> T layResponse() {
			// Each response receives the same object reference the request was built with.
			return (T) new Response(this,object);
		}
		
	}
	
	public static class Response extends InterAdData.Response{
		private Object object;
		
		public Object getObject() {
			return object;
		}
		
		public Response(AmsRequest request,Object object) {
			super(request);
			this.object=object;
		}

		@Override
		public void fromDataJson(final JSONObject dataJson) {
			super.fromDataJson(dataJson);
		}
	}
	
}
