/*
 * Talks to a user server for the device account. It registers an account, gets a ticket-granting
 * ticket with the stored credentials, renews that ticket, and gets a service ticket for a realm.
 * Each public method builds a URL on Utility.getUSSUrl and sends it through one shared request
 * object. On HTTPS it resends once on code -1 and drops to plain HTTP on code -2. The outcome
 * comes back as a single String: either the payload or a "USS-" error code such as USS-0201 (no
 * device id), USS-0202 (missing credential or ticket) or USS-0200 (a 200 reply that could not be
 * parsed).
 */
package com.lenovo.leos.uss.push;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.util.UUID;

public class PsUserServerRequest {
	private final static String CONTENTTYPE ="application/x-www-form-urlencoded";
	/**
	 * A single instance is shared by every static method here, so all calls go through the same
	 * request object.
	 */
	private static PsPushHttpRequest mRequest = new PsPushHttpRequest(true);
	
	// Password is the random part followed by the first 16 chars of an MD5 over the device id hash mixed with it
	private static String getPasswd(Context context)
	{
		String rand_string;
		String did_string;
		String src_string;
		
		String randstring=UUID.randomUUID().toString();
		String[] randlist=randstring.split("-");
		// A UUID string has five hyphen-separated groups, and joining them drops the hyphens, so
		// the random part is 32 hex characters.
		rand_string=randlist[0]+randlist[1]+randlist[2]+randlist[3]+randlist[4];
		did_string=PsDeviceInfo.getDeviceId(context);
		MD5PasswordEncoder encoder1=MD5PasswordEncoder.instance();
	    String didmd5_string=encoder1.encode(did_string);
	    // Takes hash characters 0 to 6, then the random part, then hash characters 7 to 14, which
	    // gives 7 + 32 + 8 = 47 characters. The hash must be at least 15 characters long.
	    src_string = didmd5_string.substring(0,7) + rand_string + didmd5_string.subSequence(7,15);
	    MD5PasswordEncoder encoder2=MD5PasswordEncoder.instance();
	    String srcmd5_string=encoder2.encode(src_string);
		// 32 random characters plus 16 hash characters gives a 48-character password.
		return (rand_string + srcmd5_string.substring(0,16));
	}
	
	public static String registerAccount(Context context)
	{
		String result;
		String passwd;
		String imsi;
		
		String imei = PsDeviceInfo.getDeviceId(context);
		// Without a device id, no request is sent and the method returns USS-0201.
		if(imei==null)
			result="USS-0201";
		else{
			passwd=getPasswd(context);
			if(passwd==null)
				result="USS-0202";
			else{
				String userServer = Utility.getUSSUrl(context);
				// The device id type and id go in the query string, while the password and device
				// profile go in the form body.
				String urlData=userServer+ "accounts/1.2/pid/new?deviceidtype="+PsDeviceInfo.getDeviceidType(context)+"&deviceid="+imei;
				String postData ="password="+passwd+"&lang="+PsDeviceInfo.getLanguage(context) +"&devicecategory="+PsDeviceInfo.getDeviceCategory(context)+"&devicevendor="+PsDeviceInfo.getDeviceVendor(context)+"&devicefamily="+PsDeviceInfo.getDeviceFamily(context)+"&devicemodel="+PsDeviceInfo.getDeviceModel(context)+"&source="+PsDeviceInfo.getSource(context);
				imsi=PsDeviceInfo.getSubscriberId(context);
				// The imsi parameter is added only when a subscriber id is available, so it is
				// never sent empty.
				if(imsi!=null)
				{
					postData=postData+"&imsi="+imsi;
				}
				PsPushHttpReturn ret;
				// HTTPS: code -1 retries once, code -2 falls back to plain HTTP
				if(urlData.startsWith("https://"))
				{
					ret=mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
					if(ret.code == -1)
					{
						ret=mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
					}
					else if(ret.code==-2)
					{
						ret=mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
					}
				}
				else
					ret=mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
				
				if(ret.code==200){
					// On success the raw response body is returned as it is, unlike the other
					// methods, which parse an XML field out of it.
					result = ret.body;
				}
				else
				{
					// A fault code from the server is kept only if it starts with "USS", compared
					// case-insensitively. Otherwise a code is built from the status, for example
					// HTTP 500 becomes "USS-0500" and transport code -1 becomes "USS-0-1".
					String code=PsXmlDataToolkit.parseFault(context,ret.reader);
					if(code==null)
						result="USS-0"+String.valueOf(ret.code);
					else if(code.substring(0, 3).equalsIgnoreCase("USS"))
						result=code;
					else
						result="USS-0"+String.valueOf(ret.code);
				}
			}
		}
		return result;
	}
	
