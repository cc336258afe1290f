/*
 * Restores a chosen set of data modules from a backup folder by running one composer per module
 * type, one after another, on the caller's thread. The caller sets the module list and optionally
 * a done listener, then calls startRestore. setupComposer turns the module numbers into composers
 * in list order, and execute drives each composer one entity at a time. Other threads can pause,
 * continue or cancel the run through volatile flags and mLock, and the listener learns whether the
 * run was cancelled or succeeded.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.ProgressReporter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.Composer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.Constants;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ZipRestoreEngine {

	private static final String CLASS_TAG = "BackupRestore/ZipRestoreEngine";
	private ProgressReporter mReporter;
	/**
	 * These flags are written by control threads and read by the restore loop, so volatile makes
	 * changes visible without locking.
	 */
	private volatile boolean mIsRunning = false;
	private volatile boolean mIsPause = false;
	/**
	 * The restore loop waits on this monitor while paused, and continueRestore notifies it.
	 */
	private Object mLock = new Object();
	private volatile boolean mIsCancel = false;
	private List<Composer> mComposerList;
	private Context mContext;
	private String mRestoreFolder;
	ArrayList<Integer> mModuleList;
	/*
	 * Extra restore parameters, keyed by module type.
	 */
	HashMap<Integer, ArrayList<String>> mParasMap = new HashMap<Integer, ArrayList<String>>();

	private OnZipRestoreDoneListner mRestoreDoneListner;

	public interface OnZipRestoreDoneListner {
		public void onZipFinishRestore(Constants.RestoreResultType resultCode);
	}

	public ZipRestoreEngine(Context context, ProgressReporter reporter) {
		super();
		mContext = context;
		mReporter = reporter;
		mComposerList = new ArrayList<Composer>();
	}

	public boolean isRunning() {
		return mIsRunning;
	}

	public void pause() {
		mIsPause = true;
	}

	public boolean isPaused() {
		return mIsPause;
	}

	/**
	 * The flag is cleared inside the lock before notify, so the waiting loop sees false when it
	 * re-checks and leaves its wait.
	 */
	public void continueRestore() {
		if (mIsPause) {
			synchronized (mLock) {
				mIsPause = false;
				mLock.notify();
			}
		}
	}

	/**
	 * Does nothing when no composers are set up. Otherwise it marks each composer cancelled and
	 * wakes a paused loop, so the loop can notice the cancel and end.
	 */
	public void cancel() {
		if (mComposerList != null && mComposerList.size() > 0) {
			for (Composer composer : mComposerList) {
				composer.setCancel(true);
			}
			mIsCancel = true;
			continueRestore();
		}
	}

	public void setOnRestoreEndListner(OnZipRestoreDoneListner listner) {
		mRestoreDoneListner = listner;
	}

	public void setRestoreModelList(ArrayList<Integer> modelList) {
		reset();
		mModuleList = modelList;
	}

	public void setRestoreItemParam(int model, ArrayList<String> params) {
		mParasMap.put(model, params);
	}

	/**
	 * mModuleList must already be set by setRestoreModelList. This call blocks until every
	 * composer has finished.
	 */
	public void startRestore(String zipFilePath) {
		reset();
		if (zipFilePath != null && mModuleList.size() > 0) {
			mRestoreFolder = zipFilePath;
			setupComposer(mModuleList);
			mIsRunning = true;
			execute();
		}
	}

	public void startRestore(String folder, List<Integer> modules) {
		reset();
		if (folder != null && modules.size() > 0) {
			mRestoreFolder = folder;
			setupComposer(modules);
			mIsRunning = true;
			execute();
		}
	}

	private void addComposer(Composer composer) {
		if (composer != null) {
			composer.setReporter(mReporter);
			composer.setParentFolderPath(mRestoreFolder);
			mComposerList.add(composer);
		}
	}

	private void reset() {
		if (mComposerList != null) {
			mComposerList.clear();
		}
		mIsCancel = false;
		mIsPause = false;
	}

	/*
	 * Returns false if any module type in the list has no matching composer.
	 */
	private boolean setupComposer(List<Integer> modulelList) {
		boolean flag = true;
		for (Integer module : modulelList) {
			switch (module) {
			case 1: {
				addComposer(new ContactRestoreComposer(mContext));
			}
				break;
			case 2: {
				// mRestoreFolder is already set by startRestore here, so the FileUtils check reads
				// the right folder.
				if(true == FileUtils.isMtkOldSmsData(mRestoreFolder)) {
					addComposer(new SmsRestoreComposer(mContext));
				}else {
					//old_sms
					addComposer(new OldSmsRestoreComposer(mContext));
				}
				
			}
				break;
			case 8: {
				addComposer(new CalendarRestoreComposer(mContext));
			}
				break;
			case 4: {
				addComposer(new MmsRestoreComposer(mContext));
			}
				break;
			case 16: {
				addComposer(new AppRestoreComposer(mContext));
			}
				break;
			case 64: {
				addComposer(new MessageRestoreComposer(mContext, mRestoreFolder));
			}
				break;
			case 128: {

				addComposer(new MusicRestoreComposer(mContext));
			}

				break;
			case 32: {
				addComposer(new PictureRestoreComposer(mContext));
			}
				break;
			case 256: {
				addComposer(new NoteBookRestoreComposer(mContext));
			}
				break;

			// An unknown type, for example 512, adds no composer and makes the result false, but
			// the other modules in the list are still set up.
			default:
				flag = false;
				break;

			}
		}
		return flag;
	}

	/**
	 * Waits one second before the first composer and 200 ms after each one.
	 */
	private void execute() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		for (Composer composer : mComposerList) {
			if (!composer.isCancel()) {
				composer.init();
				composer.sendStartBroadcast();
				try {
					composer.onStart();
					while (!composer.isAfterLast() && !composer.isCancel()) {
						// The pause is checked before each entity, so a pause takes effect between
						// entities. The inner while guards against wakeups that happen while
						// mIsPause is still true.
						if (mIsPause) {
							synchronized (mLock) {
								try {
									while (mIsPause) {
										mLock.wait();
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						composer.composeOneEntity();
					}
				} finally {
					// The finish broadcast is sent even if a compose step throws.
					composer.sendFinishBroadcast();
				}
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// onEnd runs for every composer, including ones skipped because they were already
			// cancelled.
			composer.onEnd();
		}
		mIsRunning = false;

		Constants.RestoreResultType result = Constants.RestoreResultType.Fail;
		// The result is Cancel if cancel() ran during this start, since reset clears the flag, and
		// Success otherwise.
		result = mIsCancel ? Constants.RestoreResultType.Cancel : Constants.RestoreResultType.Success;
		if (mRestoreDoneListner != null) {
			mRestoreDoneListner.onZipFinishRestore(result);
		}

	}

}
