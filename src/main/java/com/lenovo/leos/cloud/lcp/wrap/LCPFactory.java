/*
 * Lazily created process-wide instance holding a map from API name to object; singletonAPI looks
 * an entry up by the enum constant's name and returns null when none is stored.
 */
package com.lenovo.leos.cloud.lcp.wrap;

import java.util.HashMap;
import java.util.Map;

public class LCPFactory {
    public enum APINAME{       
    }

    protected LCPFactory(){
        
    }
    private static LCPFactory inst;
    public static LCPFactory I(){
        synchronized(LCPFactory.class){
            if(inst == null)
            {
                inst = new LCPFactory();
            }
        }
        return inst;
    }
    
    Map<String,Object> singletonObjs = new HashMap<String, Object>();
    public Object singletonAPI(APINAME name){
        String nameStr = name.toString();
        if(singletonObjs.containsKey(nameStr))
        {
            return singletonObjs.get(nameStr);
        }
        return null;
    }
}
