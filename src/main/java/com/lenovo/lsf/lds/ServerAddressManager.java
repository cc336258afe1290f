/*
 * Resolves the list of server addresses for a service id. It first tries a cached ServerAddress
 * stored in shared preferences under a key built from the sid and locale. If that is missing or
 * expired, it asks the LDS server through QueryAddressRequest and saves a non-empty answer back to
 * the cache. If no addresses are found, it falls back to a built-in default URL for the mapped
 * sid, and otherwise returns null. The LDS host comes from its own preference file, or else from a
 * config file in another package with a matching signature.
 */
package com.lenovo.lsf.lds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lenovo.lsf.http.HttpClientManager;
import com.lenovo.lsf.http.RequestFailedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

import org.apache.http.client.HttpClient;

/**
 * Manager the ServerAddress
 * 
 */
public class ServerAddressManager {
	/**
	 * Used both to get and to shut down the HttpClient; HttpClientManager also appends the thread
	 * id, so both calls must run on the same thread to reach the same client.
	 */
	private static final String KEY_REQUEST_ADDRESS = "RequestServerAddress";
	private static final String TAG = "ServerAddressManager";
	private static final String NAME_LDS_CACHE = "lds.cache";
	private static final String KEY_LDS = "lds";

	/**
	 * Get the ServerAddress for SID
	 * 
	 * @param context
	 *            the Context.
	 * @param sid
	 *            The SID.
	 * @return the ServerAddress.
	 */
	public static String[] getServerAddresses(Context context, String sid) {
		// A null locale leaves the cache key without a locale suffix and sends no locale
		// parameter.
		return getServerAddresses(context, sid, null);
	}

	/**
	 * Get the ServerAddress for SID.
	 * 
	 * @param context
	 *            The Context.
	 * @param sid
	 *            The SID.
	 * @param locale
	 *            The Locale.
	 * @return The ServerAddress
	 */
	public static String[] getServerAddresses(Context context, String sid,
			Locale locale) {

		ServerAddress serverAddr = null;
		QueryAddressRequest stRequest = null;
		Log.d("ServerAddressManager.getServerAddresses", "sid=" + sid
				+ ", locale=" + locale);
		String city = null;
		// Built from the raw sid, not the mapped one: sid "pay" with locale en_US gives
		// "pay-address.cache.en_US". An empty city makes QueryAddressRequest skip its locale
		// parameter.
		String cacheKey = sid + "-address.cache";
		if (locale != null) {
			city = locale.toString();
			cacheKey = cacheKey + "." + city;
		} else {
			city = "";
		}
		serverAddr = ServerAddress.restore(context, cacheKey);
		Log.d("ServerAddressManager.getServerAddresses", "restore serverAddr="
				+ serverAddr);

		// A restored entry with no TTL never counts as expired, so it is never refreshed here.
		if (serverAddr == null || serverAddr.isExpired()) {
			try {
				HttpClient httpClient = HttpClientManager
						.getHttpClient(KEY_REQUEST_ADDRESS);
				stRequest = new QueryAddressRequest(httpClient, context,
						getSid(sid), city);

				// Use the cached LDS server first, then the one from the
				// changed service.
				String ldsServer = getCachedLds(context);
				Log.d("ServerAddressManager.getServerAddresses",
						"getCachedLds=" + ldsServer);
				// The changed-server config is read only while no LDS host is cached, and a found
				// host is cached, so later edits to that file are not picked up.
				if (ldsServer == null) {
					ldsServer = getChangeServerAddress(context);
					Log.d("ServerAddressManager.getServerAddresses",
							"getChangeServerAddress=" + ldsServer);
					if (ldsServer != null) {
						setCachedLds(context, ldsServer);
					}
				}
				if (ldsServer != null) {
					stRequest.setLdsDefault(ldsServer);
				}
				Log.d("ServerAddressManager.getServerAddresses",
						"stRequest.execute : ldsServer=" + ldsServer);
				// Returns true only on status 200. A 4xx response returns false after logging, and
				// other statuses throw. On success serverAddr may become null if the response held
				// no Address elements.
				if (stRequest.execute(false)) {
					serverAddr = stRequest.getServerAddress();
					// Save updated address to cache file
					if (serverAddr != null
							&& serverAddr.getAddresses().size() > 0) {
						serverAddr.save(context, cacheKey);
					}
				}
			} catch (RequestFailedException e) {
				Log.e("ServerAddressManager.getServerAddresses", e.getMessage());
			} finally {
				// Closes the client after every lookup, so each refresh opens a new connection
				// manager.
				HttpClientManager.shutdown(KEY_REQUEST_ADDRESS);
			}
		}

		// If the refresh failed or returned false, serverAddr still holds the restored, possibly
		// expired, entry, and that stale list is returned.
		if (serverAddr != null && serverAddr.getAddresses().size() > 0) {
			Log.d("ServerAddressManager.getServerAddresses",
					"return server address=" + serverAddr);
			return serverAddr.getAddress();
		} else {
			// Defaults are looked up by mapped sid: "pay" becomes "rpay001" and gets its https
			// default. Sids with no entry lead to null.
			String defaultUrl = getDefalutUrl(getSid(sid));
			Log.d("ServerAddressManager.getServerAddresses", "getDefalutUrl="
					+ defaultUrl);
			if (defaultUrl != null) {
				return new String[] { defaultUrl };
			}
		}

		return null;
	}

