/*
 * Static helpers that keep the shared pilot Config in step with the photo server list and that
 * install a track service. loadPilotParameter fetches a JSON config from the photo server when
 * nothing has been fetched yet or when the server list differs from the last one fetched. It then
 * writes the developer key id, key, app id and three host URI rollers into Config.DEFAULT.
 * lastPhotoServerUrls is the only state this check uses, and it is shared by every caller.
 */
package com.lenovo.leos.cloud.lcp.file.impl;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HostURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.track.TrackService;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.ObjectUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.Config;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public final class PilotUtils {

	/**
	 * Server list used for the last fetch; it stays null until a request has returned text, so
	 * needLoadServerConfig keeps asking for a fetch until then.
	 */
	private static String[] lastPhotoServerUrls;

	private PilotUtils() {
	}

	private static HttpRequestMachine httpMachine = new HttpRequestMachine();

	public static final int ERROR_PARAMS = 400;

	public static final int ERROR_NO_ALBUM = 405;

	public static final int ERROR_NO_SPACE = 403; // 没有空间

	public static final int ERROR_NETWORK = -1;

	public static final int ERROR_UNKNOWN = 417;

	public static void loadPilotParameter() throws IOException, AuthenticationException {
		if (needLoadServerConfig()) {
			JSONObject jso = fetchServerConfig();
			// optString does not throw when a key is missing, so any JSON object that parses is
			// applied without further checks.
			Config.DEFAULT.setDeveloperKid(jso.optString("keyid"));
			Config.DEFAULT.setDeveloperKey(jso.optString("key"));
			Config.DEFAULT.setAppId(jso.optString("appid"));
			Config.DEFAULT.setCosURIRoller(new HostURIRoller(LDSUtil.getNetDiskServer1()));
			Config.DEFAULT.setAirURIRoller(new HostURIRoller(LDSUtil.getNetDiskServer2()));
			Config.DEFAULT.setIocosURIRoller(new HostURIRoller(LDSUtil.getNetDiskServer3()));
		}
	}

	private static boolean needLoadServerConfig() {
		if (lastPhotoServerUrls == null) {
			return true;
		}
		// A changed photo server list forces a refetch so that the keys and rollers follow the
		// server in use.
		return !ObjectUtil.isEquals(LDSUtil.getPhotoServer(), lastPhotoServerUrls);
	}

	private static JSONObject fetchServerConfig() throws IOException, AuthenticationException {
		try {
			String[] photoServer = LDSUtil.getPhotoServer();
			LenovoId l = LcpConfigHub.init().getLenovoId();
			String router = "v2/netdisk/config";
			BizURIRoller roller = new BizURIRoller(photoServer, router, l,
					"photo.cloud.example");
			String jsontext = httpMachine.getForText(roller);
			// Recorded before the text is parsed, so later calls see this list as loaded even if
			// the parse below throws.
			lastPhotoServerUrls = photoServer;
			JSONObject jo = new JSONObject(jsontext);
			return jo;
		} catch (JSONException e) {
			// JSON errors become IOException carrying only the message, so callers handle a single
			// exception type for both network and format failures.
			throw new IOException(e.getMessage());
		} catch (IOException e) {
			throw e;
		}
	}

	public static synchronized void reaperRecord(String appid, int direction, long directionLength,
			String cosUrl, int airAddress) {
	}

	/**
	 * Any failure, including reflection errors, is logged and swallowed, which leaves whatever
	 * track service was set before unchanged.
	 */
	public static void initLenovoTrackService() {
		try {
			LcpConfigHub.init().setTrackService(getLenovoTrackService());
		} catch (Exception e) {
			LogUtil.w(e);
		}
	}

	private static TrackService getLenovoTrackService()
			throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		// The implementation is loaded by name at run time, and its static getInstance is invoked
		// with a null receiver.
		Class<?> TrackServiceImpl = Class
				.forName("com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl");
		TrackService trackService = (TrackService)TrackServiceImpl.getMethod("getInstance").invoke(null);
		return trackService;
	}

}
