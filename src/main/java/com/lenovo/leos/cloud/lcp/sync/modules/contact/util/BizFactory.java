/*
 * Holds a lazily created shared instance and chooses which raw-contact DAO implementation to
 * build, based on the current SIM-card backup option.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PhoneRawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.RawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.wrap.LCPOptions;

public class BizFactory {

    private static BizFactory inst;

    protected BizFactory() {

    }


    /**
     * The instance is created under the class lock on the first call. Every later call returns the
     * same object.
     */
    public static BizFactory I() {
        synchronized(BizFactory.class){
            if(inst == null){
                inst = new BizFactory();
            }
        }
        return inst;
    }
    
	public static RawContactDao newRawContactDao() {
		
		// The option is read on every call, so each new DAO follows the setting in force at that
		// moment.
		if (LCPOptions.I().backupSimCardContact()) {
			return new RawContactDaoImpl();
		} else {
			return new PhoneRawContactDaoImpl();
		} 
		
	}

}
