/*
 * Classifies exceptions and integer result codes. Out-of-space I/O is recognized by message text,
 * success means 0, 100 or 110, and authentication failure means 4.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

public class TaskResultCodeUtil {
    
    public static boolean onNoneSpaceIOException(Exception ex){
        String errorMsg = ex.toString();
        if(errorMsg.contains("enough space")||errorMsg.contains("No space left on device")){
            return true;
        }
        
        return false;
    }
    /**
     * A business error is any code that is not a success, except 1, 6 and 699. For example, 4
     * gives true, while 699 and 100 give false.
     */
    public static boolean isBuzzError(int resultCode) {
        if(!isResultOk(resultCode)){
            switch (resultCode) {
            case 1:
            case 699:
                return false;
            case 6:
                return false;
            }
            return true;
        }
        return false;//没有错误
    }
    
    public static boolean isAuthError(int resultCode){
        switch(resultCode){
        case 4:return true;//验证失败
        }
        return false;
    }
    
    public static boolean isResultOk(int resultCode) {
        switch(resultCode){
        case 100:
        case 0:return true;
        case 110: return true;
        }
        return false;
    }
    
    
}
