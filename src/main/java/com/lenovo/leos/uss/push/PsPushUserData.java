/*
 * Stores and reads string settings as content-provider rows keyed by a service id (sid) and a name
 * (confname), with the value in confvalue. Every call resolves the provider through getUri. On
 * first use, getUri probes two external packages, falls back to the app's own provider otherwise,
 * and keeps that choice in a static field. setValue updates a matching row or inserts a new one.
 * Each successful insert or update broadcasts the sid, name and value under the update action.
 * Reads return null when the query fails, yields no cursor, or matches nothing.
 */
package com.lenovo.leos.uss.push;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class PsPushUserData 
{
	// service id
	public static final String SID_URLDATA		= "UrlData"; // service id for host url data
	/**
	 * Holds the per-service url, time and ttl entries that PsServerInfo caches.
	 */
	public static final String SID_URL			= "UrlCache";
	public static final String SID_DATA			= "DataCache"; // service id for other data
	public static final String SID_CONF			= "ConfData";
	public static final String SID_LUSS			= "LenovoUser";
	public static final String SID_PUSS			= "PushUser";
	
	// database field
	private static final String FIELDNAME1		= "sid";
	private static final String FIELDNAME2		= "confname";
	private static final String FIELDNAME3		= "confvalue";
	
	// configure parameter
	public static final String CONF_USSUSERNAME	= "UserName";
	public static final String CONF_USSPASSWORD	= "Password";
	public static final String CONF_USSISLOGON	= "IsLogon";
	public static final String CONF_USSTGTDATA	= "TgtData";
	public static final String CONF_USSLOGINTIME= "LoginTime";
	public static final String CONF_USSACCOUNTTYPE		= "AccountType";
	
	// broadcast action
	private static final String UPDATE_ACTION		= "android.intent.action.PUSHUSER_UPDATE";
	
	private static String TAG = "PsPushUserData";

    private static String EX_PACKAGE_NAME_OLD = "com.lenovo.leos.pushsetting";
	private static String EX_PACKAGE_NAME = "com.lenovo.leos.pushengine";

    private static Uri EX_USERDATA_URI_OLD = Uri
			.parse("content://com.android.provider.pushsetting/userdata");
	private static Uri EX_USERDATA_URI = Uri
			.parse("content://com.android.provider.pushsetting/userdata");

    private static Uri MY_USERDATA_URI = Uri
			.parse("content://com.lenovo.leos.lecloud.lenovouser/userdata");

	/**
	 * Set once by getUri and never reset, so a provider installed later is not used until the
	 * process restarts.
	 */
	private static Uri USERDATA_URI = null;
        
	/**
	 * Inserts without checking for an existing row; setValue does that check before calling this.
	 * It returns true and broadcasts only when the provider returns a row URI.
	 */
	public static boolean addValue(Context context, String sid, String fieldstr2, String fieldstr3)
	{
		ContentValues newRow = new ContentValues();
		newRow.put(FIELDNAME1, sid);
		newRow.put(FIELDNAME2, fieldstr2);
		newRow.put(FIELDNAME3, fieldstr3);
		ContentResolver resolver=context.getContentResolver();
		Uri newNoteUri =resolver.insert(getUri(context), newRow);
		if (newNoteUri != null)
		{
			Intent intent=new Intent(UPDATE_ACTION);
			intent.putExtra(FIELDNAME1, sid);
			intent.putExtra(FIELDNAME2, fieldstr2);
			intent.putExtra(FIELDNAME3, fieldstr3);
		    context.sendBroadcast(intent);
		    return true;
		}

		return false;
	}
	
	/**
	 * Looks the value up first, so an absent row returns false without a delete call. Deletion
	 * sends no broadcast.
	 */
	public static boolean delValue(Context context, String sid, String name)
	{
		String key = getValue(context, sid, name);
		if (key == null)
			return false;
		else
		{
			String where = "(" + FIELDNAME1 + "=?) AND (" + FIELDNAME2 + "=?)";
			String[] whereArgs = new String[] { String.valueOf(sid), String.valueOf(name) };
			ContentResolver resolver=context.getContentResolver();
			int cnt =resolver.delete(getUri(context),where,whereArgs);
			if (cnt > 0)
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Removes every row of the sid; returns true only if at least one row was deleted.
	 */
	public static boolean delAllValue(Context context, String sid)
	{
		String where = "(" + FIELDNAME1 + "=?)";
		String[] whereArgs = new String[] { String.valueOf(sid) };
		ContentResolver resolver=context.getContentResolver();
		int cnt =resolver.delete(getUri(context),where,whereArgs);
		
		if (cnt > 0)
			return true;
		else
			return false;
	}

	/**
	 * Upsert: a null lookup means no row, so it inserts via addValue; a stored null value is
	 * treated the same way. Otherwise it updates confvalue of the matching rows and broadcasts
	 * only if at least one row changed.
	 */
	public static boolean setValue(Context context, String sid, String name, String value)
	{
		String key = getValue(context, sid, name);

		if (key == null)
		{
			return addValue(context, sid, name, value);
		}
		else
		{
			ContentValues updateRow = new ContentValues();
			updateRow.put(FIELDNAME3, value);
			String where = "(" + FIELDNAME1 + "=?) AND (" + FIELDNAME2 + "=?)";
			String[] whereArgs = new String[] { String.valueOf(sid), String.valueOf(name) };
			ContentResolver resolver=context.getContentResolver();
			int cnt =resolver.update(getUri(context),updateRow,where,whereArgs);
			if (cnt > 0)
			{
				Intent intent=new Intent(UPDATE_ACTION);
				intent.putExtra(FIELDNAME1, sid);
				intent.putExtra(FIELDNAME2, name);
				intent.putExtra(FIELDNAME3, value);
			    context.sendBroadcast(intent);
				return true;
			}
			else
				return false;
		}
	}
	
	public static String getValue(Context context, String sid, String name) 
	{
		return getValue(context, getUri(context), sid, name);
	}
	
	/**
	 * Matches sid and name exactly; String.valueOf turns a null argument into the text "null", not
	 * SQL NULL.
	 */
	private static String getValue(Context context, Uri uri, String sid, String name) 
	{	
		String where = "(" + FIELDNAME1 + "=?) AND (" + FIELDNAME2 + "=?)";
		String[] whereArgs = new String[] { String.valueOf(sid), String.valueOf(name) };
		
		return getValue(context,uri, where, whereArgs);
	}
	
	private static String getValue(Context context,Uri uri, String where, String[] whereArgs) 
	{	
		Cursor usercur;
		ContentResolver resolver=context.getContentResolver();
		
		try
		{
			usercur = resolver.query(uri,null,where,whereArgs,null);
		
			if (usercur == null)
				return null;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		if (usercur.getCount() == 0)
		{
			usercur.close();
			return null;
		}
		
		usercur.moveToFirst();
		// The projection is null, so column index 3 depends on the provider's default column
		// order.
		String ret = usercur.getString(3);
		usercur.close();

		return ret;
	}

	/**
	 * A provider counts as usable only if it already holds a non-null "lds" entry under SID_DATA,
	 * so an empty provider fails the probe.
	 */
	public static boolean testUri(Context context, Uri testUri)
	{
		String ret = getValue(context, testUri, SID_DATA, "lds");
		if (ret != null)
			return true;
		
		return false;
	}
	
	/**
	 * True only when the newer external package is installed and its provider passes testUri.
	 */
	public static boolean isInstalled(Context context) 
	{
		try 
		{
			PackageInfo pkginfo = context.getPackageManager().getPackageInfo(EX_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
			if ((pkginfo != null) && (pkginfo.packageName != null))
			{			
				if (testUri(context, EX_USERDATA_URI))
				{
					Log.i(TAG, "Use external push data engine:" + EX_USERDATA_URI.getHost());
					return true;
				}
			}
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			Log.e(TAG, "Error on getPackageInfo(" + EX_PACKAGE_NAME + "):" + e.getMessage());
		}

		return false;
	}
	
	public static boolean isInstalledOld(Context context) 
	{
		try 
		{
			PackageInfo pkginfo = context.getPackageManager().getPackageInfo(EX_PACKAGE_NAME_OLD, PackageManager.GET_ACTIVITIES);
			if ((pkginfo != null) && (pkginfo.packageName != null))
			{			
				if (testUri(context, EX_USERDATA_URI_OLD))
				{
					Log.i(TAG, "Use external push data engine:" + EX_USERDATA_URI_OLD.getHost());
					return true;
				}
			}
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			Log.e(TAG, "Error on getPackageInfo(" + EX_PACKAGE_NAME_OLD + ")" + e.getMessage());
		}

		return false;
	}

	/**
	 * Tries the newer external package first, then the older one, then the internal provider; the
	 * first successful choice is cached.
	 */
	private static Uri getUri(Context context)
	{
		if (USERDATA_URI == null)
		{
			if (isInstalled(context))	
			{
				USERDATA_URI = EX_USERDATA_URI;
			}
			else if (isInstalledOld(context))
			{
				USERDATA_URI = EX_USERDATA_URI_OLD;
			}
			else
			{
				Log.i(TAG, "Use interal push data engine:" + MY_USERDATA_URI.getHost());
				USERDATA_URI = MY_USERDATA_URI;
			}
		}

		return USERDATA_URI;
	}
}
