/*
 * Builds the JSON body of a checksum request for groups, contacts or portraits, one kind per
 * object, made through a static factory because the constructors are private. Each factory records
 * the device id and attaches an empty array under "cg", "ct" or "pt". The contact factory also
 * sets the merge flag to true. The add methods append one JSON object per entry to that array, and
 * toString or toBytes serialize what has been added so far.
 */
package com.lenovo.leos.cloud.sync.contact.protocol.v2;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChecksumRequest implements Protocol {
	
	JSONObject requestBody = new JSONObject();
	
	private ChecksumRequest(String deviceId){
		setDeviceId(deviceId);
	}
	
	private ChecksumRequest(String deviceId,boolean isMerge){
		this(deviceId);
		setMergeFlag(isMerge);
	}
	
	public static ChecksumRequest newGroupChecksumRequest(String deviceId){
		ChecksumRequest request = new ChecksumRequest(deviceId);
		// Creating the array here means a request with no entries still serializes with an empty
		// "cg" array rather than leaving the key out.
		request.initGroupArray();
		return request;
	}
	
	public static ChecksumRequest newContactChecksumRequest(String deviceId){
		ChecksumRequest request = new ChecksumRequest(deviceId,true);
		request.initContactArray();
		return request;
	}

	public static ChecksumRequest newPortraitChecksumRequest(String deviceId){
		ChecksumRequest request = new ChecksumRequest(deviceId);
		request.initPortaitArray();
		return request;
		
	}
	
	/**
	 * Overwrites any earlier "mc" value; of the three factories, only the contact one sets it.
	 */
	public void setMergeFlag(boolean isMerge){
		try {
			requestBody.put("mc", isMerge);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setDeviceId(String deviceId){
		try {
			requestBody.put("device_id", deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * "sid" is written as a number only when sid is non-empty, digits only and fits a long. A null,
	 * empty, non-digit or too long sid leaves the key out.
	 */
	public void addGroup(int cid,String sid,String title){
		try {
			JSONArray groups =  getGroupArray();
			JSONObject g = new JSONObject();
			g.put("cid", cid);
			if(!TextUtils.isEmpty(sid) && TextUtils.isDigitsOnly(sid)){
				try {
					long serverId = Long.valueOf(sid);
					g.put("sid", serverId);
				} catch (NumberFormatException e) {
					// Too long for a long: leave "sid" out.
				}
			}
			g.put("n", title);
			// Example: addGroup(3, "17", "Family") appends {"cid":3,"sid":17,"n":"Family"}, while
			// sid "x7" gives the same object without "sid".
			groups.put(g);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addGroup(int cid,String title){
		addGroup(cid, null, title);
	}
	
	public void addContact(int cid,String sid,String alger,String crc){
		try {
			JSONArray contacts = getContactArray();
			JSONObject c = new JSONObject();
			c.put("cid", cid);
			// Any non-null sid is parsed here. One that is not a valid long throws
			// NumberFormatException, which the broad catch below absorbs, so that contact is not
			// appended.
			if(sid != null){
				c.put("sid", Long.valueOf(sid));
			}
			c.put("crc",crc);
			// The alger argument is written under the key "adler".
			c.put("adler",alger);
			contacts.put(c);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString(){
		return requestBody.toString();
	}
	
	public byte[] toBytes(){
		String s = toString();
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	private JSONArray initGroupArray(){
		JSONArray  groupArray = null;
		try {
			groupArray = getGroupArray();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return groupArray;
	}
	
	private JSONArray getGroupArray() throws JSONException{
		// optJSONArray returns null when "cg" is absent, so the first call stores a new array and
		// later calls return that same instance; getContactArray and getPortraitArray do the same
		// under "ct" and "pt".
		JSONArray  groups = requestBody.optJSONArray("cg");
		if (groups == null) {
			groups = new JSONArray();
			requestBody.put("cg", groups);
		}
		return groups;
	}
	
	private void initContactArray(){
		try {
			getContactArray();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private JSONArray getContactArray() throws JSONException{
		JSONArray contacts = requestBody.optJSONArray("ct");
		if (contacts == null) {
			contacts = new JSONArray();
			requestBody.put("ct", contacts);
		}
		return contacts;
	}

	public void addPortrait(String sid, int length) {
		try {
			// Parsing comes first, so a null or non-numeric sid throws NumberFormatException out
			// of this method and nothing is appended, since only JSONException is caught.
			long serverId = Long.valueOf(sid);
			JSONArray portraits = getPortraitArray();
			JSONObject p = new JSONObject();
			p.put("sid", serverId);
			p.put("len", length);
			portraits.put(p);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	private void initPortaitArray(){
		try {
			getPortraitArray();
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
	}
	
	private JSONArray getPortraitArray() throws JSONException{
		JSONArray portraits = requestBody.optJSONArray("pt");
		if (portraits == null) {
			portraits = new JSONArray();
			requestBody.put("pt", portraits);
		}
		return portraits;
	}
}
