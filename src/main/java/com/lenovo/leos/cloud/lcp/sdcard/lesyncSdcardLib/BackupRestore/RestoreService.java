/*
 * Restores a backup file through one of three engines picked by file extension, passing their
 * progress callbacks on to a caller-supplied ProgressReporter and an optional status listener.
 * Callers drive it through the RestoreControl returned by getControl: set the module list (which
 * resets state and creates the engines), then item parameters, then startRestore. Pause, continue
 * and cancel are forwarded to every engine that exists. Each engine calls back onStart,
 * onOneFinished and onEnd per module; these update a shared RestoreProgress and collect
 * ResultEntity lists, and a finish callback moves the state to 5. The state integer is read and
 * written under the instance lock.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.Iterpreter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.JsonRestoreEngine;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.Composer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.Constants;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcard.VCardInterpreter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.ZipRestoreEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the listener for all three engines, so each engine's callbacks land here whichever
 * format is being restored.
 */
public class RestoreService implements ProgressReporter, RestoreEngine.OnRestoreDoneListner,
        JsonRestoreEngine.OnJsonRestoreDoneListner, ZipRestoreEngine.OnZipRestoreDoneListner {
    private Context context;
    private ProgressReporter progressReporter;
    /**
     * A single control object for the life of the service; getControl returns this same instance
     * on every call.
     */
    private RestoreControl mBinder = new RestoreControl();
    private OnRestoreStatusListener mRestoreStatusListener;
    private RestoreEngine mRestoreEngine = null;
    private JsonRestoreEngine mJsonRestoreEngine = null;
    /**
     * Set by startRestore. For zip files mIsZip is set but mIsJson stays false, so the per-app
     * result recording in onOneFinished also runs for zip restores.
     */
    private boolean mIsJson = false;
    private ZipRestoreEngine mZipRestoreEngine = null;
    private boolean mIsZip = false;
    /**
     * Reused across modules and runs; onStart overwrites its fields rather than creating a new
     * object, so holders of getCurRestoreProgress see updates as they happen.
     */
    private RestoreProgress mCurrentProgress = new RestoreProgress();

    private ArrayList<ResultEntity> mResultList;
    private ArrayList<ResultEntity> mAppResultList; // saved app restore results;
                                                    // cleared on reset

    private int mState;
    private static final String CLASS_TAG = "BackupRestore/RestoreService";
    /**
     * Item parameters keyed by module type; for type 16 the list is indexed by finish order to
     * label each per-app result.
     */
    HashMap<Integer, ArrayList<String>> mParasMap = new HashMap<Integer, ArrayList<String>>();
    private VCardInterpreter vCardInterpreter;

    /**
     * Starts in state 0, so pauseRestore and continueRestore do nothing until another state is
     * set.
     */
    public RestoreService(Context context, ProgressReporter progressReporter) {
        this.context = context;
        this.progressReporter = progressReporter;
        moveToState(0);
    }

    public void setvCardInterpreter(VCardInterpreter vCardInterpreter) {
        this.vCardInterpreter = vCardInterpreter;
    }

    public RestoreControl getControl() {
        return mBinder;
    }

    /**
     * Public, so other code can set the state directly; the lock pairs with getRestoreState so
     * that a reader on another thread sees the latest value.
     */
    public void moveToState(int mTarget) {
        synchronized (this) {
            mState = mTarget;
        }
    }

    private int getRestoreState() {
        synchronized (this) {
            return mState;
        }
    }

    @Override
    public void onStart(Composer composer) {
        // The counter goes back to 0 at each module start, so mCurNum counts within the current
        // module only and mMax is that module's item count.
        mCurrentProgress.mType = composer.getModuleType();
        mCurrentProgress.mMax = composer.getCount();
        mCurrentProgress.mCurNum = 0;
        if (mRestoreStatusListener != null) {
            mRestoreStatusListener.onComposerChanged(
                    mCurrentProgress.mType,
                    mCurrentProgress.mMax);

        }

        progressReporter.onStart(composer);
    }

    @Override
    public void onStart(Iterpreter composer) {
        // Same handling as the Composer overload, for the Iterpreter type.
        mCurrentProgress.mType = composer.getModuleType();
        mCurrentProgress.mMax = composer.getCount();
        mCurrentProgress.mCurNum = 0;
        if (mRestoreStatusListener != null) {
            mRestoreStatusListener.onComposerChanged(
                    mCurrentProgress.mType,
                    mCurrentProgress.mMax);

        }

        progressReporter.onStart(composer);
    }

    @Override
    public void onOneFinished(Composer composer, boolean result) {
        mCurrentProgress.mCurNum++;
        // record per-app results of non-json app restores
        if (mIsJson == false && composer.getModuleType() == 16
                && mParasMap.get(16) != null) {
            if (mAppResultList == null) {
                mAppResultList = new ArrayList<ResultEntity>();
            }
            // Status 0 on success and -1 on failure.
            ResultEntity item = new ResultEntity(16, result ? 0 : -1);
            // The counter was just incremented, so the first finished item (mCurNum 1) takes key
            // index 0, the second takes index 1, and so on. This relies on the parameter list
            // order matching the order in which the engine finishes items.
            item.setKey(mParasMap.get(16).get(mCurrentProgress.mCurNum - 1));
            mAppResultList.add(item);
        }
        if (mRestoreStatusListener != null) {
            mRestoreStatusListener.onProgressChanged(composer,
                    mCurrentProgress.mCurNum);
        }
        progressReporter.onOneFinished(composer, result);
    }

    @Override
    public void onOneFinished(Iterpreter composer, boolean result) {
        // Mirrors the Composer overload line for line, so a change to one belongs in both.
        mCurrentProgress.mCurNum++;
        // record per-app results of non-json app restores
        if (mIsJson == false && composer.getModuleType() == 16
                && mParasMap.get(16) != null) {
            if (mAppResultList == null) {
                mAppResultList = new ArrayList<ResultEntity>();
            }
            ResultEntity item = new ResultEntity(16, result ? 0 : -1);
            item.setKey(mParasMap.get(16).get(mCurrentProgress.mCurNum - 1));
            mAppResultList.add(item);
        }
        if (mRestoreStatusListener != null) {
            mRestoreStatusListener.onProgressChanged(composer,
                    mCurrentProgress.mCurNum);
        }
        progressReporter.onOneFinished(composer, result);
    }

    @Override
    public void onEnd(Iterpreter composer, BackupEngine.BackupResultType ret) {
        // The list is created when the first module ends and is only ever cleared by reset, so
        // getRestoreResult returns null until some module has ended.
        if (mResultList == null) {
            mResultList = new ArrayList<ResultEntity>();
        }
        ResultEntity item = new ResultEntity(composer.getModuleType(),
                FileUtils.getResultEntityTypeFromResultEntity(ret));
        mResultList.add(item);

        progressReporter.onEnd(composer, ret);
    }

    @Override
    public void onEnd(Composer composer, BackupEngine.BackupResultType ret) {
        if (mResultList == null) {
            mResultList = new ArrayList<ResultEntity>();
        }
        ResultEntity item = new ResultEntity(composer.getModuleType(),
                FileUtils.getResultEntityTypeFromResultEntity(ret));
        mResultList.add(item);

        progressReporter.onEnd(composer, ret);
    }

    @Override
    public void onErr(IOException e) {
        // The error is only passed on; the state is left unchanged here.
        if (mRestoreStatusListener != null) {
            mRestoreStatusListener.onRestoreErr(e);
        }

        progressReporter.onErr(e);
    }

    @Override
    public void onFinishRestore(Constants.RestoreResultType bSuccess) {
        // The cancel check must read the state before it is overwritten with 5. For example,
        // cancelRestore sets 4, the engine then reports a normal result, and the listener still
        // receives Cancel.
        boolean canceled = getRestoreState() == 4;
        moveToState(5);
        // With no listener the outcome is pushed nowhere, but the state still becomes 5 and
        // getRestoreResult still returns the collected list.
        if (mRestoreStatusListener != null) {
            if (canceled)
                bSuccess = Constants.RestoreResultType.Cancel;
            mRestoreStatusListener.onRestoreEnd(bSuccess, mResultList);
        }
    }

    @Override
    public void onJsonFinishRestore(Constants.RestoreResultType bSuccess) {
        // Same cancel handling as onFinishRestore, for the JSON engine's finish callback.
        boolean canceled = getRestoreState() == 4;
        moveToState(5);
        if (mRestoreStatusListener != null) {
            if (canceled)
                bSuccess = Constants.RestoreResultType.Cancel;

            mRestoreStatusListener.onRestoreEnd(bSuccess, mResultList);
        }
    }

    @Override
    public void onZipFinishRestore(Constants.RestoreResultType bSuccess) {
        // Same cancel handling as onFinishRestore, for the zip engine's finish callback.
        boolean canceled = getRestoreState() == 4;
        moveToState(5);
        if (mRestoreStatusListener != null) {
            if (canceled)
                bSuccess = Constants.RestoreResultType.Cancel;
            mRestoreStatusListener.onRestoreEnd(bSuccess, mResultList);
        }
    }

    /**
     * A non-static inner class, so its methods reach the service's engines, parameter map and
     * state directly.
     */
    public class RestoreControl {

        public int getState() {
            return getRestoreState();
        }

        public void setRestoreModelList(ArrayList<Integer> modulelist) {
            // Calling reset first means a new module list discards earlier results, app results
            // and item parameters, and returns the state to 0.
            reset();

            // Each engine is built once and reused for later lists; only its module list is
            // refreshed on each call.
            if (mRestoreEngine == null) {
                mRestoreEngine = new RestoreEngine(context,
                        RestoreService.this);
                mRestoreEngine.setvCardInterpreter(vCardInterpreter);
            }
            mRestoreEngine.setRestoreModelList(modulelist);
            if (mJsonRestoreEngine == null) {
                mJsonRestoreEngine = new JsonRestoreEngine(context,
                        RestoreService.this);
            }
            mJsonRestoreEngine.setRestoreModelList(modulelist);

            if (mZipRestoreEngine == null) {
                mZipRestoreEngine = new ZipRestoreEngine(context,
                        RestoreService.this);
            }
            mZipRestoreEngine.setRestoreModelList(modulelist);

        }

        /**
         * Creates the plain engine on demand, so it can be called before setRestoreModelList; it
         * does not touch the other two engines.
         */
        public void setRestoreMsgList(ArrayList<Integer> msgList) {
            if (mRestoreEngine == null) {
                mRestoreEngine = new RestoreEngine(context,
                        RestoreService.this);
            }
            mRestoreEngine.setRestoreMsgList(msgList);
        }

        /**
         * Stores the list for getRestoreItemParam and onOneFinished, then forwards it to all three
         * engines. Those engines must already exist, so setRestoreModelList has to be called
         * first. A second call for the same type replaces the earlier list.
         */
        public void setRestoreItemParam(int itemtype, ArrayList<String> param) {
            mParasMap.put(itemtype, param);

            mRestoreEngine.setRestoreItemParam(itemtype, param);
            mJsonRestoreEngine.setRestoreItemParam(itemtype, param);
            mZipRestoreEngine.setRestoreItemParam(itemtype, param);
        }

        /**
         * Only the plain engine receives the inbox and sent message selections.
         */
        public void setRestoreItemMsgs(ArrayList<String> inboxList, ArrayList<String> sendList) {
            mRestoreEngine.setRestoreItemMsgs(inboxList, sendList);
        }

        /**
         * Returns the stored list itself, or null for a type never set or after reset.
         */
        public ArrayList<String> getRestoreItemParam(int itemtype) {
            return mParasMap.get(itemtype);
        }

        /**
         * Picks the engine by extension, ignoring case: "data.BK" goes to the JSON engine,
         * "data.zip" to the zip engine, and anything else goes to the plain engine, including a
         * path for which getExt returns null. Returns false without changing state if the chosen
         * engine was never created.
         */
        public boolean startRestore(String path) {
            mIsJson = false;
            mIsZip = false;
            String fileExt = FileUtils.getExt(path);
            if (fileExt != null && fileExt.equalsIgnoreCase("bk")) {
                mIsJson = true;
            }

            if (fileExt != null && fileExt.equalsIgnoreCase("zip")) {
                mIsZip = true;
            }

            // Zip is checked first, and an extension cannot equal both "bk" and "zip", so exactly
            // one engine is started.
            if (mIsZip) {
                if (mZipRestoreEngine == null) {
                    MyLogger.logE(CLASS_TAG, "startRestore Error: engine is not initialed");
                    return false;
                }
                mZipRestoreEngine.setOnRestoreEndListner(RestoreService.this);
                mZipRestoreEngine.startRestore(path);
            } else {
                if (mIsJson) {
                    if (mJsonRestoreEngine == null) {
                        MyLogger.logE(CLASS_TAG, "startRestore Error: engine is not initialed");
                        return false;
                    }
                    mJsonRestoreEngine.setOnRestoreEndListner(RestoreService.this);
                    mJsonRestoreEngine.startRestore(path);
                } else {
                    if (mRestoreEngine == null) {
                        MyLogger.logE(CLASS_TAG, "startRestore Error: engine is not initialed");
                        return false;
                    }
                    mRestoreEngine.setOnRestoreEndListner(RestoreService.this);
                    mRestoreEngine.startRestore(path);
                }
            }
            // The state becomes 1 only after the chosen engine's startRestore call returns.
            moveToState(1);

            return true;
        }

        public void pauseRestore() {
            // Skipped when the state is 0. Otherwise every existing engine is paused, not only the
            // one that was started.
            if (mState == 0)
                return;
            moveToState(2);
            if (mRestoreEngine != null) {
                mRestoreEngine.pause();
            }
            if (mJsonRestoreEngine != null) {
                mJsonRestoreEngine.pause();
            }
            if (mZipRestoreEngine != null) {
                mZipRestoreEngine.pause();
            }
            MyLogger.logD(CLASS_TAG, "pauseRestore");
        }

        /**
         * Sets state 1 and resumes all existing engines, mirroring pauseRestore, with the same
         * early return when the state is 0.
         */
        public void continueRestore() {
            if (mState == 0)
                return;
            moveToState(1);
            if (mRestoreEngine != null) {
                mRestoreEngine.continueRestore();
            }
            if (mJsonRestoreEngine != null) {
                mJsonRestoreEngine.continueRestore();
            }

            if (mZipRestoreEngine != null) {
                mZipRestoreEngine.continueRestore();
            }

            MyLogger.logD(CLASS_TAG, "continueRestore");
        }

        /**
         * There is no state check here: state 4 is set even when nothing is running, and the
         * finish callbacks read it to report Cancel.
         */
        public void cancelRestore() {
            moveToState(4);
            if (mRestoreEngine != null) {
                mRestoreEngine.cancel();
            }
            if (mJsonRestoreEngine != null) {
                mJsonRestoreEngine.cancel();
            }

            if (mZipRestoreEngine != null) {
                mZipRestoreEngine.cancel();
            }

            MyLogger.logD(CLASS_TAG, "cancelRestore");
        }

        public void reset() {
            // The lists are cleared in place rather than replaced, so references returned earlier
            // by getRestoreResult or getAppRestoreResult are emptied as well.
            moveToState(0);

            if (mResultList != null) {
                mResultList.clear();
            }
            if (mAppResultList != null) {
                mAppResultList.clear();
            }
            if (mParasMap != null) {
                mParasMap.clear();
            }
        }

        public RestoreProgress getCurRestoreProgress() {
            // Returns the shared object itself, whose fields keep changing as modules start and
            // items finish.
            return mCurrentProgress;
        }

        public void setOnRestoreChangedListner(OnRestoreStatusListener listner) {
            mRestoreStatusListener = listner;
        }

        public ArrayList<ResultEntity> getRestoreResult() {
            // Null before any module has ended; otherwise the live list that later modules keep
            // appending to.
            return mResultList;
        }

        /**
         * Filled only for module type 16, and only when an item parameter list for that type was
         * set and the restored file did not have the bk extension.
         */
        public ArrayList<ResultEntity> getAppRestoreResult() {
            return mAppResultList;
        }
    }

    /**
     * Package-private fields: mCurNum counts the items finished in module mType, out of mMax.
     */
    public static class RestoreProgress {
        int mType;
        int mMax;
        int mCurNum;
    }

    /**
     * onComposerChanged fires at each module start, onProgressChanged after each item with the
     * running count, and onRestoreEnd once per engine finish callback along with the shared result
     * list.
     */
    public interface OnRestoreStatusListener {

        public void onComposerChanged(int curType, int total);

        public void onProgressChanged(Composer composer, int curProgress);

        public void onProgressChanged(Iterpreter composer, int curProgress);

        public void onRestoreErr(IOException e);

        public void onRestoreEnd(Constants.RestoreResultType bSuccess, ArrayList<ResultEntity> restoreList);

    }
}
