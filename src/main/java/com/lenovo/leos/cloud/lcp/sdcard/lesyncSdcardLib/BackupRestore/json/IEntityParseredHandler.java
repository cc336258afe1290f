/*
 * Receives notices from Iterpreter as each entity starts, is parsed into an IEntity, and ends.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity.EntityType;

public interface  IEntityParseredHandler{
    public void onEntityBegin(EntityType type);
    public void onEntityParsed(IEntity entity);
    public void onEntityEnd(EntityType type);
}
