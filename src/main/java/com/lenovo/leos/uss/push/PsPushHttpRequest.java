/*
 * Sends one HTTP or HTTPS request per call and returns the outcome as a PsPushHttpReturn holding
 * the status code and either the body as a string and Reader or the body as a byte stream. Each
 * method takes a partial wake lock, builds a fresh client, reads the whole body into memory,
 * closes or shuts down the client, and then releases the lock, so calls share no connection or
 * state. The plain variants use DefaultHttpClient with 10 s connect and read timeouts and
 * redirects enabled. The Https variants use AndroidHttpClient and report a TLS handshake failure
 * as code -2. Exceptions inside the request are caught, and the caller gets an empty or
 * placeholder result instead.
 */
package com.lenovo.leos.uss.push;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.PowerManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class PsPushHttpRequest
{
   	private static final String TAG = "RK_PUSHSDK";
   	/**
   	 * Milliseconds, used as both the connection timeout and the socket read timeout of the
   	 * DefaultHttpClient variants.
   	 */
   	private static final int DEFAULTTIMEOUT = 10000;

	/**
	 * Instances hold no fields, so a single instance can serve every call, as PsServerInfo does.
	 */
	public PsPushHttpRequest(boolean is_wish_wifi_lock)
   	{
   	}

   	/**
   	 * Posts POST as the request body with the given Content-Type header. It returns the status
   	 * code and body, or, on any exception, code -1 (the PsPushHttpReturn default) with an empty
   	 * body and reader.
   	 */
   	public PsPushHttpReturn executeHttpPost(Context context, String URL, String POST, String contenttype)
   	{
		PsPushHttpReturn ret = new PsPushHttpReturn();
		
		// URL, request and response are logged only when PsLogUtil.getDebugLevel returns a value
		// above 0.
		if( 0 < PsLogUtil.getDebugLevel(context) )
		{
			Log.i(TAG, "URL: "+ URL);
			Log.i(TAG, "POST: "+ POST);
		}
		
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// The partial wake lock keeps the CPU running while the request blocks, even with the
		// screen off.
		PowerManager.WakeLock wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "PushSetting");
		wakeLock.acquire();

		HttpParams httpparam = null;
		DefaultHttpClient httpclient = null;

		try
		{
			httpparam = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpparam, DEFAULTTIMEOUT); //请求超时
			HttpConnectionParams.setSoTimeout(httpparam, DEFAULTTIMEOUT); //读取超时
			HttpClientParams.setRedirecting(httpparam, true);
			httpclient = new DefaultHttpClient(httpparam); 
			
		    HttpPost httppost = new HttpPost( URL );
		    httppost.addHeader("Content-Type",contenttype);
		    
	    	StringEntity myEntity = new StringEntity(POST);
		    httppost.setEntity(myEntity);
	    	
		    // Blocks for at most the configured timeouts per step; a timeout or network error
		    // jumps to the catch block.
		    HttpResponse response = httpclient.execute(httppost);
		    int ResponseCode = response.getStatusLine().getStatusCode();
		    
			if( 0 < PsLogUtil.getDebugLevel(context) )
				Log.i(TAG, "ResponseCode: "+ String.valueOf(ResponseCode));

			// The whole body is read before the connection manager is shut down, because shutdown
			// closes the underlying connection.
			String ResponseBody = EntityUtils.toString(response.getEntity());

			if( 0 < PsLogUtil.getDebugLevel(context) )
				Log.i(TAG, "Responsebody: "+ ResponseBody);
				
			httpclient.getConnectionManager().shutdown();
			
			ret.code = ResponseCode;
		    ret.body = ResponseBody;
		    // The Reader wraps the string that was already read, so callers can parse it after the
		    // connection is gone.
		    ret.reader = new StringReader(ResponseBody);
		}
		catch (Exception e)
		{
			Log.i(TAG, "PsPushHttpRequest.executeHttpPost() Exception");
			// httpclient is still null if the failure happened while building the parameters or
			// the client, so shutdown is guarded.
			if( httpclient != null )
				httpclient.getConnectionManager().shutdown();
			ret.body = "";
		    ret.reader = new StringReader( "" );
		}

		// Released outside the try, so it runs after both success and a caught exception.
		wakeLock.release();
		
		return ret;
	}
   	
   	/**
   	 * Same flow as executeHttpPost, but a GET with no request body and no Content-Type header.
   	 */
   	public PsPushHttpReturn executeHttpGet(Context context, String URL)
   	{
		PsPushHttpReturn ret = new PsPushHttpReturn();
		
		if( 0 < PsLogUtil.getDebugLevel(context) )
			Log.i(TAG, "URL: "+ URL);

		PowerManager pm = (PowerManager)context.getSystemService( Context.POWER_SERVICE );
		PowerManager.WakeLock wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "PushSetting" );
		wakeLock.acquire();
		
		HttpParams httpparam = null;
		DefaultHttpClient httpclient = null;

		try
		{
			httpparam = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpparam, DEFAULTTIMEOUT); //请求超时
			HttpConnectionParams.setSoTimeout(httpparam, DEFAULTTIMEOUT); //读取超时
			HttpClientParams.setRedirecting(httpparam, true);
			httpclient = new DefaultHttpClient(httpparam); 
			
		    HttpGet httpget = new HttpGet(URL);
		    
		    HttpResponse response = httpclient.execute(httpget);
		    
			int ResponseCode = response.getStatusLine().getStatusCode();
		    
			if( 0 < PsLogUtil.getDebugLevel(context) )
				Log.i(TAG, "ResponseCode: "+ String.valueOf(ResponseCode));
			
			String ResponseBody = EntityUtils.toString(response.getEntity());
			
			if( 0 < PsLogUtil.getDebugLevel(context) )
				Log.i(TAG, "Responsebody: "+ ResponseBody);
			
			httpclient.getConnectionManager().shutdown();
		    	
			ret.code = ResponseCode;
		    ret.body = ResponseBody;
		    ret.reader = new StringReader(ResponseBody);
		}
		catch (Exception e)
		{
			Log.i(TAG, "PsPushHttpRequest.executeHttpGet() Exception");
			if( httpclient != null )
				httpclient.getConnectionManager().shutdown();
			ret.body = "";
			ret.reader = new StringReader( "" );
		}
		
		wakeLock.release();
		
		return ret;
	}
   	
   	/**
   	 * GET variant that returns raw bytes in stream instead of text. code starts at -1 and keeps
   	 * that value on failure; body and reader stay null on every path.
   	 */
   	public PsPushHttpReturn executeHttpGetInputStream(Context context, String URL)
   	{
		PsPushHttpReturn ret = new PsPushHttpReturn();
		ret.code = -1;

		if( 0 < PsLogUtil.getDebugLevel(context) )
			Log.i(TAG, "URL: "+ URL);

		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PushSetting");
		wakeLock.acquire();
		
		HttpParams httpparam = null;
		DefaultHttpClient httpclient = null;

		try
		{
			httpparam = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpparam, DEFAULTTIMEOUT); //请求超时
			HttpConnectionParams.setSoTimeout(httpparam, DEFAULTTIMEOUT); //读取超时
			HttpClientParams.setRedirecting(httpparam, true);
			httpclient = new DefaultHttpClient(httpparam); 
			
		    HttpGet httpget = new HttpGet(URL);
		    
		    HttpResponse response = httpclient.execute(httpget);
		    
			int ResponseCode = response.getStatusLine().getStatusCode();
		    
			if( 0 < PsLogUtil.getDebugLevel(context) )
				Log.i(TAG, "ResponseCode: "+ String.valueOf(ResponseCode));

			// Copies the bytes out in full, so the ByteArrayInputStream stays readable after
			// shutdown.
			byte[] buff = EntityUtils.toByteArray(response.getEntity());
			
			httpclient.getConnectionManager().shutdown();
				
			ret.code = ResponseCode;
		    ret.stream = new ByteArrayInputStream(buff);
		}
		catch (Exception e)
		{
			Log.i(TAG, "PsPushHttpRequest.executeHttpGetInputStream() Exception");
			if( httpclient != null )
				httpclient.getConnectionManager().shutdown();
			// On failure callers still get a non-null stream, which holds a single zero byte.
			byte buff[] = { 0 };
			ret.stream = new ByteArrayInputStream(buff);
		}

		wakeLock.release();
		
		return ret;
   	}
   	
   	/**
   	 * HTTPS post through AndroidHttpClient with a fixed user agent; none of the custom timeout or
   	 * redirect settings used above are applied.
   	 */
   	public PsPushHttpReturn executeHttpsPost(Context context, String URL, String POST, String contentType)
	{	
		PsPushHttpReturn ret = new PsPushHttpReturn();

		if( 0 < PsLogUtil.getDebugLevel(context) )
		{
			Log.i(TAG, "URL: "+ URL);
			Log.i(TAG, "POST: "+ POST);
		}
		
		PowerManager pm = (PowerManager)context.getSystemService( Context.POWER_SERVICE );
		PowerManager.WakeLock wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "PushSDK" );
		wakeLock.acquire();

		AndroidHttpClient httpclient = null;
		try
		{
			httpclient = AndroidHttpClient.newInstance("Android-Push/0.1");	
			HttpPost httppost = new HttpPost(URL);
			httppost.addHeader("Content-Type",contentType);

	    	StringEntity myEntity = new StringEntity(POST);
		    httppost.setEntity(myEntity);
		    
			HttpResponse response = httpclient.execute(httppost);
			int ResponseCode = response.getStatusLine().getStatusCode();
			String ResponseBody = EntityUtils.toString(response.getEntity());
			
			ret.code = ResponseCode;
		    ret.body = ResponseBody;
		    ret.reader = new StringReader(ResponseBody);
	    	
			if( 0 < PsLogUtil.getDebugLevel(context) )
				Log.i(TAG, "ResponseCode: "+ String.valueOf(ResponseCode));
			
			if( 0 < PsLogUtil.getDebugLevel(context) )
				Log.i(TAG, "Responsebody: "+ ResponseBody);
		} 
		catch (Exception e) 
		{
			Log.i(TAG, "PsPushHttpRequest.executeHttpsPost() Exception");
			// A handshake failure gives -2, so callers can tell a certificate problem apart from
			// other errors, which give -1.
			if( e instanceof SSLHandshakeException ) // cert un-trust
				ret.code = -2;
			else
				ret.code = -1;
			ret.body = "";
			ret.reader = new StringReader( "" );
		} 
		finally 
		{
			// The finally closes the client on every path, including success.
			if( httpclient != null )
	            httpclient.close();
		}
		
		wakeLock.release();
		
		return ret;
	}

	/**
	 * GET counterpart of executeHttpsPost, with the same -2/-1 codes and the same cleanup.
	 */
	public PsPushHttpReturn executeHttpsGet(Context context, String URL)
	{
		PsPushHttpReturn ret = new PsPushHttpReturn();
		
		if( 0 < PsLogUtil.getDebugLevel(context) )
			Log.i(TAG, "URL: "+ URL);

		PowerManager pm = (PowerManager)context.getSystemService( Context.POWER_SERVICE );
		PowerManager.WakeLock wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "PushSDK" );
		wakeLock.acquire();

		AndroidHttpClient httpclient = null;
		try
		{	
			httpclient = AndroidHttpClient.newInstance("Android-Push/0.1");
			HttpGet httpget = new HttpGet(URL);
			
			HttpResponse response = httpclient.execute(httpget);
			int ResponseCode = response.getStatusLine().getStatusCode();
			String ResponseBody = EntityUtils.toString(response.getEntity());

			ret.code = ResponseCode;
		    ret.body = ResponseBody;
		    ret.reader = new StringReader(ResponseBody);
	    	
			if( 0 < PsLogUtil.getDebugLevel(context) )
				Log.i(TAG, "ResponseCode: "+ String.valueOf(ResponseCode));
			
			if( 0 < PsLogUtil.getDebugLevel(context) )
				Log.i(TAG, "Responsebody: "+ ResponseBody);
		} 
		catch (Exception e) 
		{	
			Log.i(TAG, "PsPushHttpRequest.executeHttpsGet() Exception");
			if( e instanceof SSLHandshakeException ) // cert un-trust
				ret.code = -2;
			else
				ret.code = -1;
			ret.body = "";
			ret.reader = new StringReader( "" );
		} 
		finally 
		{
			if( httpclient != null )
	            httpclient.close();
		}
		
		wakeLock.release();
		
		return ret;
	}
}
