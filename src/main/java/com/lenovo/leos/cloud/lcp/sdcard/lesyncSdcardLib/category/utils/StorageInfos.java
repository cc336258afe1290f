/*
 * Walks the storages listed by ExternalStorage.FstabReader in list order, handing each one to a
 * caller's Visitor until the Visitor returns false.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.utils;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.ExternalStorage;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.ExternalStorage.StorageInfo;

import java.util.Iterator;
import java.util.List;

public final class StorageInfos {
    /**
     * The private constructor stops instantiation, so only the static helper is used.
     */
    private StorageInfos() {
    }
    
    public interface Visitor {
        /**
         * Return true to go on to the next storage, or false to end the walk early.
         */
        boolean visit(StorageInfo info);
    }
    
    public static void each(Visitor v){
        List<StorageInfo> infos = new ExternalStorage.FstabReader().getStorages();
        Iterator<StorageInfo> i = infos.iterator();
        while(i.hasNext()){
            if(!v.visit(i.next())){
                break;
            }
        }
    }
}
