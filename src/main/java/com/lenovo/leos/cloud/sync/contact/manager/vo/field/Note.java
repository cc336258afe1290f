package com.lenovo.leos.cloud.sync.contact.manager.vo.field;

import com.lenovo.leos.cloud.sync.contact.dao.po.Data;

public class Note extends Field {
	 /**
	  * Writes no type columns. A flag read from a row is always NA_FLAG.
	  */
	 @Override
	 protected void flagToData(Data data) {
	        
		 //目前没有用到类型这种字段
	  }
	 @Override
	    protected void fetchFlagFromData(Data data) {
	        this.flag = Field.NA_FLAG;
	    }
    public Note() {
        this.mimetype = MIMETYPE_NOTES;
    }

    private static final long serialVersionUID = -4800810923359849408L;
}
