/*
 * Downloads the captcha image for a captcha id from the "uss" server URL given by PsServerInfo.
 * The request is tagged with the app's package, version and locale, and the image comes back as a
 * Drawable, or null.
 */
package com.lenovo.lsf.account;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;

import java.io.IOException;

class PsCaptServerToolkit {
	/**
	 * Builds "android:<package>-<versionName>", for example "android:com.example-1.2", and uses
	 * "unkown" as the version when the lookup throws.
	 */
	private static String getSource(final Context context) {
		final String packName = context.getPackageName();
		String versionName = "unkown";
		try {
			versionName = context.getPackageManager().getPackageInfo(packName, 0).versionName;
		} catch (Exception e) {
		}
		return new StringBuilder().append("android:").append(packName).append("-").append(versionName).toString();
	}
	private static String getLang(final Context context) {
		Configuration config = context.getResources().getConfiguration();
		// A locale such as en_US becomes en-US.
		String lang = config.locale.toString().replace('_', '-');
		return lang;
	}

	public static Drawable captGetImage(final Context context,
			final String captcha_id) {
		Drawable drawable = null;
		final String urlCaptServer = PsServerInfo.queryServerUrl(context, "uss");
		if (urlCaptServer != null) {
			// The scheme is switched from https to http before capt/1.2/getimage is appended with
			// the t, source and lang parameters.
			final String url = new StringBuilder().append(urlCaptServer.replace("https://", "http://")).append("capt/1.2/getimage?")
					.append("t=").append(captcha_id).append("&")
					.append("source=").append(getSource(context)).append("&")
					.append("lang=").append(getLang(context)).toString();
			PsPushHttpRequest mRequest = new PsPushHttpRequest(false);
			PsPushHttpReturn resp = mRequest.executeHttpGetInputStream(context, url);
			try {
				// Only HTTP 200 is decoded. Any other code, or a null server URL, returns null.
				// The stream is closed in finally in every case, and close errors are ignored.
				if (resp.code == 200) {
					drawable = Drawable.createFromStream(resp.stream, "");
				}
			} finally {
				if (resp.stream != null) {
					try {
						resp.stream.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return drawable;
	}
}
