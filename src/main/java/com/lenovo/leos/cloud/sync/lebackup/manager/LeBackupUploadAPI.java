/*
 * Starts an upload by having LeBackupUploadOperator split the input into a chain of thread tasks
 * and wrapping that chain in a PilotFuture; getInstance returns a new object on every call.
 */
package com.lenovo.leos.cloud.sync.lebackup.manager;

import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.ThreadTask;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;

import java.util.List;
import java.util.Map;

public class LeBackupUploadAPI {

    public static LeBackupUploadAPI getInstance(){
        return new LeBackupUploadAPI();
    }
    private LeBackupUploadAPI(){

    }
    
    /**
     * Any exception while building the chain, such as the one thrown for zero-length input,
     * becomes a failed future instead of being thrown.
     */
    public PilotFuture upload(String host,InputPipe in,Map<String,String> headers){
        try {
            List<ThreadTask> taskchain =LeBackupUploadOperator.getInstance(headers).writeObject(host,in);
            return new PilotFuture(null,taskchain);
        }catch(Exception e){
            return PilotFuture.createFailFuture(e);
        }
    }
}
