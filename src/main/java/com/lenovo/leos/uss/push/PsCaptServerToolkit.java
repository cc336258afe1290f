/*
 * Fetches a captcha image as a Drawable: the service base URL from Utility is switched to http,
 * and the captcha id, app source and locale are appended as query parameters. Returns null when no
 * base URL is configured or the response status is not 200.
 */
package com.lenovo.leos.uss.push;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;

import com.lenovo.leos.cloud.sync.common.util.Utility;

public class PsCaptServerToolkit {

	private static String getSource(Context context) {
		String name = context.getPackageName();
		String version = "unkown";
		try {
			version = context.getPackageManager().getPackageInfo(name, 0).versionName;
		} catch (Exception e) {
			// keep default version
		}
		return "android:" + name + "-" + version;
	}

	private static String getLang(Context context) {
		Configuration configuration = context.getResources().getConfiguration();
		// The locale's underscore becomes a hyphen, so "en_US" becomes "en-US".
		String lang = configuration.locale.toString().replace('_', '-');
		return lang;
	}

	public static Drawable captGetImage(Context context, String captcha_id) {
		String server = Utility.getUSSUrl(context);
		if (server == null) {
			return null;
		}
		server = server.replace("https://", "http://");
		String url = server + "capt/1.2/getimage?t=" + captcha_id + "&source=" + getSource(context) + "&lang=" + getLang(context);
		
		PsPushHttpRequest mRequest = new PsPushHttpRequest(false);
		PsPushHttpReturn ret = mRequest.executeHttpGetInputStream(context, url);
		if (ret.code == 200) {
			// drawable憋屈的不支持超时
			return Drawable.createFromStream(ret.stream, "");
		} else {
			return null;
		}
	}

}
