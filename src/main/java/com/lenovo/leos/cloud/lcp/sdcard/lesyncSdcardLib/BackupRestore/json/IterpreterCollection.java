/*
 * Fans each stream event out to a list of child interpreters, in the order they were added, so one
 * pass over a backup feeds several consumers.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity.EntityType;

import java.util.ArrayList;
import java.util.List;

public class IterpreterCollection extends Iterpreter{
	public List<Iterpreter> mIterpreters;
	public IterpreterCollection(Context context){
		super(context);
		mIterpreters = null;
	}
	/**
	 * These overrides replace the base filtering and reporting. The collection itself never calls
	 * onStart, onEnd or any handler, and each child applies its own isInterestedType.
	 */
	@Override
	public void onNewEntityTypeBegin(EntityType type) {
		if(mIterpreters != null){
			for (Iterpreter iterpreter : mIterpreters) {
				iterpreter.onNewEntityTypeBegin(type);
			}
		}
	}
	@Override
	public void onNewEntityTypeEnd(EntityType type) {
		if(mIterpreters != null){
			for (Iterpreter iterpreter : mIterpreters) {
				iterpreter.onNewEntityTypeEnd(type);
			}
		}
	}
	@Override
	public void onOneEntity(BackupEntity entity) {
		if(mIterpreters != null){
			for (Iterpreter iterpreter: mIterpreters) {
				iterpreter.onOneEntity(entity);
			}
		}
	}
	/**
	 * Creates the list on first use. Until a child is added, every event is ignored.
	 */
	public void add(Iterpreter interpreter){
		if(mIterpreters == null){
			mIterpreters = new ArrayList<Iterpreter>();
		}
		mIterpreters.add(interpreter);
	}
	/**
	 * Not reached through onOneEntity, because the override above forwards entities to the
	 * children instead of calling this.
	 */
	@Override
	protected IEntity implentIterpeter(BackupEntity entity) {
		
		return null;
	}
	@Override
	public void onNewEntityTypeBeginIternal(EntityType type) {
		
	}
	@Override
	public void onNewEntityTypeEndIternal(EntityType type) {
		
	}
	@Override
	public EntityType getEntityType() {
		return EntityType.UNKOWN;
	}
	@Override
	public int getCount() {
		return 100;
	}
	@Override
	public int getModuleType() {
		return 0;
	}
}
