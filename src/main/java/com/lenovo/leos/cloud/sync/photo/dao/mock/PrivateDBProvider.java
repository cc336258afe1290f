/*
 * Keeps a per-user, two-way map between client keys and server ids in one static PrivateTable,
 * saved with Java serialization to a private app file named after the user. Every access first
 * calls checkInit, which loads the table when none is loaded or when the user differs. Loading
 * begins by persisting the table already held, so switching users saves the previous user's map
 * under that user's file. truncate deletes the current file and drops the table, so the next
 * access begins with an empty table.
 */
package com.lenovo.leos.cloud.sync.photo.dao.mock;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.photo.dao.vo.PrivateTable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class PrivateDBProvider {
    
    private PrivateDBProvider(){}
    
    private static PrivateTable db = null;
    
    public synchronized static Long getImageSid(Context context, String cKey, String currentUser){
        checkInit(context, currentUser);
        return db.cKey2SKey.get(cKey);
    }
    
    public synchronized static void setImageSid(Context context, String cKey, Long sid, String currentUser){
        checkInit(context, currentUser);
        // put returns the sid previously held for this cKey, or null when the key is new.
        Long oldSid = db.cKey2SKey.put(cKey, sid);
        // A replaced sid no longer points back to this cKey.
        if(oldSid != null && !oldSid.equals(sid) && cKey.equals(db.sKey2CKey.get(oldSid))){
            db.sKey2CKey.remove(oldSid);
        }
        db.sKey2CKey.put(sid, cKey);
    }
    
    public synchronized static void delImageSid(Context context, String cKey, String currentUser){
        checkInit(context, currentUser);
        // Both directions are removed only when cKey has a sid; an unknown key changes nothing.
        Long sid = db.cKey2SKey.get(cKey);
        if(sid != null){
            db.cKey2SKey.remove(cKey);
            db.sKey2CKey.remove(sid);
        }
    }
    
    public synchronized static String getImageCKey(Context context, Long sid, String currentUser){
        checkInit(context, currentUser);
        return db.sKey2CKey.get(sid);
    }
    
    private static void checkInit(Context context, String currentUser){
        synchronized(PrivateDBProvider.class){
            // Users are compared ignoring case, so names that differ only in case share the loaded
            // table.
            if(db == null || !db.currentUser.equalsIgnoreCase(currentUser)){
                init(context, currentUser);
            }
        }
    }

    public synchronized static boolean containsImageSid(Context context, String currentUser) {
        checkInit(context, currentUser);
        // True when at least one client key has a server id.
        return db.cKey2SKey.size() != 0;
    }
    private synchronized static void init(Context context, String currentUser){
        // Saves the outgoing table under its own user's file before db can be replaced.
        persist(context);
        ObjectInputStream ois = null;
        FileInputStream pfis = null;
        try{
            pfis = context.openFileInput(currentUser);
            ois = new ObjectInputStream(pfis);
            db = (PrivateTable)ois.readObject();
        }catch(Exception e){
            // no readable stored table; a fresh one is created below
        }finally{
            // A failed read, or a stored table whose user does not match, is replaced by an empty
            // table for currentUser, so db is never null after init.
            if(db == null || !db.currentUser.equalsIgnoreCase(currentUser)){
                db = new PrivateTable(currentUser);
            }
            StreamUtil.close(pfis);
            StreamUtil.close(ois);
        }
    }
    
    public synchronized static void persist(Context context){
        if(db != null){
            ObjectOutputStream ois = null;
            FileOutputStream pfis = null;
            try{
                // MODE_PRIVATE rewrites the user's whole file; write errors are printed and not
                // thrown.
                pfis = context.openFileOutput(db.currentUser, Context.MODE_PRIVATE);
                ois = new ObjectOutputStream(pfis);
                ois.writeObject(db);
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                StreamUtil.close(ois);
                StreamUtil.close(pfis);
            }
        }
    }
    
    /**
     * Deletes only the loaded user's file and clears the table. With nothing loaded, it does
     * nothing, even if a file exists.
     */
    public synchronized static void truncate(Context context){
        if(db != null ){
            synchronized(PrivateDBProvider.class){
                try{
                    context.deleteFile(db.currentUser);
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    db = null;
                }
            } 
        }
    }
    
}
