/*
 * Wraps a parsed checksum reply and lets callers walk its differences. The reply may hold three
 * section objects: "ct" for contacts, "cg" for groups and "pt" for portraits. The methods read
 * arrays inside them named "c_add", "dup", "diff", "s_add" and "s_delete". Each traverse method
 * walks one array in order, packs each entry into a new Bundle and passes it to the Visitor,
 * stopping as soon as onVisit returns false; a missing section or array produces no visits. The
 * size methods and getPortraitNumber count entries without visiting them.
 */
package com.lenovo.leos.cloud.sync.contact.protocol.v2;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumResponse implements Protocol {

	/**
	 * Assigned in the constructor. A body that is not valid JSON makes the constructor throw, so a
	 * new instance always starts with a parsed object.
	 */
	JSONObject root = null;

	public ChecksumResponse(String bodyString) throws JSONException {
		// The whole body is written to the debug log before parsing.
		Log.d("#############", bodyString);
		root = new JSONObject(bodyString);
	}
	
	public int getResult(){
		// Gives -1 when "result" is absent; a present but non-numeric value yields 0 through
		// optInt.
		return root == null || !root.has("result") ? -1 : root.optInt("result");
	}
	
	public String getError(){
		// optString gives an empty string, not null, when "error" is absent.
		return root == null ? null : root.optString("error");
	}
	
	public int getCloudMergeCount(){
		int mergecount = 0;
		try {
			// optInt yields 0 when "mcc" is missing or not a number.
			mergecount = root.optInt("mcc");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mergecount;
	}
	
	public void traverseContact_c_add(Visitor visitor){
		JSONObject contactDiff = root.optJSONObject("ct");
		if(contactDiff != null){
			JSONArray cAddIds = contactDiff.optJSONArray("c_add");
			if(cAddIds != null){
				int len = cAddIds.length();
				for(int i = 0; i < len; i++){
					// "c_add" holds bare local ids, read as ints; a non-numeric entry is passed on
					// as 0.
					int cid = cAddIds.optInt(i);
					Bundle b = new Bundle();
					b.putInt("cid", cid);
					// A false return ends the walk, and the remaining ids are skipped.
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Length of the same "c_add" array, or 0 when the section or array is missing.
	 */
	public int contact_c_add_size(){
		int cAddSize = 0;
		
		JSONObject contactDiff = root.optJSONObject("ct");
		if(contactDiff != null){
			JSONArray cAddIds = contactDiff.optJSONArray("c_add");
			if(cAddIds != null){
				cAddSize = cAddIds.length();
			}
		}
		
		return cAddSize;
	}
	
	public void traverseContact_dup(Visitor visitor){
		JSONObject contactDiff = root.optJSONObject("ct");
		if(contactDiff != null){
			JSONArray dupInfo = contactDiff.optJSONArray("dup");
			if(dupInfo != null){
				int len = dupInfo.length();
				for(int i=0;i<len;i++){
					// Each "dup" entry is an object pairing a local cid with a server sid. The sid
					// is read with optString, so {"cid":4,"sid":90} yields cid 4 and sid "90".
					JSONObject info = dupInfo.optJSONObject(i);
					Bundle b = new Bundle();
					b.putInt("cid", info.optInt("cid"));
					b.putString("sid", info.optString("sid"));
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	
	public void traverseContact_diff(Visitor visitor) {
		JSONObject groupDiff = root.optJSONObject("ct");
		if(groupDiff != null){
			JSONArray diffInfo = groupDiff.optJSONArray("diff");
			if(diffInfo != null){
				int len = diffInfo.length();
				for(int i=0;i<len;i++){
					Bundle b = new Bundle();
					// "diff" entries are bare sids, turned into strings by optString, so 55 is
					// passed as "55".
					b.putString("sid", diffInfo.optString(i));
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Counts the contact "diff" entries, 0 when the section or array is missing.
	 */
	public int contact_diff_size(){
		int diffSize = 0;
		JSONObject groupDiff = root.optJSONObject("ct");
		if(groupDiff != null){
			JSONArray diffInfo = groupDiff.optJSONArray("diff");
			if(diffInfo != null){
				diffSize = diffInfo.length();
			}
		}
		return diffSize;
	}
	
	public void traverseContact_s_delete(Visitor visitor) {
		JSONObject groupDiff = root.optJSONObject("ct");
		if(groupDiff != null){
			JSONArray sDeleteInfo = groupDiff.optJSONArray("s_delete");
			if(sDeleteInfo != null){
				int len = sDeleteInfo.length();
				for(int i=0;i<len;i++){
					Bundle b = new Bundle();
					b.putString("sid", sDeleteInfo.optString(i));
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Length of the contact "s_delete" array, 0 when the section or array is missing.
	 */
	public int contact_s_delete_size(){
		
		int sDelSize = 0;
		JSONObject groupDiff = root.optJSONObject("ct");
		if(groupDiff != null){
			JSONArray sDeleteInfo = groupDiff.optJSONArray("s_delete");
			if(sDeleteInfo != null){
				sDelSize = sDeleteInfo.length();
			}
		}
		
		return sDelSize;
	}
	
	public void traverseContact_s_add(Visitor visitor) {
		JSONObject groupDiff = root.optJSONObject("ct");
		if(groupDiff != null){
			JSONArray sAddInfo = groupDiff.optJSONArray("s_add");
			if(sAddInfo != null){
				int len = sAddInfo.length();
				for(int i=0;i<len;i++){
					Bundle b = new Bundle();
					b.putString("sid", sAddInfo.optString(i));
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	public int contact_s_add_size(){
		int sAddSize = 0;
		JSONObject groupDiff = root.optJSONObject("ct");
		if(groupDiff != null){
			JSONArray sDeleteInfo = groupDiff.optJSONArray("s_add");
			if(sDeleteInfo != null){
				sAddSize = sDeleteInfo.length();
			}
		}
		
		return sAddSize;
	}
	
	public void traverseGroup_c_add(Visitor visitor){
		// The group walks repeat the contact ones, with the same entry shapes, but read the "cg"
		// section.
		JSONObject groupDiff = root.optJSONObject("cg");
		if(groupDiff != null){
			JSONArray cAddIds = groupDiff.optJSONArray("c_add");
			if(cAddIds != null){
				int len = cAddIds.length();
				for(int i = 0; i < len; i++){
					int cid = cAddIds.optInt(i);
					Bundle b = new Bundle();
					b.putInt("cid", cid);
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	
	public void traverseGroup_dup(Visitor visitor){
		JSONObject groupDiff = root.optJSONObject("cg");
		if(groupDiff != null){
			JSONArray dupInfo = groupDiff.optJSONArray("dup");
			if(dupInfo != null){
				int len = dupInfo.length();
				for(int i=0;i<len;i++){
					JSONObject info = dupInfo.optJSONObject(i);
					Bundle b = new Bundle();
					b.putInt("cid", info.optInt("cid"));
					b.putString("sid", info.optString("sid"));
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	public void traverseGroup_diff(Visitor visitor) {
		JSONObject groupDiff = root.optJSONObject("cg");
		if(groupDiff != null){
			JSONArray diffInfo = groupDiff.optJSONArray("diff");
			if(diffInfo != null){
				int len = diffInfo.length();
				for(int i=0;i<len;i++){
					Bundle b = new Bundle();
					b.putString("sid", diffInfo.optString(i));
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	public void traverseGroup_s_delete(Visitor visitor) {
		JSONObject groupDiff = root.optJSONObject("cg");
		if(groupDiff != null){
			JSONArray sDeleteInfo = groupDiff.optJSONArray("s_delete");
			if(sDeleteInfo != null){
				int len = sDeleteInfo.length();
				for(int i=0;i<len;i++){
					Bundle b = new Bundle();
					b.putString("sid", sDeleteInfo.optString(i));
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}
	
	public void traverseGroup_s_add(Visitor visitor) {
		JSONObject groupDiff = root.optJSONObject("cg");
		if(groupDiff != null){
			JSONArray sAddInfo = groupDiff.optJSONArray("s_add");
			if(sAddInfo != null){
				int len = sAddInfo.length();
				for(int i=0;i<len;i++){
					Bundle b = new Bundle();
					b.putString("sid", sAddInfo.optString(i));
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}
	}

	/**
	 * Portrait walks read the "pt" section; their entries are bare sids, handed on as strings
	 * under "sid".
	 */
	public void traversePortrait_diff(Visitor visitor) {
		JSONObject groupDiff = root.optJSONObject("pt");
		if(groupDiff != null){
			JSONArray diffInfo = groupDiff.optJSONArray("diff");
			if(diffInfo != null){
				int len = diffInfo.length();
				for(int i=0;i<len;i++){
					String sid = diffInfo.optString(i);
					Bundle b = new Bundle();
					b.putString("sid", sid);
					if(!visitor.onVisit(b)){
						break;
					}					
				}
			}
		}		
	}

	public void traversePortrait_s_delete(Visitor visitor) {
		JSONObject groupDiff = root.optJSONObject("pt");
		if(groupDiff != null){
			JSONArray sDeleteInfo = groupDiff.optJSONArray("s_delete");
			if(sDeleteInfo != null){
				int len = sDeleteInfo.length();
				for(int i=0;i<len;i++){
					String sid = sDeleteInfo.optString(i);
					Bundle b = new Bundle();
					b.putString("sid", sid);
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}		
		
	}

	public void traversePortrait_s_add(Visitor visitor) {
		JSONObject groupDiff = root.optJSONObject("pt");
		if(groupDiff != null){
			JSONArray sAddInfo = groupDiff.optJSONArray("s_add");
			if(sAddInfo != null){
				int len = sAddInfo.length();
				for(int i=0;i<len;i++){
					String sid = sAddInfo.optString(i);
					Bundle b = new Bundle();
					b.putString("sid", sid);
					if(!visitor.onVisit(b)){
						break;
					}
				}
			}
		}		
		
	}
	
	
	/**
	 * Sums the lengths of the "diff", "s_delete" and "s_add" arrays under "pt". Arrays of 2, 1 and
	 * 3 entries give 6; a missing array adds 0, and a missing section returns 0.
	 */
	public int getPortraitNumber(){
		int total = 0;
		JSONObject groupDiff = root.optJSONObject("pt");
		if(groupDiff == null){
			return total;
		}
		JSONArray diffInfo   = groupDiff.optJSONArray("diff");
		JSONArray sDeleteInfo = groupDiff.optJSONArray("s_delete");
		JSONArray sAddInfo = groupDiff.optJSONArray("s_add");
		if(diffInfo != null){
			total += diffInfo.length();
		}
		if(sDeleteInfo != null){
			total += sDeleteInfo.length();
		}
		if(sAddInfo != null){
			total += sAddInfo.length();
		}
		
		return total;
	}

	@Override
	public byte[] toBytes() {
		// Returns null: this type is built from received text and has no byte form of its own.
		return null;
	}
	
}
