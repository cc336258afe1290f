/*
 * Lets any parsed item report the EntityType it belongs to.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity.EntityType;

public interface IEntity {
  EntityType getEntityType();
}
