/*
 * Wraps a copy of a photo progress map so it can be put into a Bundle as a Serializable.
 */
package com.lenovo.leos.cloud.sync.photo.holder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SerializableMap implements Serializable { 
	private static final long serialVersionUID = -1216601704573500180L;

	private Map<Long,PhotoProgress> map;  

    public Map<Long,PhotoProgress> getMap() {  
        return map;  
    }  
  
    public SerializableMap(Map<Long,PhotoProgress> map) {  
        // Copying here keeps the snapshot apart from later changes to the caller's map.
        this.map = new HashMap<Long,PhotoProgress>(map);  
    }  
}
