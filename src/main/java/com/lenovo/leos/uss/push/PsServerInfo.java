/*
 * Resolves a server address for a service id. It first uses a cached address still inside its TTL,
 * then queries a directory server over HTTP, and finally falls back to a stored entry. The
 * directory reply is XML whose Address and TTL elements are cached through PsPushUserData,
 * together with the fetch time in seconds. The text form of the last directory status code is kept
 * for getLastError.
 */
package com.lenovo.leos.uss.push;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PsServerInfo
{
	private static final String TAG = "PushDataServerInfo";
	/**
	 * Unchanged when the cache answers or no device id is available.
	 */
	private static String mErrorCode = null;
	private static PsPushHttpRequest mRequest = new PsPushHttpRequest( false );

	public static String queryServerUrl( Context context, String sid )
	{
		String qsid = PsPushUserData.getValue( context, PsPushUserData.SID_DATA, sid );

		Log.i(TAG,"queryServerUrl(sid=" + sid);
		// A SID_DATA entry named after sid remaps it to another id, which is then used for every
		// cache, query and fallback key below.
		String serviceid = (null!=qsid)?qsid:sid;

		try
		{
			String oldurl = PsPushUserData.getValue( context, PsPushUserData.SID_URL, serviceid + "url" );
			Log.i(TAG,"queryServerUrl(sid=" + sid+", oldurl = "+oldurl );
			if( oldurl != null )
			{
				String soldtime = PsPushUserData.getValue( context, PsPushUserData.SID_URL, serviceid + "time" );
				String soldttl = PsPushUserData.getValue( context, PsPushUserData.SID_URL, serviceid + "ttl" );

				// All values are in seconds: with time 1000 and ttl 3600 the cached url is used
				// while now is below 4540. A missing or non-numeric entry throws, and the catch
				// leads to a fresh query.
				long ttltime = Long.valueOf( soldtime ) + Long.valueOf( soldttl ) - 60;	// 60s before expire

				Time newtime = new Time();
				newtime.setToNow();

				long curtime = newtime.toMillis( false ) / 1000;

				if( curtime < ttltime )
					return oldurl;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		String imei = PsDeviceInfo.getDeviceId( context );
		Log.i(TAG,"queryServerUrl(sid=" + sid+", imei = "+imei );
		// Without a device id no query is made, and only the stored fallback is returned.
		if( imei != null )
		{
			String ldsServer = PsPushUserData.getValue( context, PsPushUserData.SID_DATA, "lds" );
			if( ( ldsServer == null ) || ldsServer.trim().equals( "" ) )
				ldsServer = "http://dirserver.example/";

			String url = ldsServer;

			url += "addr/1.0/query?";
			url += "sid=" + serviceid;
			url += "&" + "didt=" + PsDeviceInfo.getDeviceidType( context );
			url += "&" + "did=" + PsDeviceInfo.getDeviceId( context );

			String pid = PsPushUserData.getValue( context, PsPushUserData.SID_PUSS, PsPushUserData.CONF_USSUSERNAME );

			Log.i(TAG,"queryServerUrl(sid=" + sid+", pid = "+pid );

			if( ( pid != null ) && ( pid.length() != 0 ) )
				url += "&" + "pid=" + pid;

			String uid = PsPushUserData.getValue( context, PsPushUserData.SID_LUSS, PsPushUserData.CONF_USSUSERNAME );

			Log.i(TAG,"queryServerUrl(sid=" + sid+", uid = "+uid );
			if( ( uid != null ) && ( uid.length() != 0 ) )
				url += "&" + "uid=" + uid;

			// Up to three attempts, pausing 1 s and then 2 s between them; any non-200 result,
			// including -1 from a failed request, leads to a retry.
			for (int i = 0; i < 3; i++)
			{
				PsPushHttpReturn ret = mRequest.executeHttpGet( context, url );

				mErrorCode = String.valueOf( ret.code );

				if( ret.code == 200 )
				{
					String newurl = null;
	
					// parseServerUrl itself falls back to the stored entry when the reply has no
					// Address.
					newurl = parseServerUrl( context, ret.reader, serviceid );
					return newurl;
				}

				if (i != 2) // no wait after the last attempt
				{
					long sleepSeconds = ((i + 1) * 1000);
					try
					{
						Thread.sleep(sleepSeconds);
					} catch (InterruptedException e)
					{
					}
				}
			}
		}

		String newurl = PsPushUserData.getValue( context, PsPushUserData.SID_URLDATA, serviceid );
		return newurl;
	}

	/**
	 * Keeps the text of the last Address and TTL elements, matched case-insensitively. It caches
	 * them only when both are present and parsing finished without an exception.
	 */
	private static String parseServerUrl( Context context, Reader xml, String sid )
	{
		String url = null;
		String sttl = null;

		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware( true );
			XmlPullParser xp = factory.newPullParser();
	
			xp.setInput( xml );

			for( int eventType = xp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xp.next() )
			{
				switch( eventType )
				{
					case XmlPullParser.START_TAG:
						if( xp.getName().equalsIgnoreCase( "Address" ) )
							url = xp.nextText();
						else if( xp.getName().equalsIgnoreCase( "TTL" ) )
							sttl = xp.nextText();
						break;
					default:
						break;
				}
			}

			if( (url != null) && (sttl != null) )
			{
				Time curtime = new Time();
				curtime.setToNow();

				PsPushUserData.setValue( context, PsPushUserData.SID_URL, sid + "url", url );
				PsPushUserData.setValue( context, PsPushUserData.SID_URL, sid + "ttl", sttl );
				PsPushUserData.setValue( context, PsPushUserData.SID_URL, sid + "time", String.valueOf( curtime.toMillis( false ) / 1000 ) );
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if( url == null )
			url = PsPushUserData.getValue( context, PsPushUserData.SID_URLDATA, sid );

		return url;
	}

	public static String getLastError()
	{
		return mErrorCode;
	}
}
