/*
 * Builds request addresses for the call-log and activities servers for the signed-in account, and
 * asks the call-log server how many records it stores.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import org.json.JSONObject;

public class CalllogUtils {
	public static URIRoller getCalllogURIRoller(String path){
		LcpConfigHub seting =LcpConfigHub.init();
		LenovoId user = seting.getLenovoId();
		 // The account is re-read from the config hub on each call, so the roller reflects the
		 // current sign-in.
		 URIRoller r = new BizURIRoller(LDSUtil.getCalllogServer(), path, user,"sms.cloud.example");
		 return r ;
	}
	
	public static URIRoller getActiveURIRoller(String path){
        LcpConfigHub seting = LcpConfigHub.init();
        LenovoId user = seting.getLenovoId();
         URIRoller r = new BizURIRoller(LDSUtil.getActivitiesServer(), path, user,"contact.cloud.example");
         return r;
    }
	
	//云端总共有多少条数据
	public static int doQueryCloudCalllogNumber() {
		HttpRequestMachine httpRequestMachine = new HttpRequestMachine();
		try {
			String reponse = httpRequestMachine.getForText(CalllogUtils.getCalllogURIRoller("callhistory/api/total"));
			JSONObject jsonObject = new JSONObject(reponse);
			String result = jsonObject.getString(CalllogProtocol.KEY_RESULT);
			// Success requires "result" to equal the string "1"; any other value is only logged
			// and falls through to -1.
			if (result==null || !result.equals("1")) {
				LogUtil.e("CalllogUtil 返回结果错误,result:"+result);
			}
			else {
				// The count is read as a string and parsed, so a non-numeric value throws and ends
				// in the catch.
				int totalNumber = Integer.parseInt(jsonObject.getString(CalllogProtocol.KEY_DATA));
				return totalNumber;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		// -1 stands for every failure: a wrong result code, a missing key, bad JSON or a network
		// error, and callers cannot tell these apart.
		return -1;
	}

}
