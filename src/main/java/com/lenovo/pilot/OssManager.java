package com.lenovo.pilot;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OssManager {

	/**
	 * These are mutable statics, so setBaseUrl and setTestEnv change the hosts for every
	 * OssManager instance.
	 */
	private static String URL_BASE = "https://storage.example/v2";
	private static String CONNECTOR_URL = "https://auth.example/v1/app/connector";
	private static String SESSION_URL = "https://auth.example/v1/app/session";

	private static String URL_BASE_DEBUG = "https://storage-test.example/v2";
	private static String CONNECTOR_URL_DEBUG = "https://auth-test.example/v1/app/connector";
	private static String SESSION_URL_DEBUG = "https://auth-test.example/v1/app/session";

	/**
	 * connectorId, developerKid and developerKey are set at login and reused by every 401 renewal.
	 * sessionId is the value sent in the authorization header.
	 */
	private String connectorId = null;
	private String sessionId = null;
	private String developerKid = null;
	private String developerKey = null;
	private static final String TAG = "OSSManager";
	/**
	 * This is the message of the IOException thrown when the helper returns no response at all.
	 * HTTP failures use the numeric status code as the message instead.
	 */
	private final static String NET_ERROR = "-1";

	/**
	 * set base url
	 * 
	 * @param cosHost
	 *            optional
	 * @param airHost
	 *            optional
	 */
	public static void setBaseUrl(String cosHost, String airHost) {
		URL_BASE = cosHost + "/v2";
		CONNECTOR_URL = airHost + "/v1/app/connector";
		SESSION_URL = airHost + "/v1/app/session";

	}

	/*
	 * set device type: s760 or not
	 */
	public static void setDeviceType(boolean isDeviceS760) {
		HttpHelper.setDeviceS760(isDeviceS760);
	}

	/**
	 * Neither part is encoded, so a key containing '/' or '?' changes the path or starts a query
	 * string.
	 */
	public static String buildUrl(String projectId, String spaceName) {
		return URL_BASE + "/object/" + projectId + "/" + spaceName;
	}

	public static String buildUrl() {
		return URL_BASE + "/object";
	}

	/**
	 * Also static. Whichever of setTestEnv and setBaseUrl runs last decides the hosts.
	 */
	public static void setTestEnv() {
		URL_BASE = URL_BASE_DEBUG;
		CONNECTOR_URL = CONNECTOR_URL_DEBUG;
		SESSION_URL = SESSION_URL_DEBUG;
	}

	/**
	 * Login by normal
	 * 
	 * @param user
	 *            account of the user, required
	 * @param pwd
	 *            password of the user, required
	 * @param keyId
	 *            key of developer, required
	 * @param keySecret
	 *            secret key of developer required
	 * 
	 * @param appid
	 *            application id, required
	 * @param appSpecForShape2D
	 *            Application specification for 2D rendering, required
	 * @param businessFlag
	 *            workspace, required
	 * @return 0 on success
	 * @throws IOException
	 */
	public int loginByNormal(String user, String pwd, String keyId, String keySecret, String appid,
			String appSpecForShape2D, String businessFlag) throws IOException {
		// Login failures surface as an IOException whose message is the status code, or "-1" when
		// there was no response.
		int status = pilotByNormal(user, pwd, keyId, keySecret, appid, appSpecForShape2D, businessFlag);
		return status;
	}

	/**
	 * Login by Lenovo id
	 * 
	 * @param lenovoid
	 *            account of Lenovo Id,required
	 * @param token
	 *            token of Lenovo Id
	 * @param keyId
	 *            key of developer, required
	 * @param keySecret
	 *            secret key of developer required
	 * 
	 * @param appid
	 *            application id, required
	 * @param appSpecForShape2D
	 *            Application specification for 2D rendering, required
	 * @param businessFlag
	 *            workspace, required
	 * @return 0 on success
	 * @throws IOException
	 */
	public int logintByLenovoId(String lenovoid, String token, String keyId, String keySecret, String appid,
			String appSpecForShape2D, String businessFlag) throws IOException {
		int status = pilotByLenovoId(lenovoid, token, keyId, keySecret, appid, appSpecForShape2D, businessFlag);
		return status;
	}

	/**
	 * Create object
	 * 
	 * @param projectId
	 *            Bucket space name used to store object
	 * @param key
	 *            unique id of file
	 * @param callbackObj
	 *            Callback data, optional
	 * @return fields of the created object
	 * @throws IOException
	 * 
	 */
	public Map<String, String> createObject(String projectId, String key, Object callbackObj) throws IOException {
		Map<String, String> status = null;
		String sessionId = getAuthorization();

		String url = null;
		// With no key, the POST goes to the bucket alone and no object_key is sent.
		if (key == null) {
			url = URL_BASE + "/bucket/" + projectId;
		} else {
			// Only the key is encoded, as a query value: "a b/c" becomes "a+b%2Fc". projectId goes
			// into the path unencoded.
			String privacyUrl = URLEncoder.encode(key, "utf-8");
			url = URL_BASE + "/bucket/" + projectId + "?object_key=" + privacyUrl;
		}
		status = createObj(url, sessionId, callbackObj);
		return status;
	}

	/**
	 * Read file
	 * 
	 * @param projectId
	 *            Bucket space name used to store object
	 * @param key
	 *            Unique id of file
	 * @param outputStream
	 *            Write the output stream
	 * @param length
	 *            File size
	 * @param param
	 *            Download additional parameters
	 * @param Listener
	 *            Callback listener
	 * @param callbackObj
	 *            Callback data
	 */
	public void readObject(String projectId, String key, OutputStream outputStream, long length,
			Map<String, String> param, OssManagerListener Listener, Object callbackObj) throws IOException {

		String sessionId = getAuthorization();

		String url = null;
		// A null param and an empty param both give a URL with no '?'.
		if (param == null) {
			url = buildUrl(projectId, key);
		} else if (param.isEmpty()) {
			url = buildUrl(projectId, key);
		} else {
			String params = paramToString(param);
			url = buildUrl(projectId, key) + "?" + params;
		}

		getObject(url, sessionId, outputStream, length, Listener, callbackObj);
	}

	/**
	 * Read file
	 * 
	 * @param url
	 *            Unique address for file download
	 * @param outputStream
	 *            Write the output stream
	 * @param length
	 *            File size
	 * @param param
	 *            Download additional parameters
	 * @param Listener
	 *            Callback listener
	 * @param callbackObj
	 *            Callback data
	 */
	public void readObject(String url, OutputStream outputStream, long length, Map<String, String> param,
			OssManagerListener Listener, Object callbackObj) throws IOException {

		String sessionId = getAuthorization();
		if (param != null) {
			if (!param.isEmpty()) {
				String params = paramToString(param);
				url = url + "?" + params;
			}

		}

		getObject(url, sessionId, outputStream, length, Listener, callbackObj);
	}

	/**
	 * Write object
	 * 
	 * @param projectId
	 *            Bucket space name used to store object
	 * @param key
	 *            Unique id of file
	 * @param mimeType
	 *            File MimeType , Such as: image / png image / jpeg
	 * @param inputStream
	 *            Read the input stream
	 * @param length
	 *            File size
	 * @param Listener
	 *            Callback listener , required
	 * @param callbackObj
	 *            Callback function , optional
	 * @param root
	 *            Callback content , optional
	 */
	public void writeObject(String projectId, String key, String mimeType, InputStream inputStream, long length,
			OssManagerListener Listener, Object callbackObj, Object root) throws IOException {
		String sessionId = getAuthorization();

		String url = null;
		CallbackData userCallbackData = null;
		if (root != null) {
			// root must be a CallbackData or null; any other type fails with ClassCastException.
			// Its getData() map must be non-null, because paramToString iterates over it.
			userCallbackData = (CallbackData) root;
		}
		if (userCallbackData == null) {
			url = buildUrl(projectId, key);
		} else {
			String params = paramToString(userCallbackData.getData());
			if (params != null) {
				url = buildUrl(projectId, key) + "?" + params;
			} else {
				url = buildUrl(projectId, key);
			}
		}

		putObject(url, mimeType, sessionId, inputStream, length, Listener, callbackObj, root);
	}

	/**
	 * Write object
	 * 
	 * @param url
	 *            Unique address for file download
	 * @param mimeType
	 *            File MimeType , Such as: image / png image / jpeg
	 * @param inputStream
	 *            Read the input stream
	 * @param length
	 *            File size
	 * @param Listener
	 *            Callback listener , required
	 * @param callbackObj
	 *            Callback function , optional
	 * @param root
	 *            Callback content , optional
	 */
	public void writeObject(String url, String mimeType, InputStream inputStream, long length,
			OssManagerListener Listener, Object callbackObj, Object root) throws IOException {

		String sessionId = getAuthorization();
		CallbackData userCallbackData = null;
		if (root != null) {
			userCallbackData = (CallbackData) root;
		}
		if (userCallbackData != null) {
			String params = paramToString(userCallbackData.getData());
			if (params != null) {
				url = url + "?" + params;
			}
		}

		putObject(url, mimeType, sessionId, inputStream, length, Listener, callbackObj, root);

	}

	/**
	 * Write object by chunk
	 * 
	 * @param projectId
	 *            Bucket space name used to store object
	 * @param key
	 *            Unique id of file
	 * @param mimeType
	 *            File MimeType , Such as: image / png image / jpeg
	 * @param inputStream
	 *            Read the input stream
	 * @param length
	 *            File size
	 * @param offset
	 *            The beginning offset of each shard
	 * @param Listener
	 *            Callback listener , required
	 * @param callbackObj
	 *            Callback function , optional
	 * @param root
	 *            Callback content , optional
	 */

	public void writeObjectByChunk(String projectId, String key, String mimeType, InputStream inputStream, long length,
			long offset, OssManagerListener Listener, Object callbackObj, Object root) throws IOException {
		String sessionId = getAuthorization();
		CallbackData userCallbackData = null;
		if (root != null) {
			userCallbackData = (CallbackData) root;
		}

		String url = null;
		if (userCallbackData == null) {
			url = buildUrl(projectId, key);
		} else {
			String params = paramToString(userCallbackData.getData());
			if (params != null) {
				url = buildUrl(projectId, key) + "?" + params;
			} else {
				url = buildUrl(projectId, key);
			}
		}

		putObjectByChunk(url, mimeType, sessionId, inputStream, length, offset, Listener, callbackObj, root);
	}

	/**
	 * Write object by chunk
	 * 
	 * @param url
	 *            Unique address for file download
	 * @param mimeType
	 *            File MimeType , Such as: image / png image / jpeg
	 * @param inputStream
	 *            Read the input stream
	 * @param length
	 *            File size
	 * @param offset
	 *            The beginning offset of each shard
	 * @param Listener
	 *            Callback listener , required
	 * @param callbackObj
	 *            Callback function , optional
	 * @param root
	 *            Callback content , optional
	 */
	public void writeObjectByChunk(String url, String mimeType, InputStream inputStream, long length, long offset,
			OssManagerListener Listener, Object callbackObj, Object root) throws IOException {
		String sessionId = getAuthorization();
		CallbackData userCallbackData = null;
		if (root != null) {
			userCallbackData = (CallbackData) root;
		}
		if (userCallbackData != null) {
			String params = paramToString(userCallbackData.getData());
			if (params != null) {
				url = url + "?" + params;
			}
		}
		putObjectByChunk(url, mimeType, sessionId, inputStream, length, offset, Listener, callbackObj, root);
	}

	/**
	 * Commit object by chunk
	 * 
	 * @param projectId
	 *            Bucket Space Name
	 * @param key
	 *            Unique id of file
	 * @param mimeType
	 *            File MimeType ,Such as: image / png image / jpeg
	 * @param root
	 *            Callback content
	 */
	public void commitObjectByChunk(String projectId, String key, String mimeType, Object root) throws IOException {
		String sessionId = getAuthorization();

		CallbackData userCallbackData = null;
		if (root != null) {
			userCallbackData = (CallbackData) root;
		}
		String url = null;
		if (userCallbackData == null) {
			url = buildUrl(projectId, key);
		} else {
			String params = paramToString(userCallbackData.getData());
			if (params != null) {
				url = buildUrl(projectId, key) + "?" + params;
			} else {
				url = buildUrl(projectId, key);
			}
		}

		commitObject(url, mimeType, sessionId, root);
	}

	/**
	 * Commit object by chunk
	 * 
	 * @param url
	 *            Unique address for file download
	 * @param mimeType
	 *            File MimeType ,Such as: image / png image / jpeg
	 * @param root
	 *            Callback content
	 */
	public void commitObjectByChunk(String url, String mimeType, Object root) throws IOException {
		String sessionId = getAuthorization();
		CallbackData userCallbackData = null;
		if (root != null) {
			userCallbackData = (CallbackData) root;
		}
		if (userCallbackData != null) {
			String params = paramToString(userCallbackData.getData());
			if (params != null) {
				url = url + "?" + params;
			}
		}

		commitObject(url, mimeType, sessionId, root);
	}

	/**
	 * Read object by chunk
	 * 
	 * @param url
	 *            Unique address for file download
	 * @param outputStream
	 *            Write the output stream
	 * @param offset
	 *            The beginning offset of each shard
	 * @param length
	 *            File size
	 * @param param
	 *            Download additional parameters
	 * @param Listener
	 *            Callback listener , required
	 * @param callbackObj
	 *            Callback function , optional
	 */
	public void readObjectByChunk(String url, OutputStream outputStream, long offset, long length,
			Map<String, String> param, OssManagerListener Listener, Object callbackObj) throws IOException {
		String sessionId = getAuthorization();
		if (param != null && !param.isEmpty()) {
			String params = paramToString(param);
			url = url + "?" + params;
		}

		getObjectByChunk(url, sessionId, outputStream, offset, length, Listener, callbackObj);
	}

	/**
	 * Read object by chunk
	 * 
	 * @param projectId
	 *            Bucket Space Name
	 * @param key
	 *            Unique id of file
	 * @param outputStream
	 *            Write the output stream
	 * @param offset
	 *            The beginning offset of each shard
	 * @param length
	 *            File size
	 * @param param
	 *            Download additional parameters
	 * @param Listener
	 *            Callback listener , required
	 * @param callbackObj
	 *            Callback function , optional
	 */
	public void readObjectByChunk(String projectId, String key, OutputStream outputStream, long offset, long length,
			Map<String, String> param, OssManagerListener Listener, Object callbackObj) throws IOException {
		String sessionId = getAuthorization();
		String url = null;
		if (param == null || param.isEmpty()) {
			url = buildUrl(projectId, key);
		} else {
			String params = paramToString(param);
			url = buildUrl(projectId, key) + "?" + params;
		}

		getObjectByChunk(url, sessionId, outputStream, offset, length, Listener, callbackObj);
	}

	/**
	 * Delete object
	 * 
	 * @param url
	 *            Unique address for file download
	 * @param callbackObj
	 *            Callback function , optional
	 * @return objectKey objectKey of delete file
	 */

	public String deleteObject(String url, Object callbackObj) throws IOException {
		String sessionId = getAuthorization();
		CallbackData userCallbackData = null;
		if (callbackObj != null) {
			userCallbackData = (CallbackData) callbackObj;
		}
		if (userCallbackData != null) {
			String params = paramToString(userCallbackData.getData());
			if (params != null) {
				url = url + "?" + params;
			}
		}
		return delObject(url, sessionId, callbackObj);
	}

	/**
	 * Delete object
	 * 
	 * @param projectId
	 *            Bucket Space Name
	 * @param key
	 *            Unique id of file
	 * @param callbackObj
	 *            Callback function , optional
	 * @return objectKey objectKey of delete file
	 */
	public String deleteObject(String projectId, String key, Object callbackObj) throws IOException {
		String sessionId = getAuthorization();
		CallbackData userCallbackData = null;
		if (callbackObj != null) {
			userCallbackData = (CallbackData) callbackObj;
		}
		String url = null;
		if (userCallbackData == null) {
			url = buildUrl(projectId, key);
		} else {
			String params = paramToString(userCallbackData.getData());
			if (params != null) {
				url = buildUrl(projectId, key) + "?" + params;
			} else {
				url = buildUrl(projectId, key);
			}
		}
		return delObject(url, sessionId, callbackObj);

	}

	/**
	 * Create public link of object
	 * 
	 * @param url
	 *            Unique address for file download
	 * @param param
	 *            Additional parameters for public link, not used
	 * @param callbackObj
	 *            Callback function
	 * @return link url
	 */
	public String createObjectPublicLink(String url, Map<String, String> param, Object callbackObj) throws IOException {

		String sessionId = getAuthorization();

		return makeObjectPublicLink(url, sessionId, callbackObj);
	}

	/**
	 * Create public link of object
	 * 
	 * @param projectId
	 *            Bucket Space Name
	 * @param key
	 *            Unique id of file
	 * @param param
	 *            Additional parameters for public link
	 * @param callbackObj
	 *            Callback function . optional
	 * @return link url
	 */
	public String createObjectPublicLink(String projectId, String key, Map<String, String> param, Object callbackObj)
			throws IOException {
		String sessionId = getAuthorization();
		String url = null;
		if (param == null) {
			url = buildUrl(projectId, key);
		} else if (param.isEmpty()) {
			url = buildUrl(projectId, key);
		} else {
			String params = paramToString(param);
			url = buildUrl(projectId, key) + "?" + params;
		}

		return makeObjectPublicLink(url, sessionId, callbackObj);
	}

	/**
	 * Delete public link of object
	 * 
	 * @param url
	 *            Unique address for file download
	 * @param callbackObj
	 *            Callback function . optional
	 * @return url url
	 */
	public String deleteObjectPublicLink(String url, Object callbackObj) throws IOException {
		String sessionId = getAuthorization();
		CallbackData userCallbackData = null;
		if (callbackObj != null) {
			userCallbackData = (CallbackData) callbackObj;
		}
		if (userCallbackData != null) {
			String params = paramToString(userCallbackData.getData());
			if (params != null) {
				url = url + "?" + params;
			}
		}

		return delObjectPublicLink(url, sessionId, callbackObj);
	}

	/**
	 * Delete public link of object
	 * 
	 * @param projectId
	 *            Bucket space name used to store object
	 * @param key
	 *            Unique id of file
	 * @param callbackObj
	 *            Callback function . optional
	 * @return url url
	 */
	public String deleteObjectPublicLink(String projectId, String key, Object callbackObj) throws IOException {
		String sessionId = getAuthorization();
		CallbackData userCallbackData = null;
		if (callbackObj != null) {
			userCallbackData = (CallbackData) callbackObj;
		}
		String url = null;
		if (userCallbackData == null) {
			url = buildUrl(projectId, key);
		} else {
			String params = paramToString(userCallbackData.getData());
			if (params != null) {
				url = buildUrl(projectId, key) + "?" + params;
			} else {
				url = buildUrl(projectId, key);
			}
		}

		return delObjectPublicLink(url, sessionId, callbackObj);
	}

	/**
	 * Get object information
	 * 
	 * @param url
	 *            Unique address for file download
	 * @return object information
	 */
	public Map<String, String> getObjectInfo(String url) throws IOException {

		String sessionId = getAuthorization();
		return getObjInfo(url, sessionId);
	}

	/**
	 * Get object information
	 * 
	 * @param projectId
	 *            Bucket space name used to store object
	 * @param key
	 *            Unique id of file
	 * @return object information
	 */
	public Map<String, String> getObjectInfo(String projectId, String key) throws IOException {
		String sessionId = getAuthorization();

		String url = buildUrl(projectId, key);

		return getObjInfo(url, sessionId);
	}

	/**
	 * Get object thumbnail
	 * 
	 * @param url
	 *            Unique address for file download
	 * @param param
	 *            Additional parameter
	 * @return thumbnail bytes, may be null
	 */
	public byte[] getObjectThumbnail(String url, Map<String, String> param) throws IOException {
		String sessionId = getAuthorization();
		if (param != null) {
			if (!param.isEmpty()) {
				String params = paramToString(param);
				url = url + "?" + params;
			}
		}

		return getObjThumbnail(url, sessionId);
	}

	/**
	 * Get object thumbnail
	 * 
	 * @param projectId
	 *            Bucket space name used to store object
	 * @param key
	 *            Unique id of file
	 * @param param
	 *            Additional parameter
	 * @return thumbnail bytes, may be null
	 */
	public byte[] getObjectThumbnail(String projectId, String key, Map<String, String> param) throws IOException {
		String sessionId = getAuthorization();
		String url = null;
		if (param == null) {
			url = buildUrl(projectId, key);
		} else if (param.isEmpty()) {
			url = buildUrl(projectId, key);
		} else {
			String params = paramToString(param);
			url = buildUrl(projectId, key) + "?" + params;
		}

		return getObjThumbnail(url, sessionId);
	}

	/**
	 * Set thumbnail orientation
	 * 
	 * @param url
	 *            Unique address for file download
	 * @param callbackObj
	 *            Callback function
	 */
	public void setThumbnailOrientation(String url, Object callbackObj) throws IOException {
		String sessionId = getAuthorization();
		// Keeps the URL only up to and including "/object", dropping the project, key and query.
		// For example, ".../v2/object/p/k?a=1" becomes ".../v2/object". Anything the server needs
		// must then come from the callback data params.
		String thumbUrl = url.substring(0, url.indexOf("/object") + 7);
		CallbackData userCallbackData = null;
		if (callbackObj != null) {
			userCallbackData = (CallbackData) callbackObj;
		}
		if (userCallbackData != null) {
			String params;
			if (userCallbackData.getData() != null) {
				// A CallbackData without data leaves the URL with no query string, rather than
				// failing.
				params = paramToString(userCallbackData.getData());
				if (params != null) {
					thumbUrl = thumbUrl + "?" + params;
				}
			}
		}

		setOrientation(thumbUrl, sessionId, callbackObj);
	}

	/**
	 * Set thumbnail orientation; the request goes to the object root, projectId
	 * and key are not part of the url
	 * 
	 * @param projectId
	 *            Bucket space name used to store object
	 * @param key
	 *            Unique id of file
	 * @param callbackObj
	 *            Callback function , optional
	 */
	public void setThumbnailOrientation(String projectId, String key, Object callbackObj) throws IOException {
		String sessionId = getAuthorization();
		String url;
		CallbackData userCallbackData = null;
		if (callbackObj != null) {
			userCallbackData = (CallbackData) callbackObj;
		}
		if (userCallbackData == null) {
			url = buildUrl();
		} else {
			String params;
			if (userCallbackData.getData() != null) {
				params = paramToString(userCallbackData.getData());
				if (params != null) {
					url = buildUrl() + "?" + params;
				} else {
					url = buildUrl();
				}
			} else {
				url = buildUrl();
			}
		}

		setOrientation(url, sessionId, callbackObj);
	}

	/**
	 * Synchronized so that a session renewed on one thread is seen by requests started on another.
	 * The value is null until a login or renewal stores one.
	 */
	String getAuthorization() {
		synchronized (this) {
			return this.sessionId;
		}
	}

	String getKeyId() {
		return this.developerKid;
	}

	/**
	 * 
	 * @param projectId
	 *            Bucket space name used to store object
	 * @param key
	 *            Unique id of file
	 * @param part_number
	 *            blocks to get progress
	 * @param callbackObj
	 *            Callback function . optionals
	 * 
	 */
	public Map<String, String> getObjectProgress(String projectId, String key, String part_number, Object callbackObj)
			throws IOException {
		Map<String, String> status = null;
		String sessionId = getAuthorization();
		String url = null;
		CallbackData userCallbackData = null;
		if (callbackObj != null) {
			userCallbackData = (CallbackData) callbackObj;
		}
		if (userCallbackData == null) {
			url = buildUrl(projectId, key);
		} else {
			String params = paramToString(userCallbackData.getData());
			if (params != null) {
				url = buildUrl(projectId, key) + "?" + params;
			} else {
				url = buildUrl(projectId, key);
			}
		}

		status = getProgress(url, part_number, sessionId, callbackObj);
		return status;
	}

	/**
	 * 
	 * @param url
	 *            Unique address for file download
	 * @param part_number
	 *            blocks of file
	 * @param callbackObj
	 *            Callback function . optional
	 */
	public Map<String, String> getObjectProgress(String url, String part_number, Object callbackObj) throws IOException {
		Map<String, String> status = null;
		String sessionId = getAuthorization();
		CallbackData userCallbackData = null;
		if (callbackObj != null) {
			userCallbackData = (CallbackData) callbackObj;
		}

		if (userCallbackData != null) {
			String params = paramToString(userCallbackData.getData());
			if (params != null) {
				url = url + "?" + params;
			}
		}

		status = getProgress(url, part_number, sessionId, callbackObj);
		return status;
	}

	// builds a url-encoded query string from the params, null when empty
	String paramToString(Map<String, String> params) throws IOException {

		StringBuilder sb = new StringBuilder();

		// Only values are URL-encoded; keys are appended raw and must already be query-safe. Entry
		// order follows the map's iteration, which a HashMap does not fix. For example, {size=100,
		// name=a b} gives "size=100&name=a+b" in either order.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String key = entry.getKey();
			String value = URLEncoder.encode(entry.getValue(), "utf-8");
			sb.append(key);
			sb.append("=");
			sb.append(value);
			sb.append('&');
		}

		// Removes the trailing '&' left by the loop. An empty map leaves nothing, so null is
		// returned; the readObject and readObjectByChunk callers test for an empty map first.
		int len = sb.length();
		if (len > 0)
			sb.deleteCharAt(len - 1);

		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * file list of projectid
	 * 
	 * @param bucket
	 *            Bucket space name used to store object
	 * @return , url list of files
	 */

	public List<String> ListObjects(String bucket) throws IOException {
		String keyId = getKeyId();

		String sessionId = getAuthorization();

		return ListObjects(bucket, keyId, sessionId);
	}

	/**
	 * Get session by Lenovo id information
	 * 
	 * @param lenovoId
	 *            account of Lenovo Id
	 * @param infoToken
	 *            infoToken of Lenovo Id
	 * @param keyId
	 *            key id of developer
	 * @param keySecret
	 *            secret of developer
	 * @param appid
	 *            application id
	 * @param appSpecForShape2D
	 *            Application specification for 2D rendering
	 * @param businessFlag
	 *            workspace
	 * @throws IOException
	 * @return 0
	 * 
	 */
	public int pilotByLenovoId(String lenovoId, String infoToken, String keyId, String keySecret, String appid,
			String appSpecForShape2D, String businessFlag) throws IOException {
		String url = CONNECTOR_URL;
		Map<String, String> params = new HashMap<String, String>();
		// The developer key pair is stored before the request. Later 401 renewals use it even if
		// this login fails.
		this.developerKid = keyId;
		this.developerKey = keySecret;
		String json = null;
		String usercred = "lenovo_id " + lenovoId + ":" + infoToken;
		try {

			JSONObject requestObj = new JSONObject();
			requestObj.put("developer_kid", keyId);
			requestObj.put("developer_key", keySecret);
			requestObj.put("app_id", appid);
			requestObj.put("app_spec_shape", appSpecForShape2D);
			requestObj.put("user_credential", usercred);
			requestObj.put("workspace", businessFlag);
			json = requestObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json == null)
			throw new IOException("json is null");

		HttpHelper helper = new HttpHelper();
		// The content length is the byte count of the encoded body, not json.length(). getBytes()
		// uses the platform charset, which is UTF-8 on Android, so "é" counts as 2 bytes.
		HttpHelper.RequestAndResponse ret = helper.performPost(url, null, null, params, null,
				new ByteArrayInputStream(json.getBytes()), json.getBytes().length, null);

		if (ret.response == null)
			throw new IOException(NET_ERROR);
		HttpResponse response = ret.response;
		StatusLine status_line = response.getStatusLine();
		if (status_line.getStatusCode() != 200) {
			throw new IOException(Integer.toString(status_line.getStatusCode()));

		}
		HttpEntity entity = response.getEntity();
		byte[] b = null;
		if (entity != null) {
			try {
				InputStream is = entity.getContent();
				try {
					b = InputStreamToByte(is);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						// ignore close error
						Log.e(TAG, "error closing input stream:" + e.getMessage());
					}
				}
			} finally {
				entity.consumeContent();
			}
		}
		if (b == null) {
			throw new IOException("http body is null");
		}

		String result = new String(b);
		try {
			// connectorId is kept for getSession. If the reply is not JSON or lacks "session", an
			// IOException is thrown. When only "session" is missing, connectorId has already been
			// replaced.
			JSONObject jsonObj = new JSONObject(result);
			this.connectorId = jsonObj.getString("connector");
			String sessionId = jsonObj.getString("session");
			// Written under the instance lock, which getAuthorization also takes when reading.
			synchronized (this) {
				this.sessionId = sessionId;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			throw new IOException("invalid login reply");
		}

		return 0;
	}

	/**
	 * Get session by account and password information
	 * 
	 * @param userAccount
	 *            account of user information
	 * @param password
	 *            password of user information
	 * @param keyId
	 *            key id of developer
	 * @param keySecret
	 *            secret of developer
	 * @param appid
	 *            application id
	 * @param appSpecForShape2D
	 *            Application specification for 2D rendering
	 * @param businessFlag
	 *            workspace, required
	 * @throws IOException
	 * @return 0
	 * 
	 */
	public int pilotByNormal(String userAccount, String password, String keyId, String keySecret, String appid,
			String appSpecForShape2D, String businessFlag) throws IOException {
		String url = CONNECTOR_URL;
		Map<String, String> params = new HashMap<String, String>();
		// Stored before the request, so every later session renewal sends this key pair.
		this.developerKid = keyId;
		this.developerKey = keySecret;
		String json = null;
		// User "u1" with password "p" gives "basic u1:p".
		String usercred = "basic " + userAccount + ":" + password;
		try {

			JSONObject requestObj = new JSONObject();
			requestObj.put("developer_kid", keyId);
			requestObj.put("developer_key", keySecret);
			requestObj.put("app_id", appid);
			requestObj.put("app_spec_shape", appSpecForShape2D);
			requestObj.put("user_credential", usercred);
			requestObj.put("workspace", businessFlag);
			json = requestObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json == null)
			throw new IOException("json is null");

		HttpHelper helper = new HttpHelper();
		HttpHelper.RequestAndResponse ret = helper.performPost(url, null, null, params, null,
				new ByteArrayInputStream(json.getBytes()), json.getBytes().length, null);

		if (ret.response == null)
			throw new IOException(NET_ERROR);
		HttpResponse response = ret.response;
		Log.e(TAG, "error closing input stream:" + response.toString());

		StatusLine status_line = response.getStatusLine();
		if (status_line.getStatusCode() != 200) {
			throw new IOException(Integer.toString(status_line.getStatusCode()));

		}
		HttpEntity entity = response.getEntity();
		byte[] b = null;
		if (entity != null) {
			try {
				InputStream is = entity.getContent();
				try {
					b = InputStreamToByte(is);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						// ignore close error
						Log.e(TAG, "error closing input stream:" + e.getMessage());
					}
				}
			} finally {
				entity.consumeContent();
			}
		}
		if (b == null) {
			throw new IOException("http body is null");
		}

		String result = new String(b);
		try {
			// Same rules as in pilotByLenovoId: a parse failure ends in an IOException.
			JSONObject jsonObj = new JSONObject(result);
			this.connectorId = jsonObj.getString("connector");
			String sessionId = jsonObj.getString("session");
			synchronized (this) {
				this.sessionId = sessionId;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			throw new IOException("invalid login reply");
		}

		return 0;
	}

	/**
	 * Requests a fresh session from the auth service using the developer credentials and connector
	 * stored at login. The session is read from the Location header of any 2xx reply. The method
	 * returns null when that header is missing, and callers turn that null into an IOException
	 * carrying the original 401.
	 */
	public String getSession(String developerKid, String developerKey, String connectorId) throws IOException {
		String loc = null;
		String url = SESSION_URL;
		Map<String, String> params = new HashMap<String, String>();

		// fill json body
		String json = null;
		try {

			JSONObject requestObj = new JSONObject();
			requestObj.put("developer_kid", developerKid);
			requestObj.put("developer_key", developerKey);
			requestObj.put("connector", connectorId);
			json = requestObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json == null)
			throw new IOException("json is null");

		HttpHelper helper = new HttpHelper();
		HttpHelper.RequestAndResponse ret = helper.performPost(url, null, null, params, null,
				new ByteArrayInputStream(json.getBytes()), json.getBytes().length, null);

		if (ret.response == null)
			throw new IOException(NET_ERROR);
		HttpResponse response = ret.response;
		StatusLine status_line = response.getStatusLine();

		// The session reply may be any 2xx, since the session is read from a header, not from the
		// body.
		if (status_line.getStatusCode() / 100 != 2) {
			throw new IOException(Integer.toString(status_line.getStatusCode()));
		}

		// the new session is returned in the Location header
		Header location_header = response.getFirstHeader("Location");
		if (location_header == null)
			return loc;

		loc = location_header.getValue();
		return loc;
	}

	/**
	 * Creates an object with a body-less POST to a bucket URL. Every top-level field of the JSON
	 * reply is returned as a string. A reply that is not a JSON object gives an empty map rather
	 * than an exception.
	 */
	public Map<String, String> createObj(String url, String sessionId, Object callbackObj) throws IOException {
		Map<String, String> objElement = new HashMap<String, String>();
		Map<String, String> headers = new HashMap<String, String>();

		// pass session information in the header
		headers.put("X-Lenovows-Authorization", sessionId);
		headers.put("X-Lenovows-OSS-Callback", "http://aaaaaaaaa");
		HttpHelper helper = new HttpHelper();

		HttpHelper.RequestAndResponse ret = helper.performPost(url, null, null, headers, null, null, 0, null);

		if (ret.response == null)
			throw new IOException(NET_ERROR);

		HttpResponse response = ret.response;
		StatusLine status_line = response.getStatusLine();
		// The renewed session is stored for later calls as well as used for this retry. Only one
		// renewal is tried per call.
		if (status_line.getStatusCode() == 401) {
			// Try to get a new session
			String sess = getSession(this.developerKid, this.developerKey, this.connectorId);
			if (sess == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}
			synchronized (this) {
				this.sessionId = sess;
			}

			headers.put("X-Lenovows-Authorization", sess);
			ret = helper.performPost(url, null, null, headers, null, null, 0, null);
			if (ret.response == null)
				throw new IOException(NET_ERROR);

			response = ret.response;
			status_line = response.getStatusLine();
		}

		// Only one redirect hop is followed. The same headers, including authorization, are sent
		// to the Location target.
		if (status_line.getStatusCode() == 301 || status_line.getStatusCode() == 302) {
			Header location_header = response.getFirstHeader("Location");
			if (location_header == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}

			String loc = location_header.getValue();
			ret = helper.performPost(loc, null, null, headers, null, null, 0, null);
			if (ret.response == null)
				throw new IOException(NET_ERROR);
			response = ret.response;
		}

		// Read again because the retry or redirect above may have replaced the response. Anything
		// other than 200 ends here, with the status code as the exception message.
		status_line = response.getStatusLine();
		if (status_line.getStatusCode() != 200) {
			throw new IOException(Integer.toString(status_line.getStatusCode()));
		}

		HttpEntity entity = response.getEntity();
		byte[] b = null;
		if (entity != null) {
			try {
				InputStream is = entity.getContent();
				try {
					b = InputStreamToByte(is);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						// ignore close error
						Log.e(TAG, "error closing input stream:" + e.getMessage());
					}
				}
			} finally {
				entity.consumeContent();
			}
		}
		if (b == null) {
			throw new IOException("http body is null");
		}

		// Decoded with the platform charset, which is UTF-8 on Android.
		String result = new String(b);
		try {

			JSONObject jsonObjs = new JSONObject(result);
			Iterator<?> jsonKeys = jsonObjs.keys();
			while (jsonKeys.hasNext()) {
				String objKey = jsonKeys.next().toString();
				String objValue = jsonObjs.getString(objKey).toString();
				objElement.put(objKey, objValue);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return objElement;
	}

	/**
	 * Deletes through the metadata path and returns the reply's "_id" field. It returns null when
	 * that field is absent or the reply is not JSON.
	 */
	public String delObject(String url, String sessionId, Object callbackObj) throws IOException {
		// insert "/metadata" after "/object" to get the url for deleting the
		// file
		String hashMetaUrl = null;
		// url must contain "/object", and "/metadata" goes right after it. For example,
		// ".../v2/object/p/k?a=1" becomes ".../v2/object/metadata/p/k?a=1". Without "/object",
		// indexOf gives -1 and the insert lands after the first six characters.
		int loc = url.indexOf("/object") + 7;
		hashMetaUrl = url.substring(0, loc) + "/metadata" + url.substring(loc, url.length());

		Map<String, String> headers = new HashMap<String, String>();
		// pass session information in the header
		headers.put("X-Lenovows-Authorization", sessionId);
		headers.put("X-Lenovows-OSS-Callback", "http://dddddddddddd");

		HttpHelper helper = new HttpHelper();
		HttpHelper.RequestAndResponse ret = helper.performDelete(hashMetaUrl, null, null, headers, null);

		if (ret.response == null)
			throw new IOException(NET_ERROR);

		HttpResponse response = ret.response;
		StatusLine status_line = response.getStatusLine();
		if (status_line.getStatusCode() == 401) {
			// Try to get a new session
			String sess = getSession(this.developerKid, this.developerKey, this.connectorId);
			if (sess == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}
			synchronized (this) {
				this.sessionId = sess;
			}

			headers.put("X-Lenovows-Authorization", sess);
			ret = helper.performDelete(hashMetaUrl, null, null, headers, null);
			if (ret.response == null)
				throw new IOException(NET_ERROR);

			response = ret.response;
			status_line = response.getStatusLine();
		}

		if (status_line.getStatusCode() == 301 || status_line.getStatusCode() == 302) {
			Header location_header = response.getFirstHeader("Location");
			if (location_header == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}

			String loc1 = location_header.getValue();
			ret = helper.performDelete(loc1, null, null, headers, null);
			if (ret.response == null)
				throw new IOException(NET_ERROR);
			response = ret.response;
		}

		status_line = response.getStatusLine();
		if (status_line.getStatusCode() != 200) {
			throw new IOException(Integer.toString(status_line.getStatusCode()));
		}

		HttpEntity entity = response.getEntity();
		byte[] b = null;
		if (entity != null) {
			try {
				InputStream is = entity.getContent();
				try {
					b = InputStreamToByte(is);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						// ignore close error
						Log.e(TAG, "error closing input stream:" + e.getMessage());
					}
				}
			} finally {
				entity.consumeContent();
			}
		}
		if (b == null) {
			throw new IOException("http body is null");
		}

		String result = new String(b);

		String objKey = null;
		try {

			JSONObject jsonObjs = new JSONObject(result);
			objKey = jsonObjs.getString("_id");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return objKey;
	}

	/**
	 * Reads the object's metadata and returns its top-level JSON fields as strings. It follows the
	 * same renewal, redirect and 200-only rules as createObj.
	 */
	public Map<String, String> getObjInfo(String url, String sessionId) throws IOException {
		Map<String, String> objInfo = new HashMap<String, String>();

		// insert "/metadata" after "/object" to get the url for object
		// information
		int loc = url.indexOf("/object") + 7;
		String hashMetaUrl = url.substring(0, loc) + "/metadata" + url.substring(loc, url.length());

		Map<String, String> headers = new HashMap<String, String>();
		// pass session information in the header
		headers.put("X-Lenovows-Authorization", sessionId);

		HttpHelper helper = new HttpHelper();
		HttpHelper.RequestAndResponse ret = helper.performGet(hashMetaUrl, null, null, headers);

		if (ret.response == null)
			throw new IOException(NET_ERROR);

		HttpResponse response = ret.response;
		StatusLine status_line = response.getStatusLine();
		if (status_line.getStatusCode() == 401) {
			// Try to get a new session
			String sess = getSession(this.developerKid, this.developerKey, this.connectorId);
			if (sess == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}
			synchronized (this) {
				this.sessionId = sess;
			}

			headers.put("X-Lenovows-Authorization", sess);
			ret = helper.performGet(hashMetaUrl, null, null, headers);
			if (ret.response == null)
				throw new IOException(NET_ERROR);

			response = ret.response;
			status_line = response.getStatusLine();
		}

		if (status_line.getStatusCode() == 301 || status_line.getStatusCode() == 302) {
			Header location_header = response.getFirstHeader("Location");
			if (location_header == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}

			String loc1 = location_header.getValue();
			ret = helper.performGet(loc1, null, null, headers);
			if (ret.response == null)
				throw new IOException(NET_ERROR);
			response = ret.response;
		}

		status_line = response.getStatusLine();
		if (status_line.getStatusCode() != 200) {
			throw new IOException(Integer.toString(status_line.getStatusCode()));
		}

		HttpEntity entity = response.getEntity();
		byte[] b = null;
		if (entity != null) {
			try {
				InputStream is = entity.getContent();
				try {
					b = InputStreamToByte(is);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						// ignore close error
						Log.e(TAG, "error closing input stream:" + e.getMessage());
					}
				}
			} finally {
				entity.consumeContent();
			}
		}
		if (b == null) {
			throw new IOException("http body is null");
		}

		String result = new String(b);

		try {

			JSONObject jsonObjs = new JSONObject(result);
			Iterator<?> jsonKeys = jsonObjs.keys();
			while (jsonKeys.hasNext()) {
				String objKey = jsonKeys.next().toString();
				String objValue = jsonObjs.getString(objKey).toString();
				objInfo.put(objKey, objValue);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return objInfo;
	}

	/**
	 * Creates a public link for the object and returns the reply's "link_url", or null if that
	 * field is absent.
	 */
	public String makeObjectPublicLink(String url, String sessionId, Object callbackObj) throws IOException {
		String pLinkUrl = null;
		// url must contain "/object". For example, ".../object/p/k" becomes ".../object/link/p/k".
		int loc = url.indexOf("/object") + 7;
		pLinkUrl = url.substring(0, loc) + "/link" + url.substring(loc, url.length());

		Map<String, String> headers = new HashMap<String, String>();
		// pass session information in the header
		headers.put("X-Lenovows-Authorization", sessionId);
		headers.put("X-Lenovows-OSS-Callback", "http://eeeeeeeeee");

		HttpHelper helper = new HttpHelper();
		HttpHelper.RequestAndResponse ret = helper.performPost(pLinkUrl, null, null, headers, null, null, 0, null);

		if (ret.response == null)
			throw new IOException(NET_ERROR);

		HttpResponse response = ret.response;
		StatusLine status_line = response.getStatusLine();
		if (status_line.getStatusCode() == 401) {
			// Try to get a new session
			String sess = getSession(this.developerKid, this.developerKey, this.connectorId);
			if (sess == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}
			synchronized (this) {
				this.sessionId = sess;
			}

			headers.put("X-Lenovows-Authorization", sess);
			ret = helper.performPost(pLinkUrl, null, null, headers, null, null, 0, null);
			if (ret.response == null)
				throw new IOException(NET_ERROR);

			response = ret.response;
			status_line = response.getStatusLine();
		}

		if (status_line.getStatusCode() == 301 || status_line.getStatusCode() == 302) {
			Header location_header = response.getFirstHeader("Location");
			if (location_header == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}

			String loc1 = location_header.getValue();
			ret = helper.performPost(loc1, null, null, headers, null, null, 0, null);
			if (ret.response == null)
				throw new IOException(NET_ERROR);
			response = ret.response;
		}

		status_line = response.getStatusLine();
		if (status_line.getStatusCode() != 200) {
			throw new IOException(Integer.toString(status_line.getStatusCode()));
		}

		HttpEntity entity = response.getEntity();
		byte[] b = null;
		if (entity != null) {
			try {
				InputStream is = entity.getContent();
				try {
					b = InputStreamToByte(is);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						// ignore close error
						Log.e(TAG, "error closing input stream:" + e.getMessage());
					}
				}
			} finally {
				entity.consumeContent();
			}
		}
		if (b == null) {
			throw new IOException("http body is null");
		}

		String result = new String(b);

		String objKey = null;
		try {

			JSONObject jsonObjs = new JSONObject(result);
			objKey = jsonObjs.getString("link_url");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return objKey;
	}

	/**
	 * Deletes the object's public link through the same "/link" path and returns the "link_url"
	 * field of the reply.
	 */
	public String delObjectPublicLink(String url, String sessionId, Object callbackObj) throws IOException {
		// insert "/link" after "/object" to get the url of the public link
		String pLinkUrl = null;
		int loc = url.indexOf("/object") + 7;
		pLinkUrl = url.substring(0, loc) + "/link" + url.substring(loc, url.length());

		Map<String, String> headers = new HashMap<String, String>();
		// pass session information in the header
		headers.put("X-Lenovows-Authorization", sessionId);
		headers.put("X-Lenovows-OSS-Callback", "http://ffffffffffffff");

		HttpHelper helper = new HttpHelper();
		HttpHelper.RequestAndResponse ret = helper.performDelete(pLinkUrl, null, null, headers, null);

		if (ret.response == null)
			throw new IOException(NET_ERROR);

		HttpResponse response = ret.response;
		StatusLine status_line = response.getStatusLine();
		if (status_line.getStatusCode() == 401) {
			// Try to get a new session
			String sess = getSession(this.developerKid, this.developerKey, this.connectorId);
			if (sess == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}
			synchronized (this) {
				this.sessionId = sess;
			}

			headers.put("X-Lenovows-Authorization", sess);
			ret = helper.performDelete(pLinkUrl, null, null, headers, null);
			if (ret.response == null)
				throw new IOException(NET_ERROR);

			response = ret.response;
			status_line = response.getStatusLine();
		}

		if (status_line.getStatusCode() == 301 || status_line.getStatusCode() == 302) {
			Header location_header = response.getFirstHeader("Location");
			if (location_header == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}

			String loc1 = location_header.getValue();
			ret = helper.performDelete(loc1, null, null, headers, null);
			if (ret.response == null)
				throw new IOException(NET_ERROR);
			response = ret.response;
		}

		status_line = response.getStatusLine();
		if (status_line.getStatusCode() != 200) {
			throw new IOException(Integer.toString(status_line.getStatusCode()));
		}

		HttpEntity entity = response.getEntity();
		byte[] b = null;
		if (entity != null) {
			try {
				InputStream is = entity.getContent();
				try {
					b = InputStreamToByte(is);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						// ignore close error
						Log.e(TAG, "error closing input stream:" + e.getMessage());
					}
				}
			} finally {
				entity.consumeContent();
			}
		}
		if (b == null) {
			throw new IOException("http body is null");
		}

		String result = new String(b);

		String objKey = null;
		try {

			JSONObject jsonObjs = new JSONObject(result);
			objKey = jsonObjs.getString("link_url");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return objKey;
	}

	/**
	 * Returns the thumbnail bytes. Unlike the other readers, it does not throw on a missing body.
	 * null means the response had no entity; an entity with no content gives a zero-length array.
	 */
	public byte[] getObjThumbnail(String url, String sessionId) throws IOException {
		byte[] b = null;
		// insert "/thumb" after "/object" to get the url of the thumbnail
		int loc = url.indexOf("/object") + 7;
		// For example, ".../object/p/k" becomes ".../object/thumb/p/k", with any query string
		// kept.
		String hashMetaUrl = url.substring(0, loc) + "/thumb" + url.substring(loc, url.length());

		Map<String, String> headers = new HashMap<String, String>();
		// pass session information in the header
		headers.put("X-Lenovows-Authorization", sessionId);

		HttpHelper helper = new HttpHelper();
		HttpHelper.RequestAndResponse ret = helper.performGet(hashMetaUrl, null, null, headers);

		if (ret.response == null)
			throw new IOException(NET_ERROR);

		HttpResponse response = ret.response;
		StatusLine status_line = response.getStatusLine();
		if (status_line.getStatusCode() == 401) {
			// Try to get a new session
			String sess = getSession(this.developerKid, this.developerKey, this.connectorId);
			if (sess == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}
			synchronized (this) {
				this.sessionId = sess;
			}

			headers.put("X-Lenovows-Authorization", sess);
			ret = helper.performGet(hashMetaUrl, null, null, headers);
			if (ret.response == null)
				throw new IOException(NET_ERROR);

			response = ret.response;
			status_line = response.getStatusLine();
		}

		if (status_line.getStatusCode() == 301 || status_line.getStatusCode() == 302) {
			Header location_header = response.getFirstHeader("Location");
			if (location_header == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}

			String loc1 = location_header.getValue();
			ret = helper.performGet(loc1, null, null, headers);
			if (ret.response == null)
				throw new IOException(NET_ERROR);
			response = ret.response;
		}

		status_line = response.getStatusLine();
		if (status_line.getStatusCode() != 200) {
			throw new IOException(Integer.toString(status_line.getStatusCode()));
		}

		HttpEntity entity = response.getEntity();

		if (entity != null) {
			try {
				InputStream is = entity.getContent();
				try {
					b = InputStreamToByte(is);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						// ignore close error
						Log.e(TAG, "error closing input stream:" + e.getMessage());
					}
				}
			} finally {
				entity.consumeContent();
			}
		}

		return b;

	}

	/**
	 * Reads the stream to its end into memory. It never returns null, and an empty stream gives a
	 * zero-length array, so the callers' null checks only catch a missing entity. A read with a
	 * non-zero length blocks until data is available or returns -1, so the > 0 test stops only at
	 * end of stream.
	 */
	public byte[] InputStreamToByte(InputStream is) throws IOException {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int readlen = 0;
		readlen = is.read(buffer, 0, 1024);
		while (readlen > 0) {
			bytestream.write(buffer, 0, readlen);
			readlen = is.read(buffer, 0, 1024);
		}
		byte[] imgdata = bytestream.toByteArray();
		bytestream.close();
		return imgdata;
	}

	/**
	 * Streams a whole object into os, with length passed on for progress reports and the
	 * short-read check. A user cancel aborts the HTTP request and is rethrown as
	 * HttpAbortException.
	 */
	public void getObject(String url, String sessionId, OutputStream os, long length, OssManagerListener Listener,
			Object callbackObj) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Lenovows-Authorization", sessionId);
		HttpHelper helper = new HttpHelper();
		HttpHelper.RequestAndResponse ret = helper.performGet(url, null, null, headers);

		if (ret.response == null)
			throw new IOException(NET_ERROR);
		HttpResponse response = ret.response;
		HttpUriRequest httpReq = ret.request;
		StatusLine status_line = response.getStatusLine();
		if (status_line.getStatusCode() == 401) {
			// Try to get a new session
			String sess = getSession(this.developerKid, this.developerKey, this.connectorId);
			if (sess == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}
			synchronized (this) {
				this.sessionId = sess;
			}

			headers.put("X-Lenovows-Authorization", sess);
			ret = helper.performGet(url, null, null, headers);
			if (ret.response == null)
				throw new IOException(NET_ERROR);

			response = ret.response;
			status_line = response.getStatusLine();
		}

		if (status_line.getStatusCode() == 301 || status_line.getStatusCode() == 302) {
			Header location_header = response.getFirstHeader("Location");
			if (location_header == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}

			String loc = location_header.getValue();
			ret = helper.performGet(loc, null, null, headers);
			if (ret.response == null)
				throw new IOException(NET_ERROR);
			response = ret.response;
		}

		status_line = response.getStatusLine();
		if (status_line.getStatusCode() != 200) {
			throw new IOException(Integer.toString(status_line.getStatusCode()));
		}

		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				InputStream is = entity.getContent();
				try {
					// A cancel is rethrown below. Any other failure, including the short-read
					// IOException from writeStreamToOutput, is passed on to the caller.
					writeStreamToOutput(is, os, length, Listener, callbackObj);
				} catch (HttpAbortException e) {
					Log.e(TAG, "http user abort getObject:" + e.getMessage());
					ret.request.abort();
					throw e;
				} catch (Exception e) {
					// other read or write errors are passed on to the caller
					if (e instanceof IOException)
						throw (IOException) e;
					throw new IOException(e.getMessage());
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						// ignore close error
						Log.e(TAG, "error closing input stream:" + e.getMessage());
					}
				}
			} finally {
				entity.consumeContent();
			}
		}
	}

	/**
	 * Downloads the inclusive byte range that starts at offset into os, sent in a range header.
	 */
	public void getObjectByChunk(String url, String sessionId, OutputStream os, long offset, long reqlen,
			OssManagerListener Listener, Object callbackObj) throws IOException {
		String strOffset = null;
		String strPartLen = null;
		String strRange = null;

		strOffset = Long.toString(offset);
		// The range end is inclusive. Offset 100 with reqlen 50 gives "100-149", which covers
		// exactly 50 bytes.
		strPartLen = Long.toString(reqlen + offset - 1);
		strRange = strOffset + "-" + strPartLen;

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Lenovows-Authorization", sessionId);
		headers.put("X-Lenovows-Range", strRange);

		HttpHelper helper = new HttpHelper();
		HttpHelper.RequestAndResponse ret = helper.performGet(url, null, null, headers);

		if (ret.response == null)
			throw new IOException(NET_ERROR);
		HttpResponse response = ret.response;
		HttpUriRequest httpReq = ret.request;
		StatusLine status_line = response.getStatusLine();
		if (status_line.getStatusCode() == 401) {
			// Try to get a new session
			String sess = getSession(this.developerKid, this.developerKey, this.connectorId);
			if (sess == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}
			synchronized (this) {
				this.sessionId = sess;
			}

			headers.put("X-Lenovows-Authorization", sess);
			ret = helper.performGet(url, null, null, headers);
			if (ret.response == null)
				throw new IOException(NET_ERROR);

			response = ret.response;
			status_line = response.getStatusLine();
		}

		if (status_line.getStatusCode() == 301 || status_line.getStatusCode() == 302) {
			Header location_header = response.getFirstHeader("Location");
			if (location_header == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}

			String loc = location_header.getValue();
			ret = helper.performGet(loc, null, null, headers);
			if (ret.response == null)
				throw new IOException(NET_ERROR);
			response = ret.response;
		}

		status_line = response.getStatusLine();
		if (status_line.getStatusCode() != 200) {
			throw new IOException(Integer.toString(status_line.getStatusCode()));
		}

		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				InputStream is = entity.getContent();
				try {
					// As in getObject, a cancel and any other read or write failure reach the
					// caller.
					writeStreamToOutput(is, os, reqlen, Listener, callbackObj);
				} catch (HttpAbortException e) {
					Log.e(TAG, "http user abort getObject:" + e.getMessage());
					ret.request.abort();
					throw e;
				} catch (Exception e) {
					// other read or write errors are passed on to the caller
					if (e instanceof IOException)
						throw (IOException) e;
					throw new IOException(e.getMessage());
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						// ignore close error
						Log.e(TAG, "error closing input stream:" + e.getMessage());
					}
				}
			} finally {
				entity.consumeContent();
			}
		}
	}

	/**
	 * Uploads length bytes from is in a single PUT, with the listener receiving progress. Any 2xx
	 * is success. A cancel surfaces as an IOException with the message "user abort".
	 */
	public void putObject(String url, String mimeType, String sessionId, InputStream is, long length,
			OssManagerListener Listener, Object callbackObj, Object root) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();

		if (root != null) {
			Map<String, String> callbackheader = ((CallbackData) root).getHeaderData();
			if (callbackheader != null) {
				// The header data keys read here are "range" and "partNumber". A range without a
				// part number ends the call before anything is uploaded. A part number without a
				// range is ignored.
				String strRange = callbackheader.get("range");
				String strPartNum = callbackheader.get("partNumber");

				if (strRange != null) {
					headers.put("X-Lenovows-Range", strRange);

					if (strPartNum == null) {
						return;
					}
					headers.put("X-Lenovows-Part-Number", strPartNum);
				}
			}
		}
		// pass session information in the header
		headers.put("X-Lenovows-Authorization", sessionId);
		headers.put("X-Lenovows-OSS-Callback", "http://bbbbbbbbbbbbbbbbbbbb");
		headers.put("Content-Type", mimeType);

		HttpHelper helper = new HttpHelper();
		// Marks the start of the body so the 401 retry and the redirect below can rewind and send
		// the same bytes again. The stream must support mark. The read limit is length cast to
		// int, so length has to fit in an int.
		is.mark((int) length);
		HttpHelper.RequestAndResponse ret = helper.performPut(url, null, null, headers, null, is, length, Listener,
				callbackObj);

		// A cancel reported by the helper becomes an exception before the status is examined, so a
		// cancelled upload is never retried or redirected.
		if (ret.cancel) {
			throw new IOException("user abort");
		}

		if (ret.response == null)
			throw new IOException(NET_ERROR);
		HttpResponse response = ret.response;
		StatusLine status_line = response.getStatusLine();
		if (status_line.getStatusCode() == 401) {
			// Try to get a new session
			String sess = getSession(this.developerKid, this.developerKey, this.connectorId);
			if (sess == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}
			Log.d(TAG, "getSession: session renewed");
			synchronized (this) {
				this.sessionId = sess;
			}
			// Rewinds to the mark set before the first send, then marks again, so a redirect after
			// this retry can rewind once more to the first byte.
			is.reset();
			is.mark((int) length);
			headers.put("X-Lenovows-Authorization", sess);
			ret = helper.performPut(url, null, null, headers, null, is, length, Listener, callbackObj);

			if (ret.cancel) {
				throw new IOException("user abort");
			}

			if (ret.response == null)
				throw new IOException(NET_ERROR);

			response = ret.response;
			status_line = response.getStatusLine();
		}

		if (status_line.getStatusCode() == 301 || status_line.getStatusCode() == 302) {
			Header location_header = response.getFirstHeader("Location");
			if (location_header == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}

			String loc = location_header.getValue();
			// Rewinds to the latest mark; each call of performPut must read the body from its
			// first byte.
			is.reset();

			ret = helper.performPut(loc, null, null, headers, null, is, length, Listener, callbackObj);
			if (ret.cancel) {
				throw new IOException("user abort");
			}

			if (ret.response == null)
				throw new IOException(NET_ERROR);
			response = ret.response;
		}

		status_line = response.getStatusLine();
		// Any 2xx is accepted here, while the read paths accept only 200.
		if (status_line.getStatusCode() / 100 != 2) {
			throw new IOException(Integer.toString(status_line.getStatusCode()));
		}
	}

	/**
	 * Expects a JSON array of objects, each with "bucket_name" and "key", and turns each into its
	 * object URL. One bad element stops the loop, but URLs collected before it are still returned.
	 * A body that is not an array gives an empty list.
	 */
	public List<String> jsonParseArray(String str) {
		String objAddr = null;
		JSONObject jsonObj;
		List<String> listFiles = new ArrayList<String>();
		try {
			JSONArray jsonObjs = new JSONArray(str);
			int result_size = jsonObjs.length();

			// Iterate over the return body
			for (int i = 0; i < result_size; i++) {
				jsonObj = jsonObjs.getJSONObject(i);
				// The URL is rebuilt from the current URL_BASE, not taken from the server. It can
				// never be null, so the check below always adds it.
				objAddr = buildUrl(jsonObj.getString("bucket_name"), jsonObj.getString("key"));

				if (objAddr != null) {
					listFiles.add(objAddr);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return listFiles;
	}

	/**
	 * Lists the objects of a bucket and returns their URLs. It throws when the reply is not 200 or
	 * has no body.
	 */
	public List<String> ListObjects(String projectId, String keyId, String sessionId) throws IOException {
		List<String> files = null;

		// Listing a bucket uses the "/bucket" path, not the "/object" path that buildUrl produces.
		String url = URL_BASE + "/bucket" + "/" + projectId;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Lenovows-Authorization", sessionId);

		HttpHelper helper = new HttpHelper();
		HttpHelper.RequestAndResponse ret = helper.performGet(url, null, null, headers);
		if (ret.response == null)
			throw new IOException(NET_ERROR);
		HttpResponse response = ret.response;
		StatusLine status_line = response.getStatusLine();
		if (status_line.getStatusCode() == 401) {
			// Try to get a new session
			String sess = getSession(this.developerKid, this.developerKey, this.connectorId);
			if (sess == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}
			synchronized (this) {
				this.sessionId = sess;
			}

			headers.put("X-Lenovows-Authorization", sess);
			ret = helper.performGet(url, null, null, headers);
			if (ret.response == null)
				throw new IOException(NET_ERROR);

			response = ret.response;
			status_line = response.getStatusLine();
		}

		if (status_line.getStatusCode() == 301 || status_line.getStatusCode() == 302) {
			Header location_header = response.getFirstHeader("Location");
			if (location_header == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}

			String loc1 = location_header.getValue();
			ret = helper.performGet(loc1, null, null, headers);
			if (ret.response == null)
				throw new IOException(NET_ERROR);
			response = ret.response;
		}

		status_line = response.getStatusLine();
		if (status_line.getStatusCode() != 200) {
			throw new IOException(Integer.toString(status_line.getStatusCode()));
		}

		HttpEntity entity = response.getEntity();
		byte[] b = null;
		if (entity != null) {
			try {
				InputStream is = entity.getContent();
				try {
					b = InputStreamToByte(is);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						// ignore close error
						Log.e(TAG, "error closing input stream:" + e.getMessage());
					}
				}
			} finally {
				entity.consumeContent();
			}
		}
		if (b == null) {
			throw new IOException("http body is null");
		}

		String result = new String(b);
		files = jsonParseArray(result);
		return files;
	}

	/**
	 * Get upload progress of an object
	 * 
	 * @param url
	 *            Unique address of the object
	 * @param part_number
	 *            part number, optional
	 * @param sessionId
	 *            session used for authorization
	 * @param callbackObj
	 *            Callback data
	 * @return progress fields returned by the server
	 * @throws IOException
	 */
	public Map<String, String> getProgress(String url, String part_number, String sessionId, Object callbackObj)
			throws IOException {
		Map<String, String> status = new HashMap<String, String>();
		Map<String, String> headers = new HashMap<String, String>();

		// url must contain "/object". For example, ".../object/p/k" becomes
		// ".../object/progress/p/k", with any query string kept at the end.
		int loc = url.indexOf("/object") + 7;
		String proUrl = url.substring(0, loc) + "/progress" + url.substring(loc, url.length());
		headers.put("X-Lenovows-Authorization", sessionId);

		// When part_number is null, no part header is sent.
		if (part_number != null) {
			headers.put("X-Lenovows-Part-Number", part_number);
		}

		HttpHelper helper = new HttpHelper();
		HttpHelper.RequestAndResponse ret = helper.performGet(proUrl, null, null, headers);
		if (ret.response == null)
			throw new IOException(NET_ERROR);
		HttpResponse response = ret.response;
		StatusLine status_line = response.getStatusLine();
		if (status_line.getStatusCode() == 401) {
			// Try to get a new session
			String sess = getSession(this.developerKid, this.developerKey, this.connectorId);
			if (sess == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}
			synchronized (this) {
				this.sessionId = sess;
			}

			headers.put("X-Lenovows-Authorization", sess);
			ret = helper.performGet(proUrl, null, null, headers);
			if (ret.response == null)
				throw new IOException(NET_ERROR);

			response = ret.response;
			status_line = response.getStatusLine();
		}

		if (status_line.getStatusCode() == 301 || status_line.getStatusCode() == 302) {
			Header location_header = response.getFirstHeader("Location");
			if (location_header == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}

			String loc1 = location_header.getValue();
			ret = helper.performGet(loc1, null, null, headers);
			if (ret.response == null)
				throw new IOException(NET_ERROR);
			response = ret.response;
		}

		status_line = response.getStatusLine();
		// Any 2xx is accepted, and the body must still be present.
		if (status_line.getStatusCode() / 100 != 2) {
			throw new IOException(Integer.toString(status_line.getStatusCode()));
		}

		HttpEntity entity = response.getEntity();
		byte[] b = null;
		if (entity != null) {
			try {
				InputStream is = entity.getContent();
				try {
					b = InputStreamToByte(is);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						// ignore close error
						Log.e(TAG, "error closing input stream:" + e.getMessage());
					}
				}
			} finally {
				entity.consumeContent();
			}
		}
		if (b == null) {
			throw new IOException("http body is null");
		}

		String result = new String(b);

		try {

			JSONObject jsonObjs = new JSONObject(result);
			Iterator<?> jsonKeys = jsonObjs.keys();
			while (jsonKeys.hasNext()) {
				String objKey = jsonKeys.next().toString();
				String objValue = jsonObjs.getString(objKey).toString();
				status.put(objKey, objValue);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return status;
	}

	/**
	 * Completes a chunked upload with a body-less PUT carrying the part number and a commit flag.
	 */
	public void commitObject(String url, String mimeType, String sessionId, Object callbackObj) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		String strPartNum = null;
		CallbackData userCallbackData = null;

		if (callbackObj != null) {
			userCallbackData = (CallbackData) callbackObj;
		}

		// callbackObj must be a non-null CallbackData with non-null header data. Without a
		// "partnumber" entry the commit returns without sending any request.
		strPartNum = userCallbackData.getHeaderData().get("partnumber");
		if (strPartNum == null) {
			return;
		}

		// pass session information in the header
		headers.put("X-Lenovows-Authorization", sessionId);
		headers.put("X-Lenovows-OSS-Callback", "http://cccccccccccccc");
		headers.put("Content-Type", mimeType);
		headers.put("X-Lenovows-Part-Number", strPartNum);
		headers.put("X-Lenovows-Commit", "true");
		HttpHelper helper = new HttpHelper();

		// There is no body (null stream, length 0, no listener), so nothing needs rewinding before
		// the retry or redirect.
		HttpHelper.RequestAndResponse ret = helper.performPut(url, null, null, headers, null, null, 0, null, null);

		if (ret.response == null)
			throw new IOException(NET_ERROR);

		HttpResponse response = ret.response;
		StatusLine status_line = response.getStatusLine();
		if (status_line.getStatusCode() == 401) {
			// Try to get a new session
			String sess = getSession(this.developerKid, this.developerKey, this.connectorId);
			if (sess == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}
			synchronized (this) {
				this.sessionId = sess;
			}

			headers.put("X-Lenovows-Authorization", sess);
			ret = helper.performPut(url, null, null, headers, null, null, 0, null, null);
			if (ret.response == null)
				throw new IOException(NET_ERROR);

			response = ret.response;
			status_line = response.getStatusLine();
		}

		if (status_line.getStatusCode() == 301 || status_line.getStatusCode() == 302) {
			Header location_header = response.getFirstHeader("Location");
			if (location_header == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}

			String loc = location_header.getValue();
			ret = helper.performPut(loc, null, null, headers, null, null, 0, null, null);
			if (ret.response == null)
				throw new IOException(NET_ERROR);
			response = ret.response;
		}

		status_line = response.getStatusLine();
		if (status_line.getStatusCode() / 100 != 2) {
			throw new IOException(Integer.toString(status_line.getStatusCode()));
		}
	}

	/**
	 * Uploads one chunk of length bytes, starting at offset, as the part named in root's header
	 * data. Any 2xx is success.
	 */
	public void putObjectByChunk(String url, String mimeType, String sessionId, InputStream is, long length,
			long offset, OssManagerListener Listener, Object callbackObj, Object root) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		String strPartNum = null;
		String strOffset = null;
		String strPartLen = null;
		String strRange = null;
		CallbackData userCallbackData = null;

		strOffset = Long.toString(offset);
		// The range end is inclusive. Offset 0 and length 1024 give "0-1023", and the next chunk
		// at offset 1024 gives "1024-2047".
		strPartLen = Long.toString(length + offset - 1);
		strRange = strOffset + "-" + strPartLen;

		if (root != null) {
			userCallbackData = (CallbackData) root;
		}

		// root must be a non-null CallbackData with non-null header data. The part number is read
		// under the lowercase key "partnumber". Without that entry the method returns and sends
		// nothing.
		strPartNum = userCallbackData.getHeaderData().get("partnumber");
		if (strPartNum == null) {
			return;
		}

		// pass session information in the header
		headers.put("X-Lenovows-Authorization", sessionId);
		headers.put("X-Lenovows-OSS-Callback", "http://cccccccccccccc");
		headers.put("X-Lenovows-Range", strRange);
		headers.put("X-Lenovows-Part-Number", strPartNum);
		headers.put("Content-Type", mimeType);

		HttpHelper helper = new HttpHelper();
		// Keeps the whole chunk replayable for the 401 retry and the redirect below. The chunk
		// length becomes the int mark limit, so it must fit in an int.
		is.mark((int) length);
		HttpHelper.RequestAndResponse ret = helper.performPut(url, null, null, headers, null, is, length, Listener,
				callbackObj);

		if (ret.cancel) {
			throw new IOException("user abort");
		}

		if (ret.response == null)
			throw new IOException(NET_ERROR);
		HttpResponse response = ret.response;
		StatusLine status_line = response.getStatusLine();
		if (status_line.getStatusCode() == 401) {
			// Try to get a new session
			String sess = getSession(this.developerKid, this.developerKey, this.connectorId);
			if (sess == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}
			synchronized (this) {
				this.sessionId = sess;
			}
			// Rewinds to the start of the chunk and marks again, so the redirect branch can rewind
			// a second time.
			is.reset();

			is.mark((int) length);
			headers.put("X-Lenovows-Authorization", sess);
			ret = helper.performPut(url, null, null, headers, null, is, length, Listener, callbackObj);

			if (ret.cancel) {
				throw new IOException("user abort");
			}
			if (ret.response == null)
				throw new IOException(NET_ERROR);

			response = ret.response;
			status_line = response.getStatusLine();
		}

		if (status_line.getStatusCode() == 301 || status_line.getStatusCode() == 302) {
			Header location_header = response.getFirstHeader("Location");
			if (location_header == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}

			String loc = location_header.getValue();
			// Sends the chunk again from its first byte.
			is.reset();

			ret = helper.performPut(loc, null, null, headers, null, is, length, Listener, callbackObj);
			if (ret.cancel) {
				throw new IOException("user abort");
			}
			if (ret.response == null)
				throw new IOException(NET_ERROR);
			response = ret.response;
		}

		status_line = response.getStatusLine();
		if (status_line.getStatusCode() / 100 != 2) {
			Log.d(TAG,
					"putObjectByChunk method:" + ret.request.getMethod() + " " + url + " StatusCode: "
							+ status_line.getStatusCode());
			throw new IOException(Integer.toString(status_line.getStatusCode()));
		}
	}

	/**
	 * Sends a body-less POST to the orientation path. The reply must be 200 with a body, or an
	 * IOException is thrown.
	 */
	public void setOrientation(String url, String sessionId, Object callbackObj) throws IOException {
		// insert "/thumb/ops/change-orientation" after "/object"
		String pLinkUrl = null;
		int loc = url.indexOf("/object") + 7;
		// For example, ".../v2/object?x=1" becomes
		// ".../v2/object/thumb/ops/change-orientation?x=1".
		pLinkUrl = url.substring(0, loc) + "/thumb/ops/change-orientation" + url.substring(loc, url.length());

		Map<String, String> headers = new HashMap<String, String>();
		// pass session information in the header
		headers.put("X-Lenovows-Authorization", sessionId);

		HttpHelper helper = new HttpHelper();
		HttpHelper.RequestAndResponse ret = helper.performPost(pLinkUrl, null, null, headers, null, null, 0, null);

		if (ret.response == null)
			throw new IOException(NET_ERROR);

		HttpResponse response = ret.response;
		StatusLine status_line = response.getStatusLine();
		if (status_line.getStatusCode() == 401) {
			// Try to get a new session
			String sess = getSession(this.developerKid, this.developerKey, this.connectorId);
			if (sess == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}
			synchronized (this) {
				this.sessionId = sess;
			}

			headers.put("X-Lenovows-Authorization", sess);
			ret = helper.performPost(pLinkUrl, null, null, headers, null, null, 0, null);
			if (ret.response == null)
				throw new IOException(NET_ERROR);

			response = ret.response;
			status_line = response.getStatusLine();
		}

		if (status_line.getStatusCode() == 301 || status_line.getStatusCode() == 302) {
			Header location_header = response.getFirstHeader("Location");
			if (location_header == null) {
				throw new IOException(Integer.toString(status_line.getStatusCode()));
			}

			String loc1 = location_header.getValue();
			ret = helper.performPost(loc1, null, null, headers, null, null, 0, null);
			if (ret.response == null)
				throw new IOException(NET_ERROR);
			response = ret.response;
		}

		status_line = response.getStatusLine();
		if (status_line.getStatusCode() != 200) {
			throw new IOException(Integer.toString(status_line.getStatusCode()));
		}

		HttpEntity entity = response.getEntity();
		byte[] b = null;
		if (entity != null) {
			try {
				InputStream is = entity.getContent();
				try {
					b = InputStreamToByte(is);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						// ignore close error
						Log.e(TAG, "error closing input stream:" + e.getMessage());
					}
				}
			} finally {
				entity.consumeContent();
			}
		}
		if (b == null) {
			throw new IOException("http body is null");
		}

		String result = new String(b);

		// the body is parsed but its fields are not returned
		Map<String, String> objInfo = new HashMap<String, String>();
		try {

			JSONObject jsonObjs = new JSONObject(result);
			Iterator<?> jsonKeys = jsonObjs.keys();
			while (jsonKeys.hasNext()) {
				String objKey = jsonKeys.next().toString();
				objInfo.put(objKey, jsonObjs.getString(objKey));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies is to os in 4096-byte reads and reports progress to the listener. A negative length
	 * means the size is unknown: there is then no short-read check and no final report. is is
	 * always closed here, so a later close by the caller is a second close.
	 */
	public void writeStreamToOutput(InputStream is, OutputStream os, long length, OssManagerListener Listener,
			Object callbackObj) throws IOException {
		try {
			byte buf[] = new byte[4096];
			int read = -1;
			long total = 0;
			long last_report_time = 0;
			while ((read = is.read(buf)) >= 0) {
				os.write(buf, 0, read);
				total += read;
				if (Listener != null) {
					long cur_time = System.currentTimeMillis();
					// Because last_report_time starts at 0, the first chunk always reports: the
					// current time minus 0 exceeds any interval. After that, reports come at most
					// once per interval.
					if (cur_time - last_report_time > Listener.getProgressInterval()) {
						// When onProgress returns false, the transfer is cancelled.
						// HttpAbortException lets the caller abort the HTTP request instead of
						// draining the body.
						if (!Listener.onProgress(total, length, callbackObj)) {
							throw new HttpAbortException();
						}
						last_report_time = cur_time;
					}
				}

			}

			// Fewer bytes than length is an error. More bytes than length pass with no final
			// report.
			if (length >= 0 && total < length) {
				throw new IOException("Reach the end of file: ");
			}

			if (length >= 0 && total == length) {
				// This final report calls the listener without the null check used in the loop. A
				// caller passing length >= 0 must therefore pass a listener.
				if (!Listener.onProgress(total, length, callbackObj)) {
					throw new HttpAbortException();
				}
			}

		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// ignore close error
			}
		}
	}
}
