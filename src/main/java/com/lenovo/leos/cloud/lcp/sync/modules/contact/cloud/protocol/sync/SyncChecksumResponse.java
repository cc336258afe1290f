package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response to a sync checksum request.
 * The "ct_cg" and "pt" sections might not exist in the json string.
 */
public class SyncChecksumResponse extends ContactProtocol {
    public static final int SYNC_TYPE_FIRST_BACKUP = 1;
    private int syncType;
    private JSONObject contactSection;
    private JSONObject contactGroupSection;
    /**
     * When non-null, this replaces the "s_diff" array in getContactSDiff.
     */
    private List<Long> respSDiffIds;
    private List<Integer> sDelCidList = new ArrayList<>();

    /**
     * Throws JSONException only when the whole string is not a JSON object. A missing "ct" or
     * "ct_cg" leaves that field null, and its getters then return empty lists.
     */
    public SyncChecksumResponse(String serverResponse) throws JSONException  {
        root = new JSONObject(serverResponse);
        contactSection = root.optJSONObject("ct");
        contactGroupSection = root.optJSONObject("ct_cg");
    }

    /**
     * Each getter re-reads the JSON, and any exception is only printed, so the string may stop
     * partway. The merge count appears only when it is non-zero.
     */
    public String debugInfo(){
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("c_del:").append(getContactCDel().size());
            sb.append(" ");
            sb.append("c_add:").append(getContactCAdd().size());
            sb.append(" ");
            sb.append("c_diff:").append(getContactCDiff().size());
            sb.append(" ");
            sb.append("s_del:").append(getContactSDel().size());
            sb.append(" ");
            sb.append("s_add:").append(getContactSAdd().size());
            sb.append(" ");
            sb.append("s_diff:").append(getContactSDiff().size());
            sb.append(" ");
            if(getMergeCount() != 0) {
                sb.append("merge:").append(getMergeCount());
                sb.append(" ");
            }
            sb.append("type:")
                    .append(syncType);
            sb.append(" ");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Get the number of contacts that need to be merged.
     *
     * @return number
     */
    public int getMergeCount() {
        // Returns 0 when "mcc" is absent.
        return root.optInt("mcc");
    }

    public int getSyncType(){
        return syncType;
    }

    public void setSyncType(int syncType){
        this.syncType = syncType;
    }

    /**
     * The "s_del" ID list of the contact section.
     *
     * @return The ID list of contacts on server.
     * @see #getContactCDel()
     */
    public List<Long> getContactSDel() {
        return getContactSIDList(contactSection, "s_del");
    }

    public void setContactSDiff(List<Long> respSDiffIds){
        this.respSDiffIds = respSDiffIds;
    }

    /**
     * Changed contacts on server. A list set by {@link #setContactSDiff(List)} takes precedence.
     *
     * @return sid list
     * @see #getContactSDel()
     */
    public List<Long> getContactSDiff() {
        if(respSDiffIds != null) {
            return respSDiffIds;
        }
        return getContactSIDList(contactSection, "s_diff");
    }

    /**
     * The "c_diff" ID list of the group section.
     *
     * @return GID list
     */
    public List<Long> getGroupCDiff() {
        return getContactSIDList(contactGroupSection, "c_diff");
    }

    /**
     * The "s_add" ID list of the group section.
     *
     * @return ID list
     */
    public List<Long> getGroupSAdd() {
        return getContactSIDList(contactGroupSection, "s_add");
    }

    /**
     * The "s_diff" ID list of the group section.
     *
     * @return GID list
     */
    public List<Long> getGroupSDiff() {
        return getContactSIDList(contactGroupSection, "s_diff");
    }

    /**
     * The "c_del" ID list of the contact section.
     *
     * @return The ID list of contacts.
     * @see #getContactSDel()
     */
    public List<Long> getContactCDel() {
        return getContactSIDList(contactSection, "c_del");
    }

    /**
     * The "c_diff" ID list of the contact section.
     */
    public List<Long> getContactCDiff() {
        return getContactSIDList(contactSection, "c_diff");
    }

    /**
     * The "s_add" ID list of the contact section.
     */
    public List<Long> getContactSAdd() {
        return getContactSIDList(contactSection, "s_add");
    }

    /**
     * Returns a new list on every call. It is empty when the section or the key is missing.
     * Elements that are not numbers become 0, because optLong defaults to 0.
     */
    private List<Long> getContactSIDList(JSONObject parent, String key) {
        List<Long> ret = new ArrayList<Long>();
        if (parent == null)
            return ret;
        if (parent.optJSONArray(key) != null) {
            JSONArray contactDelete = parent.optJSONArray(key);
            for (int i = 0; i < contactDelete.length(); i++) {
                ret.add(contactDelete.optLong(i));
            }
        }
        return ret;
    }

    /**
     * Get the "c_add" ID list of the contact section.
     *
     * @return The ID list of contacts added on local.
     * @see #getContactSAdd()
     */
    public List<Integer> getContactCAdd() {
        // Local ids are read as int. Non-numeric elements become 0.
        List<Integer> ret = new ArrayList<Integer>();
        if (contactSection == null)
            return ret;
        if (contactSection.optJSONArray("c_add") != null) {
            JSONArray contactAdd = contactSection.optJSONArray("c_add");
            for (int i = 0; i < contactAdd.length(); i++) {
                ret.add(contactAdd.optInt(i));
            }
        }
        return ret;
    }

    /**
     * The "dup" entries of the contact section.
     */
    public List<JSONObject> getContactDup() {
        // Array elements that are not objects are added as null entries.
        List<JSONObject> ret = new ArrayList<JSONObject>();
        if (contactSection == null)
            return ret;
        if (contactSection.optJSONArray("dup") != null) {
            JSONArray contactAdd = contactSection.optJSONArray("dup");
            for (int i = 0; i < contactAdd.length(); i++) {
                ret.add(contactAdd.optJSONObject(i));
            }
        }
        return ret;
    }

    public List<JSONObject> getGroupDup() {
        return null;
    }

    public List<Long> getPortraitCDiff() {
        return getPortraitSidList("c_diff");
    }

    /**
     * Reads from the top-level "pt" section, which may be absent. In that case the list is empty.
     */
    private List<Long> getPortraitSidList(String key) {
        List<Long> ret = new ArrayList<Long>();
        if (root.optJSONObject("pt") == null)
            return ret;

        JSONObject photoObj = root.optJSONObject("pt");
        if (photoObj != null && photoObj.optJSONArray(key) != null) {
            JSONArray photoArr = photoObj.optJSONArray(key);
            for (int i = 0; i < photoArr.length(); i++) {
                ret.add(photoArr.optLong(i));
            }
        }
        return ret;
    }

    public List<Long> getPortraitCAdd() {
        return getPortraitSidList("c_add");
    }

    public List<Long> getPortraitSAdd() {
        return getPortraitSidList("s_add");
    }

    public List<Long> getPortraitSDiff() {
        return getPortraitSidList("s_diff");
    }

    /**
     * Unlike the list getters, this returns null when the section or the "s_checksum" key is
     * missing.
     */
    public JSONArray getSDiffChecksumArray() {
        if (contactSection == null)
            return null;
        return contactSection.optJSONArray("s_checksum");
    }

    public List<Long> getGroupSDel(){
        return null;
    }

    public List<JSONObject> getGroupSExist(){
        return null;
    }

    @Override
    public String toString() {
        if (root == null)
            return "";
        return root.toString();
    }

    /**
     * Maps each server-deleted sid to a local cid for the current user. Entries are appended and
     * never cleared, so a second call adds the same cids again.
     */
    public void cacheSDelCid(Context context) {
        List<Long> sDelList = getContactSDel();
        String userName = LSFUtil.getUserName();
        for(long sId : sDelList){
            int cid = PrivateContactData.getContactCid(String.valueOf(sId), userName);
            sDelCidList.add(cid);
        }
    }

    /**
     * Returns the live list, not a copy. It stays empty until cacheSDelCid runs.
     */
    public List<Integer> getCachedSDelCidList() {
        return sDelCidList;
    }
}
