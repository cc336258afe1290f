/*
 * Runs one version query on its own thread by fetching the given URL and posting the outcome to
 * the Handler. A non-empty body starting with "SUS-" is sent as the message object under the
 * new-version response code. Any other body, including null or empty, produces a message with no
 * object, and its code depends on the network type. With a null handler no message is sent, and a
 * null URL only logs an error.
 */
package com.lenovo.lps.sus.control;

import android.os.Handler;
import android.os.Message;
import com.lenovo.lps.sus.util.Logger;
import com.lenovo.lps.sus.util.NetUtil;
import com.lenovo.lps.sus.event.EventCode;

public class NewVersionQueryThread extends Thread {

	private Handler handler = null;
	
	private String url = null;
	
	public NewVersionQueryThread(Handler handler, String url) {
		this.handler = handler;
		this.url = url;
	}
	
	public void run() {
		
		if(url == null) {
			Logger.error("SUS", "myReqAppNewVersionURL == null!!");
			return;
		}
		
		String response = NetUtil.request(url, true, 5000);
		// The null and length checks run before startsWith, so a null body never reaches it.
		if(response != null && response.length() > 0 && response.startsWith("SUS-")){			
			
			if(handler != null){
				
				Message msg = new Message();
                msg.what = EventCode.getCode(EventCode.SUS_REQNEWAPPVERSION_RESPONE_EVENT);
                msg.obj = response;
                
                handler.sendMessage(msg);
			}
		} else {
			
			//The response is not a valid SUS reply
			if(response != null && (response == null || response.length() > 0)) {
				if (response.contains("<html>") || response.contains("<head>")) {
					//response body is an HTML page
				}
			}
			
			if(handler != null){
				Integer type = NetUtil.getNetworkType();
				Message msg = new Message();	            
                // A network type of exactly 1 is reported as network unavailable; any other type
                // is reported as a query exception.
                msg.what = type == 1 ? EventCode.getCode(EventCode.SUS_NETWORKUNAVAILABLE_EVENT) : EventCode.getCode(EventCode.SUS_QUERY_EXCEPTION_EVENT);
                msg.obj = null;
                handler.sendMessage(msg);                            
			}
		}
	}
}
