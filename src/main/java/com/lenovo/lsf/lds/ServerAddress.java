package com.lenovo.lsf.lds;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.lsf.common.TimeToLive;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * ServerAddress.java , Saved the information to the ServerAddress.
 * 
 */
class ServerAddress {
	private final static String SEPERATOR = "%%";
	private final static String KEY_SERVICES = "Services";
	private final static String KEY_SID = "SID";
	private final static String KEY_TTL = "TTL";
	private final static String KEY_ADDRESS = "Address";

	private String sid = null;
	private TimeToLive ttl = null;
	private List<String> addresses = new ArrayList<String>();

	/**
	 * For the temp Object
	 */
	private ServerAddress() {
	}

	/**
	 * Set the Time to Life for an Address
	 * 
	 * @param ttl
	 *            , Initialization the TimeToLive.
	 */
	public void setTtl(TimeToLive ttl) {
		this.ttl = ttl;
	}

	/**
	 * To add a address to the Address List.
	 * 
	 * @param addr
	 *            the Address.
	 */
	public void addAddress(String addr) {
		addresses.add(addr);
	}

	/**
	 * Get the List of the Address
	 * 
	 * @return The Address List.
	 */
	public List<String> getAddresses() {
		return addresses;
	}

	/**
	 * Set the address array to the Address List
	 * 
	 * @param addrs
	 *            The address array for set.
	 */
	public void setAddresses(String[] addrs) {
		for (String addr : addrs) {
			addresses.add(addr);
		}
	}

	/**
	 * Get the address array from the Address List
	 * 
	 * @return The String address array.
	 */
	public String[] getAddress() {
		return addresses.toArray(new String[addresses.size()]);
	}

	/**
	 * Verify if the list is expired.
	 * 
	 * @return the verify result.
	 */
	public boolean isExpired() {
		return (ttl != null) ? ttl.isExpired() : false;
	}

	/**
	 * Parse the response for getting the address info 
	 * 
	 * @param response
	 *            The response for Parsing.
	 * @return The ServerAddress after parsing.
	 */
	public static ServerAddress parse(final String response) {
		ServerAddress serverAddr = new ServerAddress();
		StringReader sr = new StringReader(response);
		XmlPullParserFactory factory = null;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(sr);
			int event = parser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG
						&& parser.getName().equalsIgnoreCase(KEY_SERVICES)) {
					while (!(event == XmlPullParser.END_TAG && parser.getName()
							.equalsIgnoreCase(KEY_SERVICES))) {
						event = parser.next();
						if (event == XmlPullParser.START_TAG) {
							if (parser.getName().equalsIgnoreCase(KEY_TTL)) {
								int interval = Integer
										.parseInt(parser.nextText());
								serverAddr.setTtl(new TimeToLive(interval));
							} else if (parser.getName().equalsIgnoreCase(
									KEY_ADDRESS)) {
								serverAddr.addAddress(parser.nextText());
							} else if (parser.getName().equalsIgnoreCase(KEY_SID)) {
								serverAddr.setSid(parser.nextText());
							}
						}
					}
				}
				event = parser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		List<String> list = serverAddr.getAddresses();
		if (list.isEmpty()) {
			return null;
		} else {
			return serverAddr;
		}
	}

	/**
	 * Get the SID.
	 * 
	 * @return the value of SID.
	 */
	public String getSid() {
		return sid;
	}

	/**
	 * Set the SID.
	 * 
	 * @param sid
	 *            The SID.
	 */
	public void setSid(String sid) {
		this.sid = sid;
	}

	/**
	 * Save the Cache
	 * 
	 * @param context
	 *            The Context.
	 * @param key
	 *            The Key.
	 */
	public void save(Context context, String key) {
		SharedPreferences.Editor editor = context.getSharedPreferences(key, Context.MODE_PRIVATE)
				.edit();
		editor.clear();
		editor.putString(KEY_SID, sid);
		StringBuilder sb = new StringBuilder();

		for (String item : addresses) {
			sb.append(item);
			sb.append(SEPERATOR);
		}

		editor.putString(KEY_ADDRESS, sb.toString());
		if (ttl != null) {
			ttl.save(editor);
		}

		editor.commit();
	}

	/**
	 * Restore the Cache
	 * 
	 * @param context
	 *            The Context.
	 * @param key
	 *            The Key.
	 * @return The ServerAddress
	 */
	public static ServerAddress restore(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences(key,
				Context.MODE_PRIVATE);
		ServerAddress serverAddress = null;

		if (pref.getString(KEY_ADDRESS, null) != null) {
			serverAddress = new ServerAddress();
			serverAddress.setAddresses(pref.getString(KEY_ADDRESS, "").split(
					SEPERATOR));
			serverAddress.setSid(pref.getString(KEY_SID, ""));
			serverAddress.setTtl(TimeToLive.restore(pref));
		}

		return serverAddress;
	}

	/**
	 * Get the TimeToLive.
	 * @return the ttl 
	 */
	public TimeToLive getTTL() {
		return ttl;
	}
}
