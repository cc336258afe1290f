/*
 * One transfer entry: a source, its destination, the parent folder, a conflict flag and a strategy
 * that defaults to SKIP.
 */
package com.lenovo.leos.cloud.lcp.task.filetasks;

import com.syteza.filemanager.sync.utils.ConflictStrategy;

public class SyncData<S,D> {
    public S source;
    public D dest;
    String parentDir;
    public boolean isConflict=false;
    public ConflictStrategy op=ConflictStrategy.SKIP;

    public boolean isRightData(){
        // Valid only when source, dest and parentDir are all set, and any String among source and
        // dest is non-empty.
        if (source!=null && dest !=null && parentDir!=null &&
                (!(source instanceof String) || ((String) source).length()>0) &&
                (!(dest instanceof String) || ((String) dest).length()>0)) {
            return true;
        }
        return false;
    }


}
