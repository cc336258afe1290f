/*
 * Shows the detail screen for one recommended app, which arrives as a serialized intent extra, and
 * lets the user download, install or open it. showAppInfo fills the basic fields and starts
 * QueryAppDetailTask, which adds the description and screenshot URLs and then loads the icon and
 * the screenshots. The operation button runs startDownloadApp. That method either fetches a
 * download URL through QueryDownloadTask, which then starts DownloadAppTask, or it installs an APK
 * that is already downloaded. An install ends through one of three paths: installFinish, the
 * Observer update callback, or onActivityResult with request code 10. Each path clears
 * isInstalling and restores the button. The isInstalling flag and the two download task fields are
 * shared across these paths and decide whether back navigation is allowed.
 */
package com.lenovo.leos.cloud.sync.app.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.AppRecommendService;
import com.lenovo.leos.cloud.sync.app.content.RecommendAppInfo;
import com.lenovo.leos.cloud.sync.app.http.result.RemoteResult;
import com.lenovo.leos.cloud.sync.app.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.sync.app.task.RemoteTask;
import com.lenovo.leos.cloud.sync.app.utils.Installer;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.activity.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.SignatureUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.AnimationProgressBar;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.HttpResponse;
import org.json.JSONArray;

public class AppRecommendActivity extends SyncReaperActivity implements ImageLoadTask.LoadCallBack, OnClickListener, Observer {
    /**
     * Intent extra key under which callers put the RecommendAppInfo this screen reads.
     */
    public static final String APPINFO_BUNDLE_KEY = "appInfo";

    /**
     * Read again from the intent on every showAppInfo call; the detail query then adds a
     * description, image URIs and a download URL to it.
     */
    private RecommendAppInfo appInfo;
    private MainTopBar mainTopBar;
    private View operationBtn, cancelBtn, operationLabel, infoView, loadingView, errorView;
    private AnimationProgressBar progressBar;
    private TextView appDownloadSize;
    private ImageView appIcon;
    private GridView mGallery;
    private ImageLoadTask imageLoadTask;
    /**
     * Kept in fields so that cancel, onDestroy and onBackPressed can check whether they are
     * running; the detail query task is not stored here.
     */
    private RemoteTask downloadTask, queryUrlTask;
    /**
     * True from the start of installApp until an install result arrives; while set, both back
     * paths show a toast instead of closing.
     */
    private boolean isInstalling = false;
    private AppInstallerProxy installer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setActivityName("appRecommendDetail");

        setContentView(R.layout.app_recommend_info);

