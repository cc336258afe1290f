package com.lenovo.leos.cloud.sync.contact.manager.vo.field;

import com.lenovo.leos.cloud.sync.contact.dao.po.Data;

import org.json.JSONException;
import org.json.JSONObject;

public class Organization extends Field {


    public static final String FLAG_WORK = "WORK";
    public static final String FLAG_OTHER = "OTHER";
    /**
     * Type numbers for data2; 0 is custom, with the label in data3.
     */
    public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();
    static {
        FLAG_2_TYPE.add(FLAG_CUSTOM, 0);
        FLAG_2_TYPE.add(FLAG_WORK, 1);
        FLAG_2_TYPE.add(FLAG_OTHER, 2);
    }
     public Organization() {
        this.mimetype = "ORGANIZATION";
    }
	 
	
    @Override
    protected Integer getTypeId(String flag) {
        return FLAG_2_TYPE.getV(flag);
    }

    @Override
    protected String getFlagName(int typeId) {
        return FLAG_2_TYPE.getK(typeId);
    }
    /**
     * The value must be a JSONObject: company goes to data1 and title to data4, with "" for a
     * missing key. A null value leaves data1 and data4 as they were.
     */
    @Override
    protected void valueToData(Data data) {
        JSONObject json = (JSONObject)this.value;
        if (null == json) {
            return;
        }
        
        data.data1 = json.optString("company");
    	data.data4 = json.optString("title");
    }

    /**
     * Only non-empty columns are added, so a row with neither gives an empty object. The value is
     * null only if a put fails.
     */
    @Override
    protected void fetchValueFromData(Data data) {
        JSONObject json = new JSONObject();
        try {
        	  putIfNotEmpty(json, "company", data.data1);
        	  putIfNotEmpty(json, "title", data.data4);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        this.value = json;
    }
    /**
     * A row with no type reads as WORK.
     */
    @Override
    protected String getNullFlagValue() {
        return FLAG_WORK;
    }
    
	private static final long serialVersionUID = 7168049032738504915L;
}
