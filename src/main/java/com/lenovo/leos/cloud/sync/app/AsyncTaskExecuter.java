/*
 * Runs app backup network operations (upload, link, data upload, download, data download, delete)
 * on an AsyncTask, forwarding each AsyncTask callback to a NetworkExecute object. The static
 * execute method hands that object the context and the task, then starts the task. AsyncTask calls
 * before on the starting thread, execute on a worker, progress and after (or onCancelled) on the
 * main thread. HttpExecute and AppExecute supply the shared work: timing, turning exceptions into
 * error results, a connectivity check that aborts by throwing AbortException, and progress
 * reported in whole-percent steps. The upload and download subclasses also pass their events to an
 * optional OnSurroundListener.
 */
package com.lenovo.leos.cloud.sync.app;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Version;
import com.lenovo.leos.cloud.sync.app.http.result.AppResult;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.app.utils.UI;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.CancelListener;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.HttpProgressListener;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.app.utils.Devices;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

public class AsyncTaskExecuter extends AsyncTask<Context, Integer, Object> {
    private static final String TAG = "Execute";
    /**
     * Set once by the private constructor; every AsyncTask callback below is delegated to it.
     */
    private NetworkExecute<?, Integer> invoke;


    /**
     * Implemented by operations that accept an external listener for their lifecycle and progress
     * events.
     */
    public interface SurroundAble<Progress> {
        void setListener(OnSurroundListener<Progress> listener);
    }
    
    /**
     * In the shown operations, before receives the app info, after receives the result,
     * onProgressUpdate receives {progress, total}, and onCancelled receives null.
     */
    public interface OnSurroundListener<Progress> {
        void before(Object object);
        void after(Object object);
        void onProgressUpdate(Progress... progress);
        void onCancelled(Object object);
        void onAbort();
    }

    /**
     * Call order: bind and before on the starting thread, execute on the worker, then
     * onProgressUpdate calls and after or onCancelled on the main thread; onAbort replaces all of
     * these when before throws AbortException.
     */
    public interface NetworkExecute<T, Progress> {
        void before();

        T execute(Context context);

        void after(Object result);

        void onProgressUpdate(Progress... values);

        void onCancelled();

        void onAbort();

        void cancel();
        
        void bind(AsyncTaskExecuter executer);
    }

    /**
     * Lets an operation receive the context from the static execute before the task starts, so
     * before() can already use it.
     */
    public interface ContextAware {
        void setContext(Context context);
    }

    /**
     * The static execute always passes exactly one context, so params[0] is that context.
     */
    protected Object doInBackground(Context... params) {
        return invoke.execute(params[0]);
    }

    /**
     * AsyncTask runs this synchronously inside execute or executeOnExecutor on the calling thread,
     * so an exception thrown by before() propagates to the caller; the static execute depends on
     * this to catch AbortException.
     */
    protected void onPreExecute() {
        invoke.before();
    }

    /**
     * Not called when the task was cancelled; onCancelled runs instead.
     */
    protected void onPostExecute(Object result) {
        invoke.after(result);
    }

    private AsyncTaskExecuter(NetworkExecute<?, Integer> invoke) {
        this.invoke = invoke;
    }

    /**
     * Also called directly by the static execute when starting the task fails, so the operation
     * gets its cancel callback in that case too.
     */
    protected void onCancelled() {
        invoke.onCancelled();
    }