        // Created before initView, because installApp uses it once the user taps install.
        installer = new AppInstallerProxy();
        initView();
    }

    /**
     * Order matters: views must be found before showAppInfo and showOperBtn touch them, and
     * showOperBtn needs the progress bar and top bar already bound.
     */
    private void initView() {
        initTopBar();
        findNeedView();
        showAppInfo();
        showOperBtn();
        setBtnListener();
    }

    private void initTopBar() {
        mainTopBar = (MainTopBar) this.findViewById(R.id.mainTopBar);
        mainTopBar.initInflater();
        mainTopBar.setTitle(R.string.app_recommend_detail_title);
        /** 设置左边按钮监听器 **/
        mainTopBar.setOnClickLeftListener(true, new OnClickListener() {
            // Closing is refused while an install runs, matching onBackPressed.
            @Override
            public void onClick(View v) {
                if (isInstalling) {
                    showToast(getString(R.string.app_is_installing));
                } else {
                    finish();
                }
            }
        }, R.string.lesync_common_top_bar_left_button);
        // The right top-bar button is hidden because this screen has no right-side action.
        mainTopBar.unvisibilityRightButton();
    }

    private void setBtnListener() {
        operationBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
    }

    private void findNeedView() {
        mGallery = (GridView) findViewById(android.R.id.list);
        operationBtn = findViewById(R.id.btn_layout);
        cancelBtn = findViewById(R.id.cancel);
        operationLabel = findViewById(R.id.progress_layout);
        progressBar = (AnimationProgressBar) findViewById(android.R.id.progress);
        appDownloadSize = (TextView) findViewById(R.id.app_download_size);
        appIcon = (ImageView) findViewById(R.id.app_icon);
        loadingView = findViewById(R.id.app_recommend_loading);
        infoView = findViewById(R.id.info_layout);
        errorView = findViewById(R.id.app_recommend_error);

        // The retry link on the error view re-runs showAppInfo, which reloads appInfo from the
        // intent and queries the details again.
        TextView refresh = (TextView) findViewById(R.id.app_list_refresh);
        refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAppInfo();
            }
        });

        TextView set = (TextView) findViewById(R.id.app_list_set);
        set.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Networks.opentNetworkSettingActivity(AppRecommendActivity.this);
            }
        });
    }

    /**
     * Sizes the grid so all screenshots fit in one horizontal row: one sample item is inflated and
     * measured with unspecified specs (0, 0). The column width is set to that item's width, and
     * the grid width to item width times image count. For example, a 120 px item and 4 images give
     * a 480 px wide grid. Callers must make sure the image list is non-empty.
     */
    private void measureGalleryWidth() {
        View itemView = getLayoutInflater().inflate(R.layout.app_recommend_gallery_item, null);
        itemView.measure(0, 0);
        mGallery.setColumnWidth(itemView.getMeasuredWidth());
        mGallery.setLayoutParams(new LinearLayout.LayoutParams(itemView.getMeasuredWidth() * appInfo.getImageUri().size(), itemView.getMeasuredHeight()));
    }

    private void setOperBtnText() {
        TextView operBtn = (TextView) operationBtn.findViewById(R.id.oper_btn_text);
        // Re-enabled on every refresh; installApp disables it again right after calling this.
        operationBtn.setEnabled(true);
        //已安装相同版本，显示打开应用
        if (Devices.isAppInstalledForNewVersion(this, appInfo.getPackageName(), appInfo.getVersionCode())) {
            operBtn.setText(R.string.app_recommend_open_app);
        } else if (isInstalling) {
            operBtn.setText(R.string.app_installing);
        } else if (Devices.isApkDownload(appInfo.getPackageName(), appInfo.getSize())) {
            operBtn.setText(R.string.app_recommend_start_download);
        } else {// 下载包存在且未安装
            operBtn.setText(R.string.app_recommend_install);
        }
    }

    private void startDownloadApp() {
        //该文件需要下载
        if (Devices.isApkDownload(appInfo.getPackageName(), appInfo.getSize())) {
            if (Devices.hasEnoughSpaceForSingleFile(appInfo.getSize())) {
                ReaperUtil.trackUserAction("appRecommendDownloadBtn", "appRecommendDetail");
                // The URL query starts only when the network check calls onGoing; if the check
                // does not proceed, the button stays as it was.
                Networks.checkNetwork(this, new Networks.NetworkCallback() {
                    @Override
                    public void onGoing() {
                        queryUrlTask = (RemoteTask) new QueryDownloadTask(AppRecommendActivity.this).execute();
                        progressBar.startProgressAnimation();
                        showOperLabel();
                        // Before any bytes arrive, this shows the full app size as the amount
                        // still to download; onProgressUpdate then counts it down.
                        appDownloadSize.setText(getString(R.string.app_recommend_downloading_size, com.lenovo.leos.cloud.sync.app.utils.Devices.getMBSizeStr(appInfo.getSize())));
                    }
                });
            } else {
                showToast(getString(R.string.app_none_space));
            }
        } else {
            // If the expected APK file is missing here, nothing happens and the button keeps its
            // install text.
            final File apk = Devices.getDownloadFile(appInfo.getPackageName());
            if (apk.exists()) {
                installApp(apk);
            }
        }
    }

    /**
     * 安装应用
     * @param apk
     */
    private void installApp(final File apk) {
        // Set before the signature check so that both back paths are blocked at once. Each failure
        // branch below must reset it, or the screen could never be left.
        isInstalling = true;//安装中限制无法安装和下载
        operationBtn.setEnabled(false);
        setOperBtnText();
        try {
            // Compares the public key of the installed package with the key of the downloaded APK.
            // A mismatch shows the duplicated-app toast and aborts the install.
            String localKey = SignatureUtil.getAPKPublicKey(this, appInfo.getPackageName());
            String APKKey = SignatureUtil.getAPKPublicKey(this, apk);
            if (SignatureUtil.checkSignature(localKey, APKKey)) {
                reaperInstallRecord();
                // The install call runs off the UI thread; installFinish hands the result back to
                // the UI thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        int result = installer.normalInstallApk(AppRecommendActivity.this, apk);
                        installFinish(result);
                    }
                }).start();
            } else {
                showToast(getString(R.string.app_recommend_duplicated));
                isInstalling = false;
                operationBtn.setEnabled(true);
                setOperBtnText();
            }
        } catch (Exception e) {
            e.printStackTrace();
            isInstalling = false;
            operationBtn.setEnabled(true);
            setOperBtnText();
        }
    }

    /**
     * Called on the install thread. The APK is deleted first, off the UI thread, and only when the
     * installed version check passes. Flag and button state are then restored on the UI thread.
     * Only result codes 1, -4, -2 and -13 produce a toast; any other code ends silently.
     */
    private void installFinish(final int resultCode) {
        clearDownloadedApk();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isInstalling = false;
                operationBtn.setEnabled(true);
                showOperBtn();
                switch (resultCode) {
                    case 1:
                        showToast(getString(R.string.app_installed_success));
                        break;
                    case -4:
                        showToast(getString(R.string.app_installed_insufficient_storage_fail));
                        break;
                    case -2:
                        showToast(getString(R.string.app_installed_apk_invalid_fail));
                        break;
                    case -13:
                        showToast(getString(R.string.app_recommend_duplicated));
                        break;
                }
            }
        });
    }

    /**
     * Restores the button before cancelling, so the UI resets even if neither task is running.
     */
    private void cancelDownloadApp() {
        showToast(getString(R.string.app_recommend_cancelled));
        showOperBtn();
        cancelTask(downloadTask, queryUrlTask);
    }

    /**
     * Accepts null or finished tasks and skips them through isTaskRunning, so it can be called
     * before any download has started.
     */
    private void cancelTask(RemoteTask... task) {
        for (RemoteTask remoteTask : task) {
            if (isTaskRunning(remoteTask)) {
                remoteTask.cancel();
            }
        }
    }

    private class QueryAppDetailTask extends RemoteTask {

        public QueryAppDetailTask(Context ctx) {
            super(ctx);
        }

        @Override
        protected String execute(Context context, String ticket) throws Exception {
            return AppRecommendService.queryRecommendOneApp(context, appInfo.getPackageName(), appInfo.getVersionCode());
        }

        @Override
        protected void runOnUi(RemoteResult result) throws Exception {
            // A result code of 0 is treated as success; any other code shows the error view with
            // its retry link.
            if (result.getResult() == 0) {
                appInfo.setDesc((String) result.getResult("desc"));
                JSONArray array = (JSONArray) result.getResult("img");
                List<String> imageUri = new ArrayList<String>();
                // Each entry of the "img" array is cast to String to build the screenshot URI
                // list.
                for (int i = 0; i < array.length(); i++) {
                    imageUri.add((String) array.get(i));
                }
                appInfo.setImageUri(imageUri);
                // With no screenshots, the gallery is hidden and a placeholder text is shown, and
                // measureGalleryWidth is not called.
                if (appInfo.getImageUri() != null && appInfo.getImageUri().size() > 0) {
                    measureGalleryWidth();
                    mGallery.setAdapter(new ImageAdapter(appInfo.getImageUri()));
                } else {
                    findViewById(R.id.null_img_text).setVisibility(View.VISIBLE);
                    mGallery.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(appInfo.getDesc())) {
                    ((TextView) findViewById(R.id.app_desc)).setText(appInfo.getDesc());
                }
                // Also assigns imageLoadTask, which the grid adapter's getView uses when it loads
                // screenshots.
                asyncLoadIcon();
                errorView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                infoView.setVisibility(View.VISIBLE);
            } else {
                errorView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                infoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The left top-bar button is hidden while downloading, so the only way out is the cancel
     * button; back presses are also ignored in this state.
     */
    private void showOperLabel() {
        progressBar.restore();
        progressBar.startProgressAnimation();
        operationBtn.setVisibility(View.GONE);
        operationLabel.setVisibility(View.VISIBLE);
        mainTopBar.unvisibilityLeftButton();
    }

    /**
     * Returns to the idle state: the progress bar is reset, the button is shown with its current
     * text, and the left top-bar button is visible again.
     */
    private void showOperBtn() {
        progressBar.restore();
        progressBar.stopProgressAnimation();
        operationBtn.setVisibility(View.VISIBLE);
        operationLabel.setVisibility(View.GONE);
        setOperBtnText();
        mainTopBar.visibilityLeftButton();
    }

    private class QueryDownloadTask extends RemoteTask {

        public QueryDownloadTask(Context ctx) {
            super(ctx);
        }

        @Override
        protected String execute(Context context, String ticket) throws Exception {
            return AppRecommendService.queryAppDownloadUrl(context, appInfo.getPackageName(), appInfo.getVersionCode());
        }

        @Override
        protected void runOnUi(RemoteResult result) throws Exception {
            // Code 0 with a non-empty URL starts the download and logs operation 0. Code 4 shows
            // the error text from the server. Every other case shows a generic error and restores
            // the button.
            if (result.getResult() == 0) {
                appInfo.setDownUrl((String) result.getResult("url"));
                if (!TextUtils.isEmpty(appInfo.getDownUrl())) {
                    reaperDownloadRecord(0, 0);
                    // Stored in downloadTask so that cancel and the back checks can reach the
                    // running download.
                    downloadTask = (RemoteTask) new DownloadAppTask(getContext()).execute();
                } else {
                    showToast(getString(R.string.app_recommend_download_error));
                    showOperBtn();
                }
            } else if (result.getResult() == 4) {
                showToast(result.getError());
                showOperBtn();
            } else {
                showToast(getString(R.string.app_recommend_download_error));
                showOperBtn();
            }
        }
    }

    private class DownloadAppTask extends RemoteTask.DownloadTask {

        public DownloadAppTask(Context ctx) {
            super(ctx);
        }

        @Override
        protected HttpResponse executeDownload(Context context, String ticket) throws Exception {
            return AppRecommendService.downloadApp(context, appInfo.getDownUrl());
        }

        @Override
        protected void runOnUi(RemoteResult result) throws Exception {
            // May be null; reaperDownloadRecord then sends -1 as the time cost.
            final Integer timecost = (Integer) result.getResult("timecost");
            // Code 0 logs operation 1. Code 7 and any other failure log -1, with code 7 showing
            // the error text from the server. Every outcome ends with showOperBtn.
            if (result.getResult() == 0) {
                reaperDownloadRecord(1, timecost);
                showToast(getString(R.string.app_recommend_download_ok));
            } else if (result.getResult() == 7) {
                reaperDownloadRecord(-1, timecost);
                showToast(result.getError());
            } else {
                reaperDownloadRecord(-1, timecost);
                showToast(getString(R.string.app_recommend_download_error));
            }
            showOperBtn();
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            if (values[0] != 0) {
                progressBar.setProgress((int) (((double) values[0] / (double) getFileSize()) * 100));
            }
            appDownloadSize.setText(getString(R.string.app_recommend_downloading_size, com.lenovo.leos.cloud.sync.app.utils.Devices.getMBSizeStr(getFileSize() - values[0])));
            super.onProgressUpdate(values);
        }

        @Override
        protected long getFileSize() {
            return appInfo.getSize();
        }

        @Override
        protected File getDownloadFile() {
            File file = Devices.getDownloadFile(appInfo.getPackageName(), getFileSize());
            if (file.length() != appInfo.getSize()) {
                file.delete();
            }
            return file;
        }
    }

    /**
     * The APK is deleted only when the installed version check passes; after a failed install the
     * file stays and can be installed again.
     */
    private void clearDownloadedApk() {
        if (Devices.isAppInstalledForNewVersion(this, appInfo.getPackageName(), appInfo.getVersionCode())) {
            File apk = Devices.getDownloadFile(appInfo.getPackageName());
            if (apk.exists()) {
                apk.delete();
            }
        }
    }

    private class ImageAdapter extends BaseAdapter {
        private List<String> items;

        public ImageAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.app_recommend_gallery_item, null);
            }
            loadImage(convertView, position);
            return convertView;
        }

        /**
         * Each screenshot is keyed by its URL string, with the URL's hashCode as the image id, and
         * loaded under the "app" group through the shared imageLoadTask.
         */
        private void loadImage(View convertView, final int position) {
            final ImageView imageView = (ImageView) convertView.findViewById(R.id.app_image);
            ImageInfo buff = new ImageInfo();
            buff.dataPath = getItem(position);
            buff._id = getItem(position).hashCode();
            imageLoadTask.loadImage("app", buff, new ImageLoadTask.LoadCallBack() {
                @Override
                public void onSuccess(final Bitmap bitmap) {
                    // A callback already on the UI thread sets the bitmap directly; otherwise the
                    // bitmap is posted to the UI thread, and the adapter is notified so the grid
                    // redraws.
                    if (ThreadUtil.isUiThread()) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        ThreadUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                                notifyDataSetChanged();
                            }
                        });
                    }
                }

                @Override
                public void onFail(String error) {

                }
            }, null);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public String getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }
    }

    /**
     * The loading view is shown and the task is started before the name, version and size are
     * filled in; the task result arrives later on the UI thread.
     */
    private void showAppInfo() {
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        infoView.setVisibility(View.GONE);

        appInfo = (RecommendAppInfo) getIntent().getSerializableExtra(APPINFO_BUNDLE_KEY);
        new QueryAppDetailTask(getApplicationContext()).execute();
        ((TextView) findViewById(R.id.app_name)).setText(appInfo.getAppName());
        ((TextView) findViewById(R.id.app_version)).setText(getString(R.string.app_recommend_version, appInfo.getVersionName()));
        ((TextView) findViewById(R.id.app_size)).setText(getString(R.string.app_recommend_size, com.lenovo.leos.cloud.sync.app.utils.Devices.getMBSizeStr(appInfo.getSize())));
    }

    /**
     * A new image load task is created on each call, so a retry replaces the task that the grid
     * adapter uses. The icon URL hashCode serves as the cache id, as with the screenshots.
     */
    private void asyncLoadIcon() {
        final ImageInfo buff = new ImageInfo();
        buff.dataPath = appInfo.getIconUrl();
        buff._id = appInfo.getIconUrl().hashCode();
        imageLoadTask = TaskFactory.getCloudImageLoadTask(this);
        imageLoadTask.loadImage("app", buff, this, null);
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 goes through the same cleanup as the other install results, but shows no
        // toast; all other codes go to the superclass.
        if (requestCode == 10) {
            clearDownloadedApk();
            isInstalling = false;
            showOperBtn();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSuccess(final Bitmap bitmap) {
        if (ThreadUtil.isUiThread()) {
            appIcon.setImageBitmap(bitmap);
        } else {
            appIcon.post(new Runnable() {
                @Override
                public void run() {
                    appIcon.setImageBitmap(bitmap);
                }
            });
        }
    }


    @Override
    public void onFail(String error) {
    }

    @Override
    protected void onDestroy() {
        // Only the URL query and the download are cancelled here.
        cancelTask(downloadTask, queryUrlTask);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While either download task runs, back is ignored; the user has to press cancel first.
        if (isTaskRunning(downloadTask) || isTaskRunning(queryUrlTask)) {
        } else {
            if (isInstalling) {
                showToast(getString(R.string.app_is_installing));
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * A task that has never started (null) counts as not running.
     */
    private boolean isTaskRunning(RemoteTask task) {
        return task != null && task.isRunning();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_layout) {
            // When a matching version is installed, the button opens the app; otherwise
            // startDownloadApp decides between download and install.
            if (Devices.isAppInstalledForNewVersion(this, appInfo.getPackageName(), appInfo.getVersionCode())) {
                Installer.runApp(this, appInfo.getPackageName());
            } else {
                startDownloadApp();
            }
            ReaperUtil.trackUserAction("appRecommendDownloadBtn", "appRecommendDetail");
        }
        if (id == R.id.cancel) {
            ReaperUtil.trackUserAction("appRecommendDownloadCancel", "appRecommendDetail");
            // Logs operation 2 for a cancel before the tasks are stopped.
            reaperDownloadRecord(2, 0);
            cancelDownloadApp();
        }
    }

    /**
     * Observer callback for install results. The Bundle's "resultDescription" is matched against
     * four install result strings. The generic failure text is used when the bundle is null or the
     * string matches none of them.
     */
    @Override
    public void update(Observable o, final Object data) {
        clearDownloadedApk();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cast on the UI thread inside the Runnable; the APK cleanup above runs on the
                // caller's thread.
                Bundle b = (Bundle) data;
                isInstalling = false;
                operationBtn.setEnabled(true);
                showOperBtn();
                int fail = R.string.app_installed_fail;
                if (b != null) {
                    if (b.getString("resultDescription").equals("INSTALL_SUCCEEDED")) {
                        fail = R.string.app_installed_success;
                    } else if (b.getString("resultDescription").equals("INSTALL_FAILED_CONFLICTING_PROVIDER")) {
                        fail = R.string.app_recommend_duplicated;
                    } else if (b.getString("resultDescription").equals("INSTALL_FAILED_INVALID_APK")) {
                        fail = R.string.app_installed_apk_invalid_fail;
                    } else if (b.getString("resultDescription").equals("INSTALL_FAILED_INSUFFICIENT_STORAGE")) {
                        fail = R.string.app_installed_insufficient_storage_fail;
                    }
                }
                showToast(getString(fail));
            }
        });
    }

    /**
     * Operation values used in this class are 0 (URL obtained), 1 (download finished), -1
     * (download failed) and 2 (cancelled). A null time cost is sent as -1.
     */
    private void reaperDownloadRecord(int operation, Integer timeCost) {
        ReaperUtil.setParam(1, "userName", Utility.getUserName(this));
        ReaperUtil.setParam(2, "packageName", appInfo.getPackageName());
        ReaperUtil.setParam(3, "versionName", appInfo.getVersionName());
        ReaperUtil.setParam(4, "operation", String.valueOf(operation));
        ReaperUtil.trackEvent("PCMApp", "APD", String.valueOf(-1), timeCost != null ? timeCost : -1);
    }

    /**
     * Operation is 1 when the package is not installed yet and 2 when an older copy is present. It
     * is logged under the same event names as downloads, with a fixed -1 time cost.
     */
    private void reaperInstallRecord() {
        int operation = 1;
        if (Devices.isAppInstalled(this, appInfo.getPackageName())) {
            operation = 2;
        }
        ReaperUtil.setParam(1, "userName", Utility.getUserName(this));
        ReaperUtil.setParam(2, "packageName", appInfo.getPackageName());
        ReaperUtil.setParam(3, "versionName", appInfo.getVersionName());
        ReaperUtil.setParam(4, "operation", String.valueOf(operation));
        ReaperUtil.trackEvent("PCMApp", "APD", String.valueOf(-1), -1);
    }

}
