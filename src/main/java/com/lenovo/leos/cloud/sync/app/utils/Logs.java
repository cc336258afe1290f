/*
 * Logging switches that report every level as enabled for any tag.
 */
package com.lenovo.leos.cloud.sync.app.utils;

public class Logs {

    public static boolean isInfoEnabled(String tag){
       return true;
    }
    
    public static boolean isDebugEnabled(String tag){
        return true;
     }
}
