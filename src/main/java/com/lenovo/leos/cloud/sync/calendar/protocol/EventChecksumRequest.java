/*
 * Builds a checksum request with up to three arrays, under "calendar", "event" and "partevent",
 * each created lazily on first use. Each add method appends one entry to its section. Entries
 * leave out null ids and empty text, so an entry can be an empty object. The size getters go
 * through the same lazy getters, so asking for a size creates an empty section that then appears
 * in the serialized request.
 */
package com.lenovo.leos.cloud.sync.calendar.protocol;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>类说明：日程校验和请求协议
 */
public class EventChecksumRequest extends BaseCalendarProtocol {
    /**
     * Starts empty, and a section appears only once an add or size method touches it.
     */
    JSONObject root = new JSONObject();

    /**
     * 日历校验数据格式
     * "cid":long,
     * "sid":long,
     * "name":string
     * @param cid
     * @param sid
     * @param title
     */
    
    public void addCalendarChecksum(Long cid, Long sid, String title)
            throws JSONException {
        // Calendar entries put the title under "name", not the "n" key used by backup requests.
        JSONArray calendar = getCalendarNode();
        JSONObject checksum = createCalendarChecksum(cid, sid, title);
        calendar.put(checksum);

    }
    
    /**
     * optJSONArray gives null when the key is absent or holds a non-array. Either way a new empty
     * array is put in its place and returned, so later appends land in root.
     */
    private JSONArray getCalendarNode() throws JSONException {  
        JSONArray calendar = root.optJSONArray(KEY_MOD_CALENDAR);
        if (calendar == null) {
           calendar = new JSONArray();
           root.put(KEY_MOD_CALENDAR, calendar);
        }
        return calendar;
    }
    
    
    /**
     * For example, cid 5, a null sid and an empty title give {"cid":5}. Three null or empty
     * arguments give {}.
     */
    private JSONObject createCalendarChecksum(Long cid, Long sid, String title)
            throws JSONException {
        JSONObject check = new JSONObject();
        if (cid != null) {
            check.put(KEY_CID, cid);
        }
        if (sid != null) {
            check.put(KEY_SID, sid);
        }

        if (!TextUtils.isEmpty(title)) {
            check.put(KEY_NAME, title);
        }
        return check;
    }
    
    /**
     * On a fresh request this adds an empty calendar array to root and returns 0.
     */
    public int getCalendarChecksumSize() throws JSONException{
        int size = 0;
        JSONArray calendar = getCalendarNode();
        size = calendar.length();
        return size;
    }
    /**
     * 主日程基本数据格式
     * "sid":long,
     * "cid":long,
     * "checksum":string
     * @param sid
     * @param cid
     * @param checksum
     */
    
    
    public void addMainEventChecksum(Long cid, Long sid, String checksum)
            throws JSONException {
        // Main-event and sub-event entries share createEventChecksum and differ only in the
        // section they land in.
        JSONArray eventNodes = getMainEventNode();
        JSONObject event = createEventChecksum(cid, sid, checksum);
        eventNodes.put(event);

    }
    
    
    private JSONArray getMainEventNode() throws JSONException {
        JSONArray event = root.optJSONArray(KEY_MOD_EVENT);
        if (event == null) {
           event = new JSONArray();
           root.put(KEY_MOD_EVENT, event);
        }
        return event;
    }
    
    /**
     * Follows the same skipping rules as calendar entries, but the text goes under "checksum". For
     * example, cid null, sid 9 and checksum "ab" give {"sid":9,"checksum":"ab"}.
     */
    private JSONObject createEventChecksum(Long cid, Long sid, String checksum) throws JSONException {
        JSONObject check = new JSONObject();
        if (cid != null) {
            check.put(KEY_CID, cid);
        }
        if (sid != null) {
            check.put(KEY_SID, sid);
        }

        if (!TextUtils.isEmpty(checksum)) {
            check.put(KEY_CHECKSUM, checksum);
        }
        return check;
    }
    
    
    /**
     * As with the calendar size, this creates an empty "event" array if none exists yet.
     */
    public int getMainEventChecksumSize() throws JSONException{
        int size = 0;
        JSONArray eventNodes = getMainEventNode();
        size = eventNodes.length();       
        return size;
    }
    
    
    /**
     * Sub-event entries go under "partevent".
     */
    public void addSubEventChecksum(Long cid, Long sid, String checksum)
            throws JSONException {
        JSONArray eventNodes = getSubEventNode();
        JSONObject event = createEventChecksum(cid, sid, checksum);
        eventNodes.put(event);

    }
    
    private JSONArray getSubEventNode() throws JSONException {
        JSONArray event = root.optJSONArray(KEY_MOD_SUB_EVENT);
        if (event == null) {
           event = new JSONArray();
           root.put(KEY_MOD_SUB_EVENT, event);
        }
        return event;
    }
    
    
    /**
     * Creates an empty "partevent" array when none exists, then returns 0.
     */
    public int getSubEventChecksumSize() throws JSONException{  
        int size = 0;
        JSONArray eventNodes = getSubEventNode();
        size = eventNodes.length();
        return size;
    }
    
	
	@Override
	protected Object getProtocolRoot() {
		return root;
	}
	
}
