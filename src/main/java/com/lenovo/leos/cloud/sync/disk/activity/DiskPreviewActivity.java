/*
 * Shows a preview of one cloud disk file passed in the launching intent, and offers delete,
 * download, move and share actions on it. onCreateBody reads the FileItem, binds views and
 * listeners, shows the loading panel and calls fetchData. fetchData picks a path by preview type:
 * "doc" files resolve a redirect URL that is loaded into a WebView, and other files fetch bytes
 * that are decoded into a Bitmap for the image view. Either path falls back to a no-preview panel
 * showing the file's icon, name and size. Actions are built as Jobs of chained steps, where each
 * step's return value is the next step's input; delete and move finish the activity with a result
 * for the caller. mShareHelper is given the create, activity-result and new-intent callbacks so it
 * can take part in share flows.
 */
package com.lenovo.leos.cloud.sync.disk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpClientFactory;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.openapi.ShareData;
import com.lenovo.leos.cloud.sync.common.openapi.ShareHelper;
import com.lenovo.leos.cloud.sync.common.pipeline.IoJobStep;
import com.lenovo.leos.cloud.sync.common.pipeline.Job;
import com.lenovo.leos.cloud.sync.common.pipeline.NextStep;
import com.lenovo.leos.cloud.sync.common.pipeline.UiJobStep;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.v4.MatrixImageView;
import com.lenovo.leos.cloud.sync.disk.httpclient.BizDiskURIRoller;
import com.lenovo.leos.cloud.sync.disk.manager.DiskManager.Result;
import com.lenovo.leos.cloud.sync.disk.manager.impl.CloudDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.manager.protocol.Protocol;
import com.lenovo.leos.cloud.sync.disk.mode.FileItem;
import com.lenovo.leos.cloud.sync.disk.mode.ShareInfo;
import com.lenovo.leos.cloud.sync.disk.task.DiskTaskHolder;
import com.lenovo.leos.cloud.sync.disk.util.DiskExtensionUtil;
import com.lenovo.leos.cloud.sync.disk.util.DiskReaperUtil;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class DiskPreviewActivity extends DiskFileOperationBaseActivity {

    /**
     * Intent extra key for the serializable FileItem to preview; if it is missing, onCreateBody
     * returns before binding views, fetching data or wiring the action listeners.
     */
    public static final String EXTRA_FILE_ITEM = "extra_file_item";
    /**
     * Intent extra key for a string that is kept in mExploreString and handed on to
     * MovePathSelectionActivity when a move starts.
     */
    public static final String PREVIEW_EXPLOR_STACK = "preview_explor_stack";

    private MatrixImageView mMatrixImgView;
    private WebView mWebView;
    private View mLoading;
    private View mNoPreview;
    private ImageView mNoPreviewIcon;
    private TextView mNoPreviewName;
    private TextView mNoPreviewSize;
    /**
     * Read once in onCreateBody; the fetch, delete, download, move and share paths all read this
     * same object.
     */
    private FileItem fileItem;
    /**
     * Rebuilt on every share click; each channel listener dismisses it after starting the share.
     */
    private Dialog mShareDialog;
    private String mExploreString;

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v4_disk_preview);
        mainTopBar.getTitleView().setEllipsize(TextUtils.TruncateAt.MIDDLE);

        // A null item stops setup here: the layout and title bar are set, but the views stay
        // unbound, no listeners are attached and mShareHelper never sees the create call.
        fileItem = (FileItem) getIntent().getSerializableExtra(EXTRA_FILE_ITEM);
        if (fileItem == null) {
            return;
        }

        mExploreString = getIntent().getStringExtra(PREVIEW_EXPLOR_STACK);
        setTitle(fileItem.getName());
        initView();
        initListener();

        // The loading panel covers the screen until a step of the fetch job switches to the image,
        // document or no-preview panel.
        showLoading();
        fetchData();

        mShareHelper.handleActivityCreate(this, savedInstanceState);

    }

    /**
     * DialogUtil.dismissDialog takes no dialog reference, so hideProgressDialog is the matching
     * call that closes this progress dialog.
     */
    private void showProgressDialog(String message) {
        DialogUtil.showAutoRunProgressBarDialog(this, getString(R.string.disk_file_progress_title), message, null, null, null, null, false, 0);
    }

    private void hideProgressDialog() {
        DialogUtil.dismissDialog();
    }

    private void toastSuccess() {
        Toast.makeText(DiskPreviewActivity.this, R.string.disk_file_tip_operation_success, Toast.LENGTH_SHORT).show();
    }

    private void toastFail() {
        Toast.makeText(this, R.string.disk_file_tip_operation_fail, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * A null server message falls back to the generic failure toast, so a failure always shows
     * some text.
     */
    private void toastMsg(String msg) {
        if(msg == null) {
            toastFail();
        } else {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void initListener() {
        setOnClickFileDeleteButtonListener(mFileDelListener);
        setOnClickFileDownloadButtonListener(mFileDownloadListener);
        setOnClickFileMoveButtonListener(mFileMoveListener);
        setOnClickFileShareButtonListener(mFileShareListener);
    }

    private OnClickListener mFileDelListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Asks for confirmation first; the content string is formatted with a count of 1,
            // since only the one previewed file is deleted.
            DialogUtil.showTipDialog(DiskPreviewActivity.this
                    , getString(R.string.disk_file_delte_confirm_title)
                    , String.format(getString(R.string.disk_file_delte_confirm_content), 1)
                    , getString(R.string.text_ok)
                    , getString(R.string.text_cancel)
                    , false
                    , new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == Dialog.BUTTON_POSITIVE) {
                        // Runs three steps in order: show progress, call delete with the item's
                        // key, then read the Result to toast and close or report the error.
                        new Job()
                        .addFirstSetp(new NextStep<Object, Object>() {

                            @Override
                            public Object execute(Object data) {
                                showProgressDialog(getString(R.string.disk_file_progress_content_delete_file));
                                return null;
                            }
                        }, null)
                        .addNextStep(new IoJobStep<Object, Result<Object>>() {

                            @Override
                            public Result<Object> execute(Object data) {
                                // The delete key joins the complete path and the neid with a
                                // colon, e.g. path "/a/b.txt" and neid 42 give "/a/b.txt:42", sent
                                // as a one-element array.
                                String[] doDel = new String[] { fileItem.getCompletePath() + ":" + fileItem.getNeid() };
                                return CloudDiskMgrImpl.getInstance().delete(doDel);
                            }
                        })
                        .addNextStep(new UiJobStep<Result<Object>, Object>() {

                            @Override
                            public Object execute(Result<Object> data) {
                                hideProgressDialog();
                                // Result code 0 is the success case: the result intent carries
                                // EXTRA_DISK_CONTENT_CHANGE set to true and the activity finishes,
                                // because the previewed file no longer exists.
                                if (data.resultCode == 0) {
                                    toastSuccess();
                                    Intent intent = new Intent();
                                    intent.putExtra("EXTRA_DISK_CONTENT_CHANGE", true);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                } else {
                                    toastMsg(data.message);
                                }
                                return null;
                            }
                        })
                        .beginJob();
                    }
                }
            });
        }
    };

    private OnClickListener mFileDownloadListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {
            // Called before the network checks, so it runs on every click, including clicks that
            // stop because no network is available.
            DiskReaperUtil.reaperDownloadFromPreview();
            if (!NetworksUtil.isNetworkAvailable(DiskPreviewActivity.this)) {
                ToastUtil.showMessage(DiskPreviewActivity.this, R.string.disk_no_network);
                return;
            }
            // On Wi-Fi the download starts at once; on any other connection it starts only if the
            // user presses the positive button in the reminder dialog.
            if (NetworksUtil.isWIFIConnected(DiskPreviewActivity.this)) {
                startDownload();
            } else {

                DialogUtil.showTipDialog(DiskPreviewActivity.this
                        , getString(R.string.dialog_coutesy_reminder)
                        , getString(R.string.disk_mobile_network_download)
                        , getString(R.string.exit_dialog_continue)
                        , getString(R.string.cancel)
                        , false
                        , new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == Dialog.BUTTON_POSITIVE) {
                            startDownload();
                        }
                    }
                });
            }
        }
    };

    private OnClickListener mFileMoveListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // The key is spelled "expolreSession" exactly as the selection screen reads it; the
            // value is null if the launching intent had no PREVIEW_EXPLOR_STACK extra.
            intent.putExtra("expolreSession", mExploreString);
            intent.setClass(getApplicationContext(),
                    MovePathSelectionActivity.class);
            // The chosen path comes back through onActivityResult under REQUEST_CODE_SELECT_PATH.
            startActivityForResult(intent, REQUEST_CODE_SELECT_PATH);
        }

    };

    /**
     * startRestoreTask takes a list, so the single previewed item is wrapped in a one-element
     * list.
     */
    private void startDownload() {
        ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
        fileItems.add(fileItem);
        DiskTaskHolder.getInstance().startRestoreTask(this, fileItems);
    }

    /**
     * Matched in onActivityResult to recognise the result of the path selection started by the
     * move button.
     */
    private static final int REQUEST_CODE_SELECT_PATH = 1024;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded to mShareHelper first, whatever its request code, and then the
        // switch handles the move result.
        mShareHelper.handleActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REQUEST_CODE_SELECT_PATH:
            // Adds the complete path of the file being moved to the selection result. When data is
            // null, the result is passed on without it.
            if (data != null) {
                data.putExtra("EXTRA_FILE_TO_MOVE", fileItem.getCompletePath());
            }
            // The picker's result code is passed on unchanged and the activity finishes in every
            // case, including a cancelled selection.
            setResult(resultCode, data);
            finish();
            break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sends the request with a wrapped redirect handler that stores each Location header in
     * mRedirectString, so after a chain of redirects the field holds the last target seen. If no
     * Location header arrives, the field keeps its earlier value, null on the first fetch. An
     * exception is logged and leaves whatever was stored.
     */
    private void getRedirectUrl(HttpGet getRequest) {
        DefaultHttpClient httpClient = null; 
        httpClient = (DefaultHttpClient) HttpClientFactory.getHttpClient(null);
        RedirectHandler oldHandler = httpClient.getRedirectHandler();
        try {
            // Wrap the default handler to remember the redirect target from the Location header
            httpClient.setRedirectHandler(new RedirectHandler() {

                @Override
                public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                    Header locationHeader = response.getFirstHeader("Location");
                    if (null != locationHeader) {
                        mRedirectString = locationHeader.getValue(); 
                    }
                    // Whether to follow the redirect is still decided by the original handler; the
                    // wrapper only records the Location value.
                    return oldHandler.isRedirectRequested(response, context);
                }

                @Override
                public URI getLocationURI(HttpResponse response, HttpContext context)
                        throws ProtocolException {
                    return oldHandler.getLocationURI(response, context);
                }
            });
            HttpResponse res = httpClient.execute(getRequest);
            // A final status of 500 clears the stored URL, so the document step shows the
            // no-preview panel instead of loading the URL.
            if(res.getStatusLine().getStatusCode() == 500) mRedirectString = null;

        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            // Puts the original handler back even after an exception, so the factory's client
            // keeps the handler it had before this call.
            httpClient.setRedirectHandler(oldHandler);
        }
    }

    /**
     * Written by getRedirectUrl during the document fetch and returned by that job's first step as
     * the URL to load.
     */
    private String mRedirectString = null;

    private void fetchData() {

        // Only the exact value "doc" takes the WebView path; any other value, including null, goes
        // to the image path.
        String previewType = DiskExtensionUtil.getPreviewType(fileItem.getType());
        if ("doc".equals(previewType)) {
            Job job = new Job();
            Job previewDocAndroid = 
            job.addFirstSetp(new IoJobStep<Object, String>() {

                @Override
                public String execute(Object data) {
                    // Path and name are concatenated as they are, e.g. "/docs/" and "a.pdf" give
                    // "/docs/a.pdf", before encoding. The request path then becomes
                    // "/preview_router/databox" plus the encoded path, "?rev=" plus the revision,
                    // and "&type=doc".
                    String uri = CloudDiskMgrImpl.encodeURI(fileItem.getPath() + fileItem.getName());
                    String rev = fileItem.getRev();
                    BizDiskURIRoller roller = new BizDiskURIRoller(Protocol.HTTP_PATH_ROOT, "/preview_router/databox" + uri + "?rev=" + rev + "&type=doc");
                    // Created without a URI; the roller is then asked to fill in the request
                    // before it is sent.
                    HttpGet getRequest = new HttpGet((URI) null);
                    roller.rollHttpRequest(getRequest, null);
                    getRedirectUrl(getRequest);
                    // The field's value is this step's output: a URL shows the document, and null
                    // shows the no-preview panel.
                    return mRedirectString;
                }
            }, null)
            .addNextStep(new UiJobStep<String, Void>() {

                @Override
                public Void execute(String data) {
                    // The document view turns zoom, DOM storage and file access off and JavaScript
                    // on. It then loads the redirect URL with default clients, so links open
                    // inside this WebView.
                    if (data != null) {
                        showDocPreview();
                        WebSettings webSettings = mWebView.getSettings();
                        webSettings.setSupportZoom(false);
                        webSettings.setBuiltInZoomControls(false);
                        webSettings.setDomStorageEnabled(false);
                        webSettings.setJavaScriptEnabled(true);
                        webSettings.setAllowFileAccess(false);
                        mWebView.requestFocus();
                        mWebView.setWebChromeClient(new WebChromeClient());
                        mWebView.setWebViewClient(new WebViewClient());
                        mWebView.loadUrl(data);
                    } else {
                        // Fallback panel: the type-based icon, the file name and the formatted
                        // size stand in for the document.
                        mNoPreviewIcon.setImageResource(DiskExtensionUtil.getFileIconRes(fileItem.getType()));
                        mNoPreviewName.setText(fileItem.getName());
                        mNoPreviewSize.setText(StringUtils.formatFileSize(fileItem.getSize()));
                        showNoPreview();
                    }
                    return null;
                }
            });

            previewDocAndroid.beginJob();
        } else {

            Job job = new Job();
            Job previewImgAndroid =
            job.addFirstSetp(new IoJobStep<Object, Result<byte[]>>() {

                @Override
                public Result<byte[]> execute(Object data) {
                    // Returns a Result whose result field holds the raw preview bytes, which are
                    // decoded in the next step.
                    return CloudDiskMgrImpl.getInstance().getPreviewData(fileItem);
                }

            }, null)
            .addNextStep(new UiJobStep<Result<byte[]>, Void>() {

                @Override
                public Void execute(Result<byte[]> data) {
                    // Result code 2 goes straight to the no-preview panel without trying to decode
                    // anything.
                    if(2 == data.resultCode) {
                        mNoPreviewIcon.setImageResource(DiskExtensionUtil.getFileIconRes(fileItem.getType()));
                        mNoPreviewName.setText(fileItem.getName());
                        mNoPreviewSize.setText(StringUtils.formatFileSize(fileItem.getSize()));
                        showNoPreview();
                        return null;
                    }
                    // Any other code still tries to decode. Null bytes, or bytes BitmapFactory
                    // cannot read, give a null bitmap and the no-preview panel; otherwise the
                    // image view shows the bitmap.
                    byte[] img = data.result;
                    Bitmap bitmap = null;
                    if (img != null) {
                        bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
                    }
                    if (bitmap == null) {
                        mNoPreviewIcon.setImageResource(DiskExtensionUtil.getFileIconRes(fileItem.getType()));
                        mNoPreviewName.setText(fileItem.getName());
                        mNoPreviewSize.setText(StringUtils.formatFileSize(fileItem.getSize()));
                        showNoPreview();
                    } else {
                        mMatrixImgView.setImageBitmap(bitmap);
                        showImgPreview();
                    }
                    return null;
                }
            });

            previewImgAndroid.beginJob();
        }
    }

    /**
     * Must run before any show method, because those methods dereference all four panels bound
     * here.
     */
    private void initView() {
        mLoading = findViewById(R.id.loading);
        mNoPreview = findViewById(R.id.no_preview);
        mNoPreviewIcon = (ImageView) findViewById(R.id.preview_icon);
        mNoPreviewName = (TextView) findViewById(R.id.preview_name);
        mNoPreviewSize = (TextView) findViewById(R.id.preview_size);
        mMatrixImgView = (MatrixImageView) findViewById(R.id.preview_img);
        mWebView = (WebView) findViewById(R.id.preview_webview);
    }

    /**
     * Each of the four show methods makes exactly one panel visible and sets the other three to
     * GONE, so panels never overlap.
     */
    private void showLoading() {
        mLoading.setVisibility(View.VISIBLE);
        mNoPreview.setVisibility(View.GONE);
        mMatrixImgView.setVisibility(View.GONE);
        mWebView.setVisibility(View.GONE);
    }

    private void showImgPreview() {
        mLoading.setVisibility(View.GONE);
        mNoPreview.setVisibility(View.GONE);
        mMatrixImgView.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
    }

    private void showDocPreview() {
        mLoading.setVisibility(View.GONE);
        mNoPreview.setVisibility(View.GONE);
        mMatrixImgView.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
    }

    private void showNoPreview() {
        mLoading.setVisibility(View.GONE);
        mNoPreview.setVisibility(View.VISIBLE);
        mMatrixImgView.setVisibility(View.GONE);
        mWebView.setVisibility(View.GONE);
    }

    private OnClickListener mFileShareListener = new OnClickListener() {

        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View v) {
            // Builds a new untitled dialog on each click and shows it before looking up its
            // buttons; each of the five buttons gets a listener with its own share code.
            mShareDialog = new Dialog(DiskPreviewActivity.this, R.style.v4_Dialog);
            mShareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mShareDialog.setContentView(R.layout.v4_dialog_share_menu);
            mShareDialog.show();
            mShareDialog.findViewById(R.id.lenovo_sync_share_weixin).setOnClickListener(mOnShareToWeixinListener);
            mShareDialog.findViewById(R.id.lenovo_sync_share_weibo).setOnClickListener(mOnShareToWeiboListener);
            mShareDialog.findViewById(R.id.lenovo_sync_share_sms).setOnClickListener(mOnShareToSMSListener);
            mShareDialog.findViewById(R.id.lenovo_sync_share_link).setOnClickListener(mOnShareToLinkListener);

            mShareDialog.findViewById(R.id.lenovo_sync_share_qq).setOnClickListener(mOnShareToQQListener);
        }
    };

    /**
     * Created with the activity; it receives the create, activity-result and new-intent callbacks
     * as well as the share calls.
     */
    private ShareHelper mShareHelper = new ShareHelper();

    /**
     * The five channel listeners differ only in the code passed to shareToSNS (0 to 4); each one
     * dismisses the menu dialog after starting the share.
     */
    private OnClickListener mOnShareToWeixinListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            shareToSNS(1);
            if (mShareDialog != null) {
                mShareDialog.dismiss();
            }
        }
    };

    private OnClickListener mOnShareToWeiboListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            shareToSNS(0);
            if (mShareDialog != null) {
                mShareDialog.dismiss();
            }
        }
    };

    private OnClickListener mOnShareToSMSListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            shareToSNS(2);
            if (mShareDialog != null) {
                mShareDialog.dismiss();
            }
        }
    };

    private OnClickListener mOnShareToLinkListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            shareToSNS(3);
            if (mShareDialog != null) {
                mShareDialog.dismiss();
            }
        }
    };
    
    private OnClickListener mOnShareToQQListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            shareToSNS(4);
            if (mShareDialog != null) {
                mShareDialog.dismiss();
            }
        }
    };

    /**
     * Four steps: show progress, get or create the share URL from the complete path and directory
     * flag, then share or toast the error, and finally hide progress. The parameter is final so
     * the inner step can pass it to mShareHelper.share.
     */
    private void shareToSNS(final int which) {
        new Job()
        .addFirstSetp(new UiJobStep<Object, FileItem>() {

            @Override
            public FileItem execute(Object data) {
                showProgressDialog(getString(R.string.disk_file_share_progress_gen_url));
                return fileItem;
            }
        }, null)
        .addNextStep(new IoJobStep<FileItem, Result<ShareInfo>>() {

            @Override
            public Result<ShareInfo> execute(FileItem data) {
                // This local shadows the field but holds the same object that the first step
                // returned.
                FileItem fileItem = data;
                return CloudDiskMgrImpl.getInstance().getOrCreateShareUrl(fileItem.getCompletePath(), fileItem.isDirectory());
            }
        })
        .addNextStep(new UiJobStep<Result<ShareInfo>, Object>() {

            @Override
            public Object execute(Result<ShareInfo> data) {
                // On code 0 the ShareInfo is turned into ShareData for the chosen channel; on any
                // other code the server message is put into the failure text of a long toast.
                if (data.resultCode == 0) {
                    ShareData shareData = ShareDataHelper.genShareData(data.result);
                    mShareHelper.share(shareData, which);
                } else {
                    Toast.makeText(DiskPreviewActivity.this, getString(R.string.disk_file_share_tip_gen_url_failed, data.message), Toast.LENGTH_LONG).show();
                }
                return null;
            }
        })
        .addNextStep(new UiJobStep<Object, Object>() {

            // A separate final step runs after either branch of the previous step, so the progress
            // dialog closes on success and on failure.
            @Override
            public Object execute(Object data) {
                hideProgressDialog();
                return null;
            }
        })
        .beginJob();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Forwards the new intent so mShareHelper can handle intents that come back to this
        // already running activity.
        mShareHelper.handleNewIntent(intent);
    }
}
