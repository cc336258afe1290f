package com.lenovo.lsf.http;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * Abstract class for http request.
 * 
 */
public abstract class AbstractHttpRequest {

	private static final String CONTENT_TYPE_URLENCODED = "application/x-www-form-urlencoded";
	private static final String TAG = "AbstractHttpRequest";
	private HttpClient httpClient = null;
	
	/**
	 * Constructor with httpClient
	 * @param httpClient
	 */
	protected AbstractHttpRequest(final HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/**
	 * Generate a request
	 * @param url
	 * @param entity
	 * @return
	 */
	protected static HttpPost generatePostRequest(final String url,final String entity) {
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Content-Type", CONTENT_TYPE_URLENCODED);
		try {
			StringEntity stringEntity = new StringEntity(entity);
			httpPost.setEntity(stringEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return httpPost;
	}

	/**
	 * Generate a get request
	 * @param url
	 * @return
	 */
	protected static HttpGet generateGetRequest(final String url) {
		HttpGet httpGet = new HttpGet(url);
		return httpGet;
	}

	/**
	 * Parse the Entities
	 * @param entity
	 * @return
	 */
	protected static Map<String, String> parseParams(String entity) {
		String[] entities = entity.split("&");
		Map<String, String> map = new HashMap<String, String>();
		for (String item : entities) {
			String dataArray[] = item.split("=");
			if (dataArray.length == 2) {
				// dataArray[0] is the param name, dataArray[1] the param value.
				map.put(dataArray[0], dataArray[1]);
			}
		}
		return map;
	}
	
	/**
	 * Get the HttpUriRequest.
	 * 
	 * @return the HttpUriRequest.
	 */
	protected abstract HttpUriRequest getRequest();
	
	/**
	 * Deal with the successful request.
	 * 
	 * @param The HttpResponse.
	 */
	protected abstract void handleSuccess(final HttpResponse httpResponse) throws RequestFailedException;
	
	/**
	 * Deal with error request.
	 * 
	 * @param httpResponse The HttpResponse.
	 */
	protected abstract void handleError(final HttpResponse httpResponse) throws RequestFailedException;
	
	/**
	 * Execute the request.
	 * 
	 * @param withKeepAlive If include KeepAlive as a header.
	 * @return If the request success.
	 */
	public final boolean execute(final boolean withKeepAlive) throws RequestFailedException {
		return executeRequest(withKeepAlive, getRequest());
	}
	
	/**
	 * Down grade the https request to http request.
	 * 
	 * @param request The http request.
	 * @return The http request.
	 */
	private final HttpUriRequest toHttpRequest(final HttpUriRequest request) {
		
		HttpUriRequest ret = null;
		
		String method = request.getMethod();
		URI invertRequestURI = null;
		try {
			invertRequestURI = new URI(request.getURI().toString().replaceFirst("^(?i)https", "http"));
		} catch (URISyntaxException e) {
			Log.e(TAG, "Failed to transform https request to http:" + e.getMessage());
			return ret;
		}
		if (HttpPost.METHOD_NAME.equalsIgnoreCase(method)) {
			if (request instanceof HttpPost) {
				ret = (HttpPost) request;
				((HttpPost) ret).setURI(invertRequestURI);
			}
		} else if (HttpGet.METHOD_NAME.equalsIgnoreCase(method)) {
			if (request instanceof HttpGet) {
				ret = (HttpGet) request;
				((HttpGet) ret).setURI(invertRequestURI);
			}
		}
		else {
			Log.e(TAG, "Not support request method:"+method+"when transforming https request to http!");
		}
		return ret;
	}

	private final boolean executeRequest(final boolean withKeepAlive, final HttpUriRequest request) throws RequestFailedException {
		
		boolean ret = false;
		
		if (request == null) {
			return ret;
		}
		try {
			if(withKeepAlive){
				request.addHeader("Keep-Alive", "timeout=20, max=20");
			}
			Log.d(TAG, "Execute request:" + request.getURI().toString());
			HttpResponse httpResponse = httpClient.execute(request);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				handleSuccess(httpResponse);
				ret = true;
			} else {
				handleError(httpResponse);
				ret = false;
			}
		} catch (ClientProtocolException e) {
			throw new RequestFailedException(
					"ClientProtocolException while excuting request:"
							+ request.getURI().toASCIIString(), e);
		} catch (IOException e) {
			if ("https".equalsIgnoreCase(request.getURI().getScheme())) {
				Log.w(TAG, "IOException (" + e.getMessage()
						+ ") to execute request:" + request.getURI().toString(), e);
				throw new RequestFailedException(
						"IOException while excuting request:"
								+ request.getURI().toASCIIString(), e);
			} 
			else {
				// Neither https nor http requests are downgraded or retried, so fail.
				throw new RequestFailedException(
						"IOException while excuting request:"
								+ request.getURI().toASCIIString(), e);				
			}
		} 
		
		return ret;
	}
	
	/**
	 * URL-encode the string as UTF-8.
	 * @param enc
	 * @return the encoded string, or "" on failure.
	 */
	public static String encode(String enc){
		String encRet = "";
		try {
			encRet = URLEncoder.encode(enc, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "encode error : " + e);
		}
		return encRet;
	}
	
}
