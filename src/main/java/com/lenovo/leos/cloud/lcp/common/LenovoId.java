/*
 * Exposes the account's user name and per-service tickets through an interface whose nested
 * implementation holds no state and forwards every call to static LsfWrapper methods.
 */
package com.lenovo.leos.cloud.lcp.common;

import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.io.Serializable;

public interface LenovoId extends Serializable{

    String getSt(String serviceId);
    
    String getSt(String serviceId,boolean forceRefresh);
    
    String getUsername();
    
    public static class LenovoIdImpl implements LenovoId {
        
        private static final long serialVersionUID = 3421902342671038992L;
        @Override
        public String getSt(String serviceId) {
            return LsfWrapper.getCachedST(serviceId);
        }
        
        @Override
        public String getSt(String serviceId, boolean forceRefresh) {
            // forceRefresh is passed straight through; the one-argument overload calls getCachedST
            // instead of getST.
            return LsfWrapper.getST(serviceId, forceRefresh);
        }
        

        @Override
        public String getUsername() {
            return LsfWrapper.getUserName();
        }

    }
    

    
}
