/*
 * Base class for consumers of a backup stream that each handle one EntityType. Every stream event
 * first passes isInterestedType. For a matching type, a begin event runs the subclass hook and
 * reports the start. Each entity that is not discarded is turned into an IEntity by
 * implentIterpeter, passed to the registered handlers, and counted. An end event runs the subclass
 * hook and reports a result based on how the count compares with getCount. The reporter and the
 * handlers are optional, and each is checked for null before use.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.BackupEngine.BackupResultType;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.ProgressReporter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity.EntityType;

import java.util.ArrayList;
import java.util.List;

public abstract class Iterpreter implements IIterpreter{
  private List<IEntityParseredHandler> mHanlders;
  protected ProgressReporter mReporter;
  /**
   * Guarded by the synchronized accessors so that another thread can request cancellation. This
   * class only stores the flag.
   */
  protected boolean mIsCancel;
  /*
   * getComposed() 中有使用到此参数
   * */
  private int mComposeredCount;
  protected String mParentFolderPath;
  protected List<String> mParams;
  protected Context mContext;
  
  /*
   * 实现此抽决函数时应该返回解析出来的IEntity对象，否则将不
   * 会收到通知！
   */
	protected abstract IEntity implentIterpeter(BackupEntity entity);
	
	/***
	 * 实现此抽象函数时应该返回备份的条数，否则onEnd()
	 * 无法正确报告结果
	 * @return
	 */
	public abstract int getCount();
	public abstract EntityType  getEntityType();
	public abstract int getModuleType();
	public Iterpreter(Context context) {
		mContext = context;
		mReporter = null;
		mIsCancel = false;
		mComposeredCount = 0;
	}

	public void setParentFolderPath(String p){
		mParentFolderPath = p;
	}
	public void setReporter(ProgressReporter reporter){
		mReporter = reporter;
	}
	synchronized public void setCancel(boolean isCancel){
		mIsCancel = isCancel;
	}
	synchronized public boolean isCancel(){
		return mIsCancel;
	}
	public int getComposed(){
		return mComposeredCount;
	}
	
	/**
	 * Counts only successes but reports every call, so a failed item still advances progress.
	 */
	public void increaseComposed(boolean success){
		if(success){
		    mComposeredCount ++;
		}
		if(mReporter != null){
		    mReporter.onOneFinished(this, success);
		}
	}
	
	public void onStart(){
		if(mReporter != null){
			mReporter.onStart(this);
		}
	}
	
	/**
	 * With getCount returning 5, five composed entities give Success, zero give EmptyData, and
	 * three give PartSuccess. getCount is called only when a reporter is set.
	 */
	public void onEnd(){
		if(mReporter != null){
			int count = getCount();
			if(count == mComposeredCount&&(mComposeredCount > 0)){
		      mReporter.onEnd(this,BackupResultType.Success);
			}else  if(mComposeredCount <= 0){
		      mReporter.onEnd(this,BackupResultType.EmptyData);
			}else if(count != mComposeredCount){
				mReporter.onEnd(this,BackupResultType.PartSuccess);
			}else{
			  mReporter.onEnd(this, BackupResultType.Fail);
			}
		}
	}
	
	public void setParams(List<String> params){
		mParams = params;
	}
	
	
	public void onNewEntityTypeBegin(EntityType type){
		if(isInterestedType(type)){
			onNewEntityTypeBeginIternal(type);
			// The subclass hook runs before the reporter hears of the start.
			onStart();
		}
		
	}
	public void onNewEntityTypeEnd(EntityType type){
		if(isInterestedType(type)){
			onNewEntityTypeEndIternal(type);
			onEnd();
		}
	}
	public void addHandler(IEntityParseredHandler handler){
		if(mHanlders == null){
			mHanlders = new ArrayList<IEntityParseredHandler>();
		}
		mHanlders.add(handler);
	}
	public void onOneEntity(BackupEntity entity){
		// Discarded or unrelated entities change neither the count nor the progress.
		if(isInterestedType(entity.getEntityType())){
			if(!entity.isDiscard()){
				onOneEntityBegin(entity.getEntityType());
				IEntity implentEntity = null;	
				implentEntity = this.implentIterpeter(entity);
				// If implentIterpeter returns null, or returns an entity typed DISCARD_ENTITY, the
				// handlers get no parse or end call. They were already sent begin, and the entity
				// is still counted as composed.
				onOneEntityPasered(implentEntity);
				onOneEntityEnd(implentEntity);
				this.mComposeredCount ++ ;
				if(mReporter != null){
				  mReporter.onOneFinished(this, true);
				}
			}
		}
	}
	
	private void onOneEntityBegin(EntityType type){
		if(mHanlders != null){
			for (IEntityParseredHandler handler : mHanlders) {
				handler.onEntityBegin(type);
			}
		}
	}
	
	private void onOneEntityEnd(IEntity entity){
		if(mHanlders != null&&entity != null&&(entity.getEntityType() !=  EntityType.DISCARD_ENTITY)){
			for (IEntityParseredHandler handler : mHanlders) {
				handler.onEntityEnd(entity.getEntityType());
			}
		}
	}
	private void onOneEntityPasered(IEntity entity){
		if(mHanlders != null&&entity != null&&(entity.getEntityType() !=  EntityType.DISCARD_ENTITY)){
			for (IEntityParseredHandler handler : mHanlders) {
				handler.onEntityParsed(entity);
			}
		}
	}
	
	public abstract void onNewEntityTypeBeginIternal(EntityType type);
	public abstract void onNewEntityTypeEndIternal(EntityType type);
	
	/**
	 * An interpreter typed NOT_ENTITY_BUT_SHOW_PROGRESS accepts every type, including UNKOWN. Any
	 * other interpreter accepts only an exact match.
	 */
	public boolean isInterestedType(EntityType type){
		/*
		 * getEntityType()为NOT_ENTITY_BUT_SHOW_PROGRESS时，对所有类型都感兴趣(只用于显示进度)
		 * **/
		if(this.getEntityType() == EntityType.NOT_ENTITY_BUT_SHOW_PROGRESS){
			return true;
		}
		if(getEntityType() != type){
			 return false;
		 }
		
		 
		 return true;
	}
}
