/*
 * Wraps one JSON object from a backup stream and classifies it by its "backup_type" string into an
 * EntityType. Another interpreter can mark an entity as discarded, and Iterpreter.onOneEntity
 * checks that flag before processing it.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupEntity implements IEntity{
    /**
     * DISCARD_ENTITY and NOT_ENTITY_BUT_SHOW_PROGRESS are never produced from JSON here.
     * Iterpreter uses them to mark skipped parsed entities and progress-only interpreters.
     */
    public static enum EntityType{
      	UNKOWN,
      	Contact,
      	SMS,
      	CALL_LOG,
      	APP,
      	CALENDAR,
      	DISCARD_ENTITY,
      	NOT_ENTITY_BUT_SHOW_PROGRESS
      }
      JSONObject mJsonObject;
      
      /*当外部(其它iterperter)决定当前BackupEntity不应被解析时设置*/
      boolean mIsDiscard = false;
      public BackupEntity(JSONObject jsonObj){
      	mJsonObject = jsonObj;
      }
      
      public void setDiscard(boolean discard){
      	mIsDiscard = discard;
      }
      
      public boolean isDiscard(){
      	return mIsDiscard;
      }
      
      public JSONObject getEntityJsonObj(){
      	return mJsonObject;
      }
      
      
	  @Override
	  public EntityType getEntityType() {
		// Recomputed from the wrapped object on every call rather than cached.
		return Utils.getObjEntityType(mJsonObject);
	  }
	  
	  public static class Utils{
		    /**
		     * A null object or a missing "backup_type" key yields UNKOWN. The JSONException is
		     * only logged, never thrown.
		     */
		    public static EntityType getObjEntityType(JSONObject obj){
		      	EntityType entityType = EntityType.UNKOWN;
		      	if(obj != null){
		      		try {
						
		      			entityType = trans2EntityType(obj.getString("backup_type"));
						
					} catch (JSONException e) {
						LogUtil.w(e);
					}
		      	}
		      	
		      	return entityType;
		    }
		    
		    /**
		     * Matching ignores case, so "Type_Contact" gives Contact. A null string, or any string
		     * not listed below, yields UNKOWN.
		     */
		    public static EntityType trans2EntityType(String strEntityType){
		    	EntityType entityType = EntityType.UNKOWN;
		      	
		    	
		      	if(strEntityType != null){
		    		if(strEntityType.equalsIgnoreCase("type_message")){
		      			entityType = EntityType.SMS;
		      		}else if(strEntityType.equalsIgnoreCase("type_calllog")){
		      			entityType = EntityType.CALL_LOG;
		      		}else if(strEntityType.equalsIgnoreCase("type_contact")){
		      			entityType = EntityType.Contact;
		      		}else if(strEntityType.equalsIgnoreCase("type_app")){
		      			entityType = EntityType.APP;
		      		}else if(strEntityType.equalsIgnoreCase("type_calendar")){
		      			entityType = EntityType.CALENDAR;
		      		}
		      		
		      	}
		      	
		      	return entityType;
		    }
	    }
}