    /**
     * run task
     */
    public static AsyncTaskExecuter execute(Context context, NetworkExecute<?, Integer> invoke) {
        // The task is only reachable through this method because the constructor is private.
        AsyncTaskExecuter executer = new AsyncTaskExecuter(invoke);
        // The context is set before before() runs; AppExecute.before needs mContext for its
        // connectivity check.
        if(invoke instanceof ContextAware) {
            ((ContextAware) invoke).setContext(context);
        }
        // Binding before the start gives doPublishProgress and cancel a task to work with once
        // execute runs.
        invoke.bind(executer);
        try {
            // From the main thread the single-argument AsyncTask execute is used, which runs tasks
            // one after another.
            if (UI.inMainThread()) {
                executer.execute(context);
            } else {
                // Started from another task's work: on the serial executor it would wait behind
                // that task, which waits for it.
                executer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
            }
        } catch (AbortException e) {
            // AbortException must be caught before the general Exception catch, since it is an
            // IllegalStateException and would otherwise be treated as a start failure.
            if (Devices.DEBUG) {
                Log.d(TAG, "Execute has been aborted");
            }
            // The task never reaches doInBackground, so neither after nor onCancelled follows;
            // onAbort is the only ending callback.
            invoke.onAbort();
        }  catch (Exception e) {
            Log.w(TAG, "Execute error: " + e.getMessage(), e);
            // Any other exception from starting, including one thrown by before(), ends in the
            // cancel callback rather than in after.
            executer.onCancelled();
        }
        // Returned even when aborted or failed, so callers can still call cancel or isCancelled on
        // it.
        return executer;
    }

    protected void onProgressUpdate(Integer... values) {
        invoke.onProgressUpdate(values);
    }

    /**
     * Unchecked, so before(), which declares no exceptions, can throw it.
     */
    public static class AbortException extends IllegalStateException {
        private static final long serialVersionUID = 3002802774468229890L;
    }

    public static class NoneEnoughException extends IOException {
        private static final long serialVersionUID = 3002802774468229891L;
    }

    /**
     * Default callbacks do nothing; subclasses provide the background work in exetuce and the
     * main-thread result handling in onUpdateUI.
     */
    public static abstract class HttpExecute<Result> implements NetworkExecute<Result, Integer>, ContextAware {
        protected Context mContext;
        protected AsyncTaskExecuter mExecuter;
        /**
         * Highest whole percent already published; starts at 0 and only grows, so a first update
         * at 0% is never sent.
         */
        private int lastPercent;

        @Override
        public void before() {
        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }

