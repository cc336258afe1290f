/*
 * Asks the notification-check endpoint whether a notification is due for an event code, and turns
 * the returned data JSON into a NotifyData. The request sends the event, device id, optional extra
 * info and device model as a query string. The response builds a new NotifyData each time it gets
 * non-null data.
 */
package com.lenovo.leos.cloud.sync.UIv5.inter;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.device.DeviceInfo;
import com.lenovo.base.lib.net.IInteraction;
import com.lenovo.base.lib.uss.PsDeviceInfo;
import com.lenovo.leos.cloud.sync.UIv5.NotifyData;

import org.json.JSONObject;

public class InterNotifyData extends AmsInteraction{
	private static final String TAG="InterNotifyData";
	private static final String LESTORE_PKNAME = "com.lenovo.leos.appstore";//乐商店包名
	
	public static class Request extends AmsRequest_GET{
		private String extInfo;
		private int evt=0;
		private Context context;
		
		public Request(int evt, String extInfo){
			this.extInfo = extInfo;
			this.evt = evt;
		}
		
		@Override
		public String getRestParams() {
			String imei = PsDeviceInfo.getDeviceId(TheApp.getApp());
			// Example: evt 3 with empty extInfo gives "evt=3&imei=<device id>&model=<model>"; a
			// non-empty extInfo is added as given between imei and model.
			String params = "evt="+evt;
			params +="&imei="+imei;
			if(!TextUtils.isEmpty(extInfo)){
				params +="&extInfo="+extInfo;
			}
			params += "&model=" + DeviceInfo.getDeviceModel();
			return params;
		}
		
		@Override
		public String getApiPath() {
			return "/omsapi/v1/notificationcheck";
		}

		@Override
		public <T extends IInteraction.InterResponse> T layResponse() {
			return (T) new Response(this);
		}

	}
	
	public static class Response extends AmsResponse{
		/**
		 * Protected so subclasses can fill more fields after this class creates the object; stays
		 * null until non-null data arrives.
		 */
		protected NotifyData notiData;
		
		public Response(AmsRequest request) {
			super(request);
		}

		public NotifyData getNotiData(){
			return notiData;
		}
		
		@Override
		public void fromDataJson(final JSONObject dataJson) {
			if(dataJson!=null){
				LogHelper.d(TAG, "Notify----fromJson.dataJson="+dataJson.toString());
				NotifyData data=new NotifyData();
				// Assigned before the fields are set, so if a setter throws, the caught exception
				// still leaves a partly filled object in place.
				notiData = data;
				try {
					// optString gives an empty string for a missing key, optBoolean gives false,
					// and optInt gives the stated 0.
					data.setNotiId(dataJson.optString("notiId"));
					data.setNeedNoti(dataJson.optBoolean("needNoti"));
					data.setIconUrl(dataJson.optString("iconUrl"));
					data.setTargetUrl(dataJson.optString("targetUrl"));
					data.setMainTitle(dataJson.optString("mainTitle"));
					data.setSecdTitle(dataJson.optString("secdTitle"));
					data.setBtnText(dataJson.optString("btnText"));
					data.setEvt(dataJson.optInt("evt",0));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