	/**
	 * Get the ServerAddress for SID.
	 * 
	 * @param context
	 *            The Context.
	 * @param sid
	 *            The SID.
	 * @return The First ServerAddress.
	 */
	public static String getServerAddress(Context context, String sid) {
		String[] addrs = getServerAddresses(context, sid, null);
		if (addrs != null) {
			// A non-null result from getServerAddresses always has at least one element, either
			// from a non-empty address list or the single default.
			return addrs[0];
		} else {
			return null;
		}
	}

	/**
	 * Get the ServerAddress for SID and Locale.
	 * 
	 * @param context
	 *            The Context.
	 * @param sid
	 *            The SID.
	 * @param locale
	 *            The Locale.
	 * @return The First ServerAddress.
	 */
	public static String getServerAddress(Context context, String sid,
			Locale locale) {
		String[] addrs = getServerAddresses(context, sid, locale);
		if (addrs != null) {
			return addrs[0];
		} else {
			return null;
		}
	}

	/**
	 * Get the new SID
	 * 
	 * @param id
	 *            the SID.
	 * @return SID. default: id.
	 */
	private static String getSid(String id) {
		String sid = id;
		// Ids not listed pass through unchanged, so callers may also pass already-mapped sids such
		// as "rapp001".
		if ("rwebdsk".equals(id)) {
			sid = "rpbs001";
		} else if ("rfw0001".equals(id)) {
			sid = "rfus001";
		} else if ("pay".equals(id)) {
			sid = "rpay001";
		} else if ("psb".equals(id)) {
			sid = "rpsb001";
		} else if ("prw".equals(id)) {
			sid = "rpsbrow";
		} else if ("uss".equals(id)) {
			sid = "russ001";
		} else if ("wth".equals(id)) {
			sid = "rwthr01";
		}
		return sid;
	}

	/**
	 * Get the default Provider's Url.
	 * 
	 * @param sid
	 *            The sid of Provider.
	 * @return the URL.
	 */
	private static String getDefalutUrl(String sid) {
		String url = null;
		if ("rpbs001".equals(sid)) {
			url = "http://pbs.vendor.example/";
		} else if ("rfus001".equals(sid)) {
			url = "http://fus.vendor.example/";
		} else if ("rpay001".equals(sid)) {
			url = "https://pay.vendor.example/";
		} else if ("rpsb001".equals(sid)) {
			url = "http://psb.vendor.example/";
		} else if ("rpsbrow".equals(sid)) {
			url = "http://prw.vendor.example/";
		} else if ("russ001".equals(sid)) {
			url = "https://uss.vendor.example/";
		} else if ("rwthr01".equals(sid)) {
			url = "http://wth.vendor.example/";
		} else if ("rapp001".equals(sid)) {
			url = "http://ams.vendor.example/";
		} else if ("russpid".equals(sid)) {
			url = "http://uss-pid.vendor.example/";
		}
		return url;
	}

	// LDS server changed
	private static final String LDS_CONFIG_NAME = "lds.cfg";

	private static String getChangeServerAddress(Context context) {
		BufferedReader bReader = null;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(
					"com.lenovo.ChangeServerAddress",
					PackageManager.GET_META_DATA);
			// The other package's config is used only if it is signed with the same certificate as
			// this app.
			if (pm.checkSignatures(context.getPackageName(),
					appInfo.packageName) != PackageManager.SIGNATURE_MATCH) {
				return null;
			}
			// Only the first line of the file is read, taken as the LDS host without trimming.
			String path = appInfo.dataDir + "/files/" + LDS_CONFIG_NAME;
			File file = new File(path);
			if (!file.exists()) {
				return null;
			}
			bReader = new BufferedReader(new FileReader(file));
			String line;
			if ((line = bReader.readLine()) != null) {
				Log.d(TAG, "Changed to LDS server:" + line);
				return line;
			}
		} catch (Exception e) {
			// NameNotFoundException
		} finally {
			try {
				if (bReader != null) {
					bReader.close();
				}
			} catch (Exception e) {
			}
		}
		// Reached when the file is empty or any exception occurs, including the package not being
		// installed.
		return null;
	}

	public static String getCachedLds(Context context) {
		try {
			SharedPreferences sp = context.getSharedPreferences(NAME_LDS_CACHE,
					Context.MODE_PRIVATE);
			// The LDS host is returned as stored, including an empty string; null means no host
			// has been saved.
			if (!sp.contains(KEY_LDS)) {
				return null;
			}
			String lds = sp.getString("lds", null);
			if (lds != null) {
				Log.d(TAG, "Cached LDS server:" + lds);
			}
			return lds;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the commit result, or false if getting or writing the preferences throws.
	 */
	public static boolean setCachedLds(Context context, String lds) {
		try {
			SharedPreferences sp = context.getSharedPreferences(NAME_LDS_CACHE,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(KEY_LDS, lds);
			return editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