        @Override
        public void after(Object result) {
            // Measures onUpdateUI so that, in debug builds, UI updates taking over 100 ms are
            // logged.
            long d = System.currentTimeMillis();
            // Exceptions from the UI update are printed and swallowed so the main-thread callback
            // does not fail.
            try {
                onUpdateUI(mContext, (Result) result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            long use = System.currentTimeMillis() - d;
            if (use > 100 && Devices.DEBUG) {
                Log.d(TAG, getThreadName() + " onUpdateUI use = " + use);
            }
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onAbort() {
        }

        /**
         * Final, so every subclass gets the task reference the same way.
         */
        public final void bind(AsyncTaskExecuter executer) {
            this.mExecuter = executer;
        }

        /**
         * Cancels the bound task; its work ends at the next cancellation check.
         */
        public void cancel() {
            // Before bind, mExecuter is null and this does nothing; cancel(true) also interrupts
            // the worker thread, and AsyncTask then calls onCancelled instead of after.
            if (mExecuter != null) {
                mExecuter.cancel(true);
            }
        }

        public String getThreadName() {
            return Thread.currentThread().getName();
        }

        @Override
        public Result execute(Context context) {
            // Keeps a context already given through setContext and only fills it in when none is
            // set.
            if (mContext == null) {
                mContext = context;
            }
            AppBackupService service = AppBackupService.getInstance(context);
            Result exetuce = null;
            long d = System.currentTimeMillis();
            // Every exception is printed and dropped, so a failed run returns null and after then
            // passes null to onUpdateUI.
            try {
                exetuce = exetuce(service);
            } catch (STAuthorizationException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (Devices.DEBUG) {
                    long use = System.currentTimeMillis() - d;
                    if (use > 1000) {
                        Log.d(TAG, getThreadName() + " execute use = " + use);
                    }
                }
            }
            return exetuce;
        }

        /**
         * Default returns null; subclasses override it with the real service call.
         */
        protected Result exetuce(AppBackupService service) throws IOException, Exception {
            return null;
        }

        protected abstract void onUpdateUI(Context context, Result result);

        /**
         * Needs a bound executer; the upload and download subclasses check for null before calling
         * this.
         */
        protected void doPublishProgress(int progress, int total) {
            // Whole percent via float division, for example progress 250 of total 1000 gives 25;
            // with total 0 and positive progress the quotient is infinite and casts to
            // Integer.MAX_VALUE, so that one update goes out and all later ones are dropped.
            int d = (int) (((float) progress / total) * 100);
            if (d > lastPercent) {
                // Sends the raw progress and total, not the percent; AsyncTask delivers them on
                // the main thread through onProgressUpdate to invoke.onProgressUpdate, so at most
                // about 100 updates reach the UI.
                mExecuter.publishProgress(new Integer[] { progress,
                        total });
                lastPercent = d;
            }
        }

        public void setContext(Context context) {
            this.mContext = context;
        }
    }


    /**
     * Failures come back as a result object from newResult instead of null, with a code in
     * setResult and the exception message as the error.
     */
    public static abstract class AppExecute<Result extends HttpResult> extends HttpExecute<Result> {

        @Override
        public Result execute(Context context) {
            // Unlike HttpExecute.execute, this always replaces mContext with the context passed
            // in.
            mContext = context;
            long d= System.currentTimeMillis();
            // Created up front and returned only when exetuce throws.
            HttpResult error = newResult();
            try {
                Result r = exetuce(AppBackupService.getInstance(context));
                return r;
            } catch(STAuthorizationException e) {
                error.setResult(401);
                error.setError(e.getMessage());
            } catch (HttpCancelException e) {
                error.setResult(-200);
                error.setError(e.getMessage());
            } catch(Exception e) {
                error.setResult(500);
                error.setError(e.getMessage());
                if(Devices.DEBUG) Log.w(TAG, "Execute faulty: " + e.getMessage(), e);
            } finally {
                // Unlike HttpExecute, the time is logged in debug builds on every run, not only
                // above a threshold.
                if(Devices.DEBUG) {
                    Log.d(TAG, getThreadName() + " execute use = "
                            + (System.currentTimeMillis() - d));
                }
            }
            return (Result) error;
        }
        
        /**
         * Runs on the starting thread; the toast is shown only on the main thread, then
         * AbortException stops the start and the static execute calls onAbort.
         */
        public void before() {
            super.before();
            if(!Networks.isConnected(mContext)) {
                if(UI.inMainThread()) Toasts.toast(mContext, R.string.net_not_connect);
                throw new AbortException();
            }
        }

        protected void onUpdateUI(Context context, Result result) {
        }

        protected void onUnauthorized(HttpResult r){
        }

        @SuppressWarnings("unchecked")
        public void after(Object result) {
            // A 401 result goes to onUnauthorized and skips onUpdateUI; a null result takes the
            // else branch.
            HttpResult r = (HttpResult)result;
            if(r != null && 401 == r.getResult()) {
                onUnauthorized(r);
            } else {
                super.after(result);
            }
        }

        /**
         * Supplies the object type used for error and early-return results.
         */
        protected abstract Result newResult();
        
    }
    
    /**
     * Uploads a local app package and, when isBackupData is set, its zipped data, reporting both
     * as one progress bar; it is passed as the CancelListener to every service call it makes.
     */
    public static class AppUploadExecute extends AppExecute<HttpResult> implements CancelListener, SurroundAble<Integer>{
        private boolean isBackupData = false;
        /**
         * Set only by cancel(); this class's cancel does not cancel the AsyncTask itself.
         */
        private boolean canceled;
        private OnSurroundListener<Integer> onSurroundListener;
        protected LocalAppInfo mAppInfo;

        public AppUploadExecute(LocalAppInfo appInfo) {
            this.mAppInfo = appInfo;
        }

        public AppUploadExecute(LocalAppInfo appInfo, boolean isBackupData) {
            this.mAppInfo = appInfo;
            this.isBackupData = isBackupData;
        }
        
        public void setListener(OnSurroundListener<Integer> listener) {
            this.onSurroundListener = listener;
        }

        protected HttpResult newResult() {
            return new HttpResult();
        }

        @Override
        public void onAbort() {
            if (onSurroundListener != null) {
                onSurroundListener.onAbort();
            }
        }

        @Override
        public void after(Object result) {
            // The subclass's own result handling runs first, then the listener sees the same
            // result.
            super.after(result);
            if (onSurroundListener != null) {
                onSurroundListener.after(result);
            }
        }

        @Override
        public void before() {
            // The listener hears before the connectivity check, so when the check aborts, it gets
            // before followed by onAbort.
            if (onSurroundListener != null) {
                onSurroundListener.before(mAppInfo);
            }
            super.before();
        }

        /**
         * Replaces the no-op default; the whole-percent filter has already been applied by
         * doPublishProgress.
         */
        @Override
        public void onProgressUpdate(Integer... values) {
            if (onSurroundListener != null) {
                onSurroundListener.onProgressUpdate(values);
            }
        }

        @Override
        protected void doPublishProgress(int progress, int total) {
            // Without a bound executer, progress goes straight to onProgressUpdate on the current
            // thread, without the percent filter.
            if (mExecuter != null) {
                super.doPublishProgress(progress, total);
            } else {
                this.onProgressUpdate(new Integer[]{progress,total});
            }
        }

        @Override
        protected HttpResult exetuce(AppBackupService service) throws Exception {
            int dataFileSize = 0;
            // A cancelled run returns a fresh newResult with its default fields rather than an
            // error code.
            if(isCanneled()) return newResult();
            try{
                // The data is zipped first so its size is known before the app upload starts and
                // both phases share one total.
                if(isBackupData) {
                    File zipFile = service.zipAppdata(mAppInfo.getPackageName());
                    // Missing or empty zips return code 2; the finally block still removes the
                    // data file.
                    if(!zipFile.exists()) {
                        HttpResult result = newResult();
                        result.setResult(2);
                        result.setError(zipFile.getName() + " has not be found");
                        return result;
                    }

                    // 处理数据文件为0的异常情况
                    if(zipFile.length() == 0){
                        HttpResult result = newResult();
                        result.setResult(2);
                        result.setError(zipFile.getName() + " ,length=0");
                        return result;
                    }

                    // The size is stored on the app info and used by both progress totals below.
                    dataFileSize = (int)zipFile.length();
                    mAppInfo.setAppDataSize((long) dataFileSize);
                }

                if(isCanneled()) return newResult();

                // The package file is checked only after the data zip, so a missing package still
                // ends by deleting the data file.
                File file = mAppInfo.asFile();
                if(!file.exists()) {
                    HttpResult result = newResult();
                    result.setResult(2);
                    result.setError(file.getName() + " has not be found");
                    return result;
                }

                // The app is uploaded first. When data is backed up too and the app upload
                // succeeded, the data upload's result is returned.
                HttpResult result = uploadApp(service, dataFileSize);

                // If the app upload fails, its result is returned and no data is sent.
                if(isBackupData && HttpResult.isSuccessful(result)) return uploadAppData(service, dataFileSize);

                return result;
            }finally{
                // Runs on every exit after the try starts, including the code-2 returns, the
                // cancelled return and exceptions.
                service.deleteDataFile(mAppInfo.getPackageName());
            }
        }

        private HttpResult uploadAppData(AppBackupService service, int dataFileSize) throws Exception {
            // Data progress is offset by the app size: with an app of 800 and data of 200, data
            // progress 50 is published as 850 of 1000, which is 85%.
            final int dataTotal = (int) (dataFileSize + mAppInfo.getSize());
            final int dataSize = (int) mAppInfo.getSize();
            HttpResult result = service.uploadAppdata(mAppInfo, new HttpProgressListener() {
                @Override
                public void onTransferProgress(int progress, int total) {
                    doPublishProgress(dataSize + progress, dataTotal);
                }
            }, this);
            // The result is returned unchanged whatever its code.
            if(result.getResult() == 0) {
            }
            return result;
        }

        private HttpResult uploadApp(AppBackupService service, int dataFileSize) throws IOException,
                STAuthorizationException {
            // Same total as the data phase, so the app upload ends near 800 of 1000 (80%) in the
            // example above; without data, dataFileSize is 0 and the total is the app size.
            final int appTotal = (int) (dataFileSize + mAppInfo.getSize());
            HttpResult result = service.uploadApp(mAppInfo, new HttpProgressListener() {
                @Override
                public void onTransferProgress(int progress, int total) {
                    doPublishProgress(progress, appTotal);
                }
            }, this);
            // When the result sets upIcon, the icon is sent in a separate call; its result is only
            // logged, and the app result is what is returned.
            if (result != null && result.upIcon) {
                if(Devices.DEBUG) Log.i(TAG, "other upload icon...");
                HttpResult iconResult = service.uploadIcon(mAppInfo, this);
                if (HttpResult.isSuccessful(iconResult) && Devices.DEBUG) {
                    Log.i(TAG, "additional upload icon success!");
                }
            }
            return result;
        }

        @Override
        public boolean isCanneled() {
            // Either the canceled flag set by cancel() or cancellation of the bound executer
            // counts.
            return canceled || (mExecuter != null && mExecuter.isCancelled());
        }

        protected void onUnauthorized(HttpResult r){ }

        /**
         * Only sets the flag; the service calls given this object as CancelListener and the checks
         * in exetuce see it through isCanneled.
         */
        @Override
        public void cancel() {
            canceled = true;
        }
    }
    
    /**
     * Sends no package file: when the status is EXISTS it calls uploadExistApp with this one app,
     * otherwise it starts from a result with code 0; after success it either shows timed progress
     * or uploads the data zip.
     */
    public static class AppLinkExecute extends AppUploadExecute {
        /**
         * This class's own flag, read only by its exetuce; the two-argument constructor calls
         * super(appInfo), so the superclass flag stays false.
         */
        private boolean isBackupData = false;
        
        public AppLinkExecute(LocalAppInfo appInfo) {
            super(appInfo);
        }
        public AppLinkExecute(LocalAppInfo appInfo, boolean isBackupData) {
            super(appInfo);
            this.isBackupData = isBackupData;
        }
        
        @Override
        protected HttpResult exetuce(AppBackupService service) throws Exception {
            // Published right away, so lastPercent becomes 5 before any other work.
            doPublishProgress(5, 100);
            HttpResult result;
            if(isCanneled()) return newResult();
            result = new HttpResult();
            result.setResult(0);
            if(mAppInfo.getStatus() == com.lenovo.leos.cloud.sync.app.content.Status.EXISTS) {
                result = service.uploadExistApp(Collections.singletonList(mAppInfo));
            }
            
            if(HttpResult.isSuccessful(result)) {
                if (!isBackupData) {
                    // simulated progress while nothing is transferred
                    int i = 5;
                    while(i < 100) {
                        try {
                            Thread.sleep(100);
                            doPublishProgress(Math.min(100, i), 100);
                        } catch (InterruptedException e) {
                            break;
                        }
                        i += 30;
                    }
                } else {
                    result = uploadAppdata(service);
                }
                // The final 100% is followed by a 100 ms pause so it is shown before after() runs;
                // an interrupt here only shortens the pause.
                doPublishProgress(100, 100);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
            return result;
        }

        /**
         * Same checks as the data step in AppUploadExecute, but the progress total is based on the
         * zip size alone.
         */
        private HttpResult uploadAppdata(AppBackupService service) throws Exception {
            if(isCanneled()) return newResult();
            try{
                File zipFile = service.zipAppdata(mAppInfo.getPackageName());
                if(!zipFile.exists()) {
                    HttpResult result = newResult();
                    result.setResult(2);
                    result.setError(zipFile.getName() + " has not be found");
                    return result;
                }

                if(zipFile.length() == 0){
                    HttpResult result = newResult();
                    result.setResult(2);
                    result.setError(zipFile.getName() + " ,length=0");
                    return result;
                }

                if(isCanneled()) return newResult();

                // The zip size is stored on the app info as its data size, as in the upload path.
                final int appAndDataTotal = (int)zipFile.length();
                mAppInfo.setAppDataSize((long) appAndDataTotal);
                // Progress starts one fifth in. For example, a zip of 1000 makes the first update
                // 200 + progress against a total of 1200.
                final int otherProgress = appAndDataTotal/5;
                HttpProgressListener uploadListener = new HttpProgressListener() {
                    @Override
                    public void onTransferProgress(int progress, int total) {
                        // Progress ends at 1200 of 1200 in the 1000-byte example, because the
                        // offset is added to both values.
                        doPublishProgress(otherProgress + progress, otherProgress + appAndDataTotal);
                    }
                };
                return service.uploadAppdata(mAppInfo, uploadListener, this);
            } finally {
                // Runs on every exit after the try starts, so the zipped data file is removed on
                // success, on code-2 returns, on cancellation and on exceptions.
                service.deleteDataFile(mAppInfo.getPackageName());
            }
        }
    }
    
    /**
     * Downloads a cloud app at the version read at construction; with isDownApp set, its progress
     * covers only the package share of a bar that also includes the app data.
     */
    public static class AppDownloadExecute extends AppExecute<AppResult>
            implements CancelListener,SurroundAble<Integer>{

        protected CloudAppInfo mAppInfo;
        /**
         * Read once in the constructor, so later changes to the app info's version do not affect
         * this download.
         */
        protected Version version;
        private boolean canceled;
        private OnSurroundListener<Integer> listener;

        /**
         * When true, the reported total also includes the app data size: a package of 800 with
         * data of 200 reports progress 400 as 400 of 1000, which is 40%.
         */
        private boolean isDownApp;

        public AppDownloadExecute(CloudAppInfo appInfo) {
            this.mAppInfo = appInfo;
            this.version = appInfo.getVersion();
        }
        public AppDownloadExecute(CloudAppInfo appInfo, boolean isDownApp) {
            this(appInfo);
            this.isDownApp = isDownApp;
        }
        
        public void setListener(OnSurroundListener<Integer> listener) {
            this.listener = listener;
        }

        public void onProgressUpdate(Integer... values) {
            if(listener != null) listener.onProgressUpdate(values);
        }

        @Override
        protected void doPublishProgress(int progress, int total) {
            if (mExecuter != null) {
                super.doPublishProgress(progress, total);
            } else {
                this.onProgressUpdate(new Integer[] { progress, total });
            }
        }
        
        @Override
        protected AppResult exetuce(AppBackupService service) throws IOException,
                STAuthorizationException {
            return service.downloadApp(mAppInfo, version, new HttpProgressListener() {
                @Override
                public void onTransferProgress(int progress, int total) {
                    if(isDownApp) {
                        // getAppDataSize returns a Long that is unboxed here and added to the
                        // package total.
                        total += (int)mAppInfo.getAppDataSize().longValue();
                    }
                    doPublishProgress(progress, total);
                }
            }, this);
        }

        @Override
        public void before() {
            // The connectivity check runs first, so on abort the listener gets only onAbort and
            // never before.
            super.before();
            if(listener != null) listener.before(mAppInfo);
        };
        
        @Override
        public void after(Object result) {
            super.after(result);
            AppResult appResult = (AppResult) result;
            // Code 2 triggers the onNoneEnoughSpace hook; this check and listener.after run for
            // every result, including 401 results that AppExecute sent to onUnauthorized.
            if(appResult.getResult() == 2) {
                onNoneEnoughSpace(appResult);
            }
            if(listener != null) listener.after(result);
        }
        
        /**
         * Empty hook for subclasses, called on the main thread with a result whose code is 2.
         */
        protected void onNoneEnoughSpace(HttpResult r) { }
        
        /**
         * Only sets the flag; the AsyncTask is not cancelled, so after still runs.
         */
        public void cancel() {
            canceled = true;
        }
        /**
         * Runs when the AsyncTask is cancelled or fails to start; the listener is given null
         * rather than a result.
         */
        @Override
        public void onCancelled() {
            super.onCancelled();
            if(listener != null) listener.onCancelled(null);
        }
        @Override
        public boolean isCanneled() {
            // Either this object's flag or cancellation of the bound task counts.
            return canceled || (mExecuter != null && mExecuter.isCancelled());
        }
        @Override
        protected AppResult newResult() {
            return new AppResult();
        }
        
        @Override
        public void onAbort() {
            if(listener != null) listener.onAbort();
        }
    }
    
    /**
     * Downloads only the app data; with isDownApp set, progress is offset by the app size so it
     * continues where the package download left off.
     */
    public static class AppdataDownloadExecute extends AppExecute<AppResult>
            implements CancelListener,SurroundAble<Integer>{

        private boolean isDownApp;
        protected CloudAppInfo mAppInfo;
        private boolean canceled;
        private OnSurroundListener<Integer> listener;

        public AppdataDownloadExecute(CloudAppInfo appInfo) {
            this.mAppInfo = appInfo;
        }
        public AppdataDownloadExecute(CloudAppInfo appInfo, boolean isDownApp) {
            this(appInfo);
            this.isDownApp = isDownApp;
        }
        
        public void setListener(OnSurroundListener<Integer> listener) {
            this.listener = listener;
        }

        public void onProgressUpdate(Integer... values) {
            if(listener != null) listener.onProgressUpdate(values);
        }

        @Override
        protected void doPublishProgress(int progress, int total) {
            if (mExecuter != null) {
                super.doPublishProgress(progress, total);
            } else {
                this.onProgressUpdate(new Integer[]{progress,total});
            }
        }
        
        @Override
        protected AppResult exetuce(AppBackupService service) throws IOException,
                STAuthorizationException {
            AppResult appResult = service.downloadAppdata(mAppInfo, new HttpProgressListener() {
                @Override
                public void onTransferProgress(int progress, int total) {
                    // Both values get the app size added: with an app of 800 and data of 200,
                    // progress 100 of 200 becomes 900 of 1000 (90%), after the package phase ended
                    // at 80%.
                    if (isDownApp) {
                        total += (int) mAppInfo.getSize();
                        progress += (int) mAppInfo.getSize();
                    }
                    doPublishProgress(progress, total);
                }
            }, this);
            return appResult;
        }

        @Override
        public void before() {
            // As in AppDownloadExecute, the listener hears before only once the connectivity check
            // passes.
            super.before();
            if(listener != null) listener.before(mAppInfo);
        };
        
        @Override
        public void after(Object result) {
            super.after(result);
            AppResult appResult = (AppResult) result;
            // Code 2 calls onNoneEnoughSpace before the listener sees the result.
            if (appResult.getResult() == 2) {
                onNoneEnoughSpace(appResult);
            }
            if(listener != null) listener.after(result);
        }
        
        protected void onNoneEnoughSpace(HttpResult r) { }
        
        public void cancel() {
            canceled = true;
        }
        @Override
        public void onCancelled() {
            super.onCancelled();
            // The listener is given null, as in AppDownloadExecute.
            if(listener != null) listener.onCancelled(null);
        }
        @Override
        public boolean isCanneled() {
            return canceled || (mExecuter != null && mExecuter.isCancelled());
        }
        @Override
        protected AppResult newResult() {
            return new AppResult();
        }
        @Override
        public void onAbort() {
            if(listener != null) listener.onAbort();
        }
    }
    
    /**
     * Deletes an app entry through the service; it has no progress or listener and reports only
     * through toasts.
     */
    public static class AppDeleteExecute extends AppExecute<HttpResult> {

        protected AppInfo mAppInfo;

        public AppDeleteExecute(AppInfo appInfo) {
            this.mAppInfo = appInfo;
        }
        
        @Override
        protected HttpResult exetuce(AppBackupService service) throws IOException,
                STAuthorizationException {
            return service.deleteApp(mAppInfo);
        }

        @Override
        protected void onUpdateUI(Context context, HttpResult result) {
            super.onUpdateUI(context, result);
            // Code 0 shows one toast text and any other code the other, on the main thread inside
            // onUpdateUI.
            if (result.getResult() == 0)
                Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context, "删除失败,请重试", Toast.LENGTH_SHORT).show();
        }

        /**
         * Overrides HttpExecute.cancel with nothing, so cancel() on this operation never cancels
         * the task.
         */
        public void cancel(){
        
        }

        protected HttpResult newResult() {
            return new HttpResult();
        }
        
        /**
         * A 401 result skips onUpdateUI, so this shows the same text as the non-zero branch there.
         */
        @Override
        protected void onUnauthorized(HttpResult r) {
            Toast.makeText(mContext, "删除失败,请重试", Toast.LENGTH_SHORT).show();
        }

    }
    
}
