/*
 * Callbacks for walking a backup stream: a type begins, its entities arrive one at a time, then
 * the type ends.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity.EntityType;

public interface IIterpreter{
	/**
	 * 当前实体(应用 、短信等)类型开始
	 * **/
	public void onNewEntityTypeBegin(EntityType type);
	/*
	 *onOneEntity(..)会收到多个 BackupEntity 对象
	 */
     
	public void onOneEntity(BackupEntity entity);
	
	/*
	 *当前实体类型结束
	 */
	public void onNewEntityTypeEnd(EntityType type);
}