	public static String getTgtData(Context context)
	{
		String urlData;
		String postData;
		String result;
		String passwd;
		String data;
		String imsi;
		
		String imei = PsDeviceInfo.getDeviceId(context);
		if(imei==null)
			result="USS-0201";
		else{
			// This method reads the account name saved under "PushUser"/"UserName". An account
			// name that is null or empty returns USS-0202 and no request is sent.
			String pid = PsPushUserData.getValue(context,"PushUser", "UserName");
			if(pid==null||pid.equalsIgnoreCase(""))
				result="USS-0202";
			else{
				String userServer = Utility.getUSSUrl(context);
				urlData=userServer+ "authen/1.2/tgt/pid/get?pid="+pid;
				// The stored password is placed into the body just as it was read.
				passwd=PsPushUserData.getValue(context, "PushUser", "Password");
				postData="password="+passwd+"&source="+PsDeviceInfo.getSource(context)+"&deviceidtype="+PsDeviceInfo.getDeviceidType(context)+"&deviceid="+imei+"&devicecategory="+PsDeviceInfo.getDeviceCategory(context)+"&devicevendor="+PsDeviceInfo.getDeviceVendor(context)+"&devicefamily="+PsDeviceInfo.getDeviceFamily(context)+"&devicemodel="+PsDeviceInfo.getDeviceModel(context)+"&lang="+PsDeviceInfo.getLanguage(context);
				imsi=PsDeviceInfo.getSubscriberId(context);
				if(imsi!=null)
				{
					postData=postData+"&imsi="+imsi;
				}
				PsPushHttpReturn ret;
				if(urlData.startsWith("https://"))
				{
					ret=mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
					if(ret.code == -1)
					{
						ret=mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
					}
					else if(ret.code==-2)
					{
						ret=mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
					}
				}
				else
					ret=mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
				
				if(ret.code==200)
				{
					// A 200 reply whose ticket cannot be parsed returns USS-0200. This keeps it
					// apart from HTTP failures, which map to their status code.
					data = PsXmlDataToolkit.parseTgtData(ret.reader);
					if(data!=null)
						result=data;
					else
						result="USS-0200";
				}
				else
				{
					String code=PsXmlDataToolkit.parseFault(context,ret.reader);
					if(code==null)
						result="USS-0"+String.valueOf(ret.code);
					else if(code.substring(0, 3).equalsIgnoreCase("USS"))
						result=code;
					else
						result="USS-0"+String.valueOf(ret.code);
				}
			}
		}
		
		return result;
	}
	
	public static String getNewTgtData(Context context)
	{
		String urlData;
		String postData;
		String result;
		String data;
		
		// Renewal needs the ticket stored under "TgtData", and only null is checked before the
		// request is sent.
		String tgtData=PsPushUserData.getValue(context,"PushUser", "TgtData");
		if(tgtData==null)
			result="USS-0202";
		else{
			String userServer = Utility.getUSSUrl(context);
			urlData=userServer+ "authen/1.0/tgt/renew";
			// The current ticket goes in the POST body as lpstgt, and the renewed ticket is parsed
			// from the reply.
			postData="lpstgt="+tgtData+"&source="+PsDeviceInfo.getSource(context)+"&lang="+PsDeviceInfo.getLanguage(context);
			PsPushHttpReturn ret;
			if(urlData.startsWith("https://"))
			{
				ret=mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
				if(ret.code == -1)
				{
					ret=mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
				}
				else if(ret.code==-2)
				{
					ret=mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
				}
			}
			else
				ret=mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
			if(ret.code==200)
			{
				data = PsXmlDataToolkit.parseNewTgtData(ret.reader);
				if(data!=null)
					result=data;
				else
					result="USS-0200";
			}
			else
			{
				String code=PsXmlDataToolkit.parseFault(context,ret.reader);
				if(code==null)
					result="USS-0"+String.valueOf(ret.code);
				else if(code.substring(0, 3).equalsIgnoreCase("USS"))
					result=code;
				else
					result="USS-0"+String.valueOf(ret.code);
			}
		}
		
		return result;
	}

	
	/**
	 * rid is sent as the realm. This request is a GET, so the ticket, realm, source and language
	 * all go in the query string.
	 */
	public static String getStData(Context context, String rid)
	{
		String urlData;
		String result;
		String data;
		
		String tgtData=PsPushUserData.getValue(context,"PushUser", "TgtData");
		if(tgtData==null)
			result="USS-0202";
		else{
			String userServer = Utility.getUSSUrl(context);
			urlData=userServer + "authen/1.2/st/get?lpstgt=" + tgtData + "&realm=" + rid + "&source=" + PsDeviceInfo.getSource(context) + "&lang=" + PsDeviceInfo.getLanguage(context);
			PsPushHttpReturn ret;
			if(urlData.startsWith("https://"))
			{
				// The GET calls follow the same HTTPS policy: resend once on -1, fall back to
				// plain HTTP on -2.
				ret=mRequest.executeHttpsGet(context, urlData);
				if(ret.code == -1)
				{
					ret=mRequest.executeHttpsGet(context, urlData);
				}
				else if(ret.code==-2)
				{
					ret=mRequest.executeHttpGet(context, urlData);
				}
			}
			else
				ret=mRequest.executeHttpGet(context, urlData);
			if(ret.code==200)
			{
				// The service ticket is parsed from the 200 reply, and a null result becomes
				// USS-0200.
				data = PsXmlDataToolkit.parseSTData(ret.reader);
				if(data!=null)
					result=data;
				else
					result="USS-0200";
			}
			else
			{
				String code=PsXmlDataToolkit.parseFault(context, ret.reader);
				if(code==null)
					result="USS-0"+String.valueOf(ret.code);
				else if(code.substring(0, 3).equalsIgnoreCase("USS"))
					result=code;
				else
					result="USS-0"+String.valueOf(ret.code);
			}
		}
		return result;
	}
}
