/*
 * Reports a task result event to TrackServiceImpl on the track thread pool and adds a connectivity
 * diagnosis to network failures. track stamps the arguments into a TaskEventTrackInfo and queues a
 * Runnable. The Runnable fills slots 1–2, then on a network error or 404 refreshes the shared
 * NetworkTrackInfo through isNeedCheck and checkNetwork and copies it into slots 3–5; on an auth
 * error it adds the version in slot 3. Because the snapshot is shared with AsyncExternalTrackUtil,
 * one probe serves every failure created before it.
 */
package com.lenovo.leos.cloud.lcp.common.track;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;

import com.lenovo.leos.cloud.lcp.common.httpclient.AuthorizationUtil;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus40XException;
import com.lenovo.leos.cloud.lcp.common.util.BackgroundTaskUtil;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class AsyncTaskEventTrackUtil {

	private static final int READ_BYTE_LENGTH = 500;
	private static final String urlBaidu = "http://www.baidu.com";
	private static final String urlLenovo = "http://app.lenovo.com/";
	private static final String URL_LESYNC = "https://pimapi.lenovomm.com/pimapi/checknetwork";

	private static final int TIME_OUT = 10000;

	/**
	 * Latest connectivity snapshot; it is null until the first check, and it is written under the
	 * class lock but read without it.
	 */
	private static NetworkTrackInfo networkInfo;

	/**
	 * Replaces the snapshot with one stamped now; that timestamp is what isNeedCheck compares
	 * event times against.
	 */
	private static void setTrackNetworkInfo(String networkType, String netWorkStatus) {
		synchronized (AsyncTaskEventTrackUtil.class) {
			synchronized (AsyncTaskEventTrackUtil.class) {
				networkInfo = new NetworkTrackInfo(networkType, netWorkStatus);
			}
		}
	}

	private static NetworkTrackInfo getTrackNetworkInfo() {
		return networkInfo;
	}

	/**
	 * The event time is taken here at call time, not when the pool runs it, so queue delay does
	 * not change how isNeedCheck orders the event against snapshots.
	 */
	public static void track(String event, int resultCode, int cost, int number, String urlStr,String rootCauseMsg) {
		TrackThreadPoolExecutor.getInstance().execute(
				getRunnable(new TaskEventTrackInfo(event, resultCode, cost, number, urlStr,rootCauseMsg)));
	}

	private static Runnable getRunnable(final TaskEventTrackInfo trackInfo) {
		return new Runnable() {
			public void run() {
				ParamMap paramMap = new ParamMap();
				try {
					paramMap.put(1, "userName", LSFUtil.getUserName());
					paramMap.put(2, "dataNumber", trackInfo.getNumber());
					if (ResultCodeUtil.isResultNetErr(trackInfo.getResultCode())
							|| 404 == trackInfo.getResultCode()) {
						if (isNeedCheck(trackInfo)) {
							checkNetwork(trackInfo);
						}
						paramMap = addNetwordErrorParam(paramMap, trackInfo);
					} else if (ResultCodeUtil.isAuthError(trackInfo.getResultCode())){
						String lsfApkVersion =AuthorizationUtil.getLenovoIdApkVersion();
						int index1 = 3;
						paramMap.put(index1, "lsfApkVersion", lsfApkVersion);
						paramMap.putExtra("lsfApkVersion", lsfApkVersion);
					}
				} catch (Exception e) {
					 // A failure while building params is only logged; the finally block still
					 // reports the event.
					 LogUtil.w(e);
				} finally {
					TrackServiceImpl.getInstance().trackEvent(trackInfo.getEvent(), String.valueOf(trackInfo.getResultCode()),
							trackInfo.getCost(), paramMap);
					BackgroundTaskUtil.getInstance().decreaseBackgroundTask();
				}
			}
		};
	}

	/**
	 * Returns true when there is no snapshot yet or the event is newer than it. For example, an
	 * event stamped at 1000 ms against a snapshot from 900 ms triggers a new probe, while a
	 * snapshot from 1200 ms is reused.
	 */
	protected static boolean isNeedCheck(TaskEventTrackInfo trackInfo) {
		NetworkTrackInfo info = getTrackNetworkInfo();
		if (info == null) {
			return true;
		} else {
			if (trackInfo.getTime() > info.getTime()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the type check and up to three HTTP probes synchronously on the pool thread, each with
	 * TIME_OUT; the trackInfo argument is not read.
	 */
	protected static void checkNetwork(TaskEventTrackInfo trackInfo) {
		setTrackNetworkInfo(getNetwordType() + "", getNetwordStatus() + "");
	}

	/**
	 * Needs a snapshot to exist; this holds after the isNeedCheck and checkNetwork step, because
	 * isNeedCheck returns true on null. Slot 5 joins the URL and root cause, so "u" and "timeout"
	 * become "u --- timeout", and a null cause appears as "null".
	 */
	protected static ParamMap addNetwordErrorParam(ParamMap paramMap, TaskEventTrackInfo trackInfo) {
		int index = 3;
		paramMap.put(index, "networkStatus", getTrackNetworkInfo().getStatus());
		int index1 = 4;
		paramMap.put(index1, "networkType", getTrackNetworkInfo().getType());
		int index2 = 5;
		String urlString = trackInfo.getUrlStr() + " --- " + trackInfo.getRootCauseMsg();
		paramMap.put(index2, "failedUrl", urlString);
		paramMap.putExtra("failedUrl", urlString);
		paramMap.putExtra("networkType", getTrackNetworkInfo().getType());
		paramMap.putExtra("networkStatus", getTrackNetworkInfo().getStatus());

		return paramMap;
	}

	/**
	 * Packs two bits: bit 1 means connected and bit 0 means Wi-Fi. A connected Wi-Fi network gives
	 * 1, then shifts to 2, then becomes 3; a connected non-Wi-Fi network gives 2; a disconnected
	 * Wi-Fi network gives 1; no active network gives 0.
	 */
	private static int getNetwordType() {
		int type = 0;
		ConnectivityManager connectivity = (ConnectivityManager) ContextUtil.getContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkinfo = connectivity.getActiveNetworkInfo();
		if (networkinfo != null) {
			if (networkinfo.isConnected()) {
				type = type | 1;
			}
			type = type << 1;
			if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
				type = type | 1;
			}
		}
		return type;
	}

	/**
	 * Bit 1 means the first probe URL answered, bit 0 means the second answered, and bit 2 means
	 * the check URL answered. For example, if the first answers and the second fails, the status
	 * is 2, which becomes 6 when the check URL also answers.
	 */
	private static int getNetwordStatus() {
		int status = 0;
		byte[] bytesLenovo = null;
		byte[] bytesBaidu = null;
		HttpRequestMachine machine = new HttpRequestMachine();
		try {
			HttpResponse response = machine.get(new URIRoller.DefaultURIRoller(urlLenovo), TIME_OUT);
			bytesLenovo = readBytesFromResponse(response, READ_BYTE_LENGTH);
			// Set once get returns, even if reading the body failed, because readBytesFromResponse
			// swallows its own IOException and returns null.
			status = status | 1;
		} catch (IOException e) {
			LogUtil.w(e);
		}
		status = status << 1;

		try {
			HttpResponse response = machine.get(new URIRoller.DefaultURIRoller(urlBaidu), TIME_OUT);
			bytesBaidu = readBytesFromResponse(response, READ_BYTE_LENGTH);
			status = status | 1;
		} catch (IOException e) {
			LogUtil.w(e);
		}
		// Both probes answering with identical first 500 bytes reports 0. This includes both reads
		// returning null, since Arrays.equals treats two nulls as equal.
		if (!(status == 3 && Arrays.equals(bytesLenovo, bytesBaidu))) {
			// The check URL is tried only if at least one earlier probe answered; when both fail,
			// the status stays 0.
			if (status > 0) {

				try {
					HttpResponse response = machine.get(new URIRoller.DefaultURIRoller(URL_LESYNC), TIME_OUT);
					readBytesFromResponse(response, READ_BYTE_LENGTH);
					status = status | 4;
				} catch (HttpStatus40XException e) {
					LogUtil.w(e);
					status = status | 4;
				} catch (IOException e) {
					LogUtil.w(e);
				}
			}
		} else {
			return 0;
		}

		return status;
	}

	/**
	 * Reads at most length bytes of the possibly gzipped body. It returns null if reading fails
	 * and always closes the stream.
	 */
	private static byte[] readBytesFromResponse(HttpResponse response, int length) {
		InputStream input = null;
		byte[] bytes = null;
		try {
			input = getUnzipedContent(response);
			bytes = IOUtil.readBytes(input, length, true);
		} catch (IOException e) {
			LogUtil.e(e);
		} finally {
			IOUtil.close(input);
		}
		return bytes;
	}

	/**
	 * AndroidHttpClient.getUngzippedContent wraps the entity stream in a gzip decoder when the
	 * entity declares gzip encoding, and otherwise returns it as is.
	 */
	private static InputStream getUnzipedContent(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		return AndroidHttpClient.getUngzippedContent(entity);
	}
}
