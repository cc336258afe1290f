package com.lenovo.lsf.http;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Manage the httpClient instances, one per name and thread.
 * 
 */
public class HttpClientManager {
	private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
	private static final int DEFAULT_SO_TIMEOUT = 20000;

	private static Map<String, HttpClient> httpClientMap;

	/**
	 * To get HttpClient for name.
	 * 
	 * @param name
	 *            The client name.
	 * @return The HttpClient.
	 */
	public static synchronized HttpClient getHttpClient(final String name) {
		HttpClient httpClient = null;
		String clientName = name + Thread.currentThread().getId();

		if (httpClientMap == null) {
			httpClientMap = new HashMap<String, HttpClient>();
		}
		httpClient = httpClientMap.get(clientName);
		if (httpClient == null) {
			httpClient = newHttpClient();

			httpClientMap.put(clientName, httpClient);

		}
		return httpClient;
	}

	/**
	 * Shutdown the client with the name.
	 * 
	 * @param name
	 *            The name of the client to be shutdown.
	 */
	public static synchronized void shutdown(final String name) {
		String clientName = name + Thread.currentThread().getId();
		if (httpClientMap == null) {
			return;
		}
		HttpClient httpClient = httpClientMap.get(clientName);
		if (httpClient == null) {
			return;
		}
		httpClient.getConnectionManager().shutdown();
		httpClientMap.remove(clientName);
		if(httpClientMap.isEmpty()) {
			httpClientMap = null;
		}
	}

	private static HttpClient newHttpClient() {
		
		final BasicHttpParams param = new BasicHttpParams();
		
		// set to 10s
		HttpConnectionParams.setConnectionTimeout(param, DEFAULT_CONNECTION_TIMEOUT);
		// set to 20s
		HttpConnectionParams.setSoTimeout(param, DEFAULT_SO_TIMEOUT);
		
		// allow redirect
		HttpClientParams.setRedirecting(param, true);
		
        HttpClient client = new DefaultHttpClient(param);
        
        return client;
	}
	
}
