/*
 * Restores messages by delegating to an ordered list of child composers: one SMS restorer, picked
 * from FileUtils.isMtkOldSmsData(parent), followed by an MMS restorer. Count, init and end calls
 * fan out to every child. Each entity is composed by the first child not yet exhausted, so all SMS
 * are restored before any MMS.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip;

import android.content.Context;
import android.content.Intent;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.Composer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageRestoreComposer extends Composer{
	
	private static final String MESSAGETAG = "Message:";
	private List<Composer> mComposers = null;
	private long mTime;
	
	public MessageRestoreComposer(Context context,String parent) {
		super(context);
		mComposers = new ArrayList<Composer>();
		
		// The SMS composer is chosen once here; a later setParentFolderPath call only updates
		// paths and does not re-pick it.
		if( true == FileUtils.isMtkOldSmsData(parent)) {
		    mComposers.add(new SmsRestoreComposer(context));
		} else {
            mComposers.add(new OldSmsRestoreComposer(context));
		}
		
		mComposers.add(new MmsRestoreComposer(context));
	}

	@Override
	public void setParentFolderPath(String parent){
		super.setParentFolderPath(parent);
		for (Composer composer : mComposers){
			composer.setParentFolderPath(parent);
		}
	}
	@Override
	public int getCount() {
		int total = 0;
		for (Composer composer : mComposers){
			if (composer != null){
			    total += composer.getCount();
			}
		}
		LogUtil.d(BackupRestoreUtils.LogTag.RESTORE, MESSAGETAG+"getCount():"+total);
		return total;
	}

	@Override
	public boolean init() {
		boolean result = true;
		mTime = System.currentTimeMillis();
		for (Composer composer : mComposers){
			if (composer != null){
			    // The child's init runs before the && so every child is initialised even after an
			    // earlier one fails; the result stays true only if all succeed.
			    result = composer.init() && result;
			}
		}
		LogUtil.d(BackupRestoreUtils.LogTag.RESTORE, MESSAGETAG+"init():"+ result + ",count:" + getCount());
		return result;
	}

	@Override
	public boolean isAfterLast() {
		boolean result = true;
		for (Composer composer : mComposers){
			if (composer != null){
			    // Becomes false at the first child that still has entries and stops there, so this
			    // is true only when every child is exhausted.
			    result = composer.isAfterLast() && result;
			    if (false == result) {
			        break;
			    }
			}
		}
		LogUtil.d(BackupRestoreUtils.LogTag.RESTORE, MESSAGETAG+"isAfterLast():"+result);
		return result;
	}

	@Override
	public boolean implementComposeOneEntity() {
		boolean result = false;
		for (Composer composer : mComposers){
			if (composer != null){
				// With 3 SMS and 2 MMS left, the next three calls go to the SMS composer and the
				// two after that go to the MMS composer.
				if (!composer.isAfterLast()){
					result = composer.composeOneEntity();
					return result;
				}
			}
		}
		return result;
	}
	

	@Override
	public void onStart() {
		super.onStart();
		LogUtil.d(BackupRestoreUtils.LogTag.RESTORE, MESSAGETAG+"onStart()");
	}
	
	@Override
	public void onEnd() {
		super.onEnd();
		for (Composer composer : mComposers){
			if (composer != null){
			    composer.onEnd();
			}
		}
		LogUtil.d(BackupRestoreUtils.LogTag.RESTORE, MESSAGETAG+"onEnd()");
	}

	@Override
	public void sendStartBroadcast() {
		
		Intent i = new Intent("com.lenovo.leos.cloud.sync.SmsRestore.Start");
		mContext.sendBroadcast(i);
		
	}

	@Override
	public void sendFinishBroadcast() {
		Intent i =new Intent("com.lenovo.leos.cloud.sync.SmsRestore.Finish");
		mContext.sendBroadcast(i);
	}

	@Override
	public int getModuleType() {
		return 64;
	}

}
