/*
 * Reports page events to the hosting screen: load progress goes to supplied views, page titles go
 * to a TitleChangeListener, and full-screen video swaps the WebView out of its parent for the
 * custom view and back. Titles are cached per original URL, so an empty or URL-like title can be
 * replaced by the last real one. File picks start a chooser Activity under FILECHOOSER_RESULTCODE,
 * and the result reaches the stored callback only through receiveUploadMessage. It also enlarges
 * app-cache quota and asks the user before sharing location.
 */
package com.lenovo.leos.cloud.sync.common.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class LeWebChromeClient extends WebChromeClient {
	private static final String TAG = "WebView";
	/**
	 * Maps a page's original URL to the last non-empty title received for it; nothing in this
	 * class removes entries.
	 */
	private Map<String, String> titleMap = new HashMap<String, String>();
    private Context mContext;
    /**
     * Views told about load progress; null entries are skipped.
     */
    private View[] mProgressListnerList;
    private TitleChangeListener titleChangeListener;

	public static final int FILECHOOSER_RESULTCODE = 1;
	private static final String UPLOAD_TYPE = "*/*";
	/**
	 * Single-Uri callback from the openFileChooser overloads, held weakly, so it may be gone by
	 * the time a result arrives.
	 */
	private WeakReference<ValueCallback<Uri>> mUploadMessage;
	private ValueCallback<Uri[]> mUploadCallbackAboveL;
	public interface TitleChangeListener {
		public void onTitleChanged(CharSequence title);
	}

	public LeWebChromeClient(Context mContext,WebView mView,TitleChangeListener titleChangeListener, View... mProgressListnerList) {
	    this.mContext = mContext;
	    this.webView = mView;
	    this.titleChangeListener = titleChangeListener;
	    this.mProgressListnerList = mProgressListnerList;
	}

    /**
     * Once progress reaches 100, ProgressBars are hidden. Every other non-null view, and any view
     * below 100, gets setProgress(int) called by reflection. getDeclaredMethod searches only the
     * view's own class, so a view whose setProgress is inherited is left unchanged; lookup and
     * invocation failures are ignored.
     */
    @Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		if (mProgressListnerList != null) {
			for (View prgressListener : mProgressListnerList) {
				if (newProgress >= 100 && prgressListener instanceof ProgressBar) {
					prgressListener.setVisibility(View.GONE);
				} else if (prgressListener != null) {
					Method setPrgoress = null;
					try {
						setPrgoress = prgressListener.getClass().getDeclaredMethod("setProgress", int.class);
					} catch (NoSuchMethodException e) {
					}
					if (setPrgoress != null) {
						try {
							setPrgoress.invoke(prgressListener, newProgress);
						} catch (IllegalAccessException e) {
						} catch (IllegalArgumentException e) {
						} catch (InvocationTargetException e) {
						}
					}
				}
			}
		}
	}
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		return super.onJsAlert(view, url, message, result);
	}
	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			JsResult result) {
		return super.onJsConfirm(view, url, message, result);
	}
	
	@Override
	public void onReceivedTitle(WebView view, String title) {
		LogUtil.d(TAG, "onReceivedTitle(title:" + title
				+ ", view.getUrl:"+view.getUrl() +", orgUrl:" + view.getOriginalUrl());
		if (TextUtils.isEmpty(title)) {
			String orgUrl = view.getOriginalUrl();
			String realTitle = titleMap.get(orgUrl);
			if (TextUtils.isEmpty(realTitle)) {
				int index = orgUrl.lastIndexOf("#");
				if (index>0) {
					realTitle = titleMap.get(orgUrl.substring(0, index));
					LogUtil.d(TAG, "onReceivedTitle(title:" + realTitle
							+ ",url="+orgUrl.substring(0, index));
				}
			}
			if (titleChangeListener != null) {
				titleChangeListener.onTitleChanged(realTitle);
			}
		} else {
			boolean doEvent = true;
			// From API 23, a title that the current URL ends with is treated as URL text and
			// ignored when that URL already has a cached title, so the cached title stays. The
			// lookup keys on getUrl, while entries are stored under getOriginalUrl.
			if (Build.VERSION.SDK_INT >= 23) {
				String url = view.getUrl();
				if (!TextUtils.isEmpty(url) && url.endsWith(title) && !TextUtils.isEmpty(titleMap.get(url))) {
					doEvent = false;
				}
			}
			if (doEvent) {
				super.onReceivedTitle(view, title);
				if (titleChangeListener != null) {
					titleChangeListener.onTitleChanged(title);
				}
				titleMap.put(view.getOriginalUrl(), title);
			}
		}
	}

	@Override
	public void onCloseWindow(WebView view) {
		view.clearAnimation();
		view.clearDisappearingChildren();
		view.clearHistory();
		view.clearFocus();
		super.onCloseWindow(view);
	}

	/**
	 * myView is the full-screen view attached in place of webView (null when none), myCallBack is
	 * its callback, and myOrientation holds the orientation saved before forcing landscape.
	 */
	private View myView = null;
	private CustomViewCallback myCallBack = null;
	private WebView webView=null;
	private int myOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	/**
	 * Forces landscape first. If a custom view is already shown, the new one is reported hidden at
	 * once and the current one stays; otherwise webView is removed from its parent and the custom
	 * view is added to that parent.
	 */
	@Override
	public void onShowCustomView(View view,
			CustomViewCallback callback) {
	    LogUtil.d(TAG, "ybb00-onShowCustomView(view:" + view);
	    fullScreen();
	    	if (myView != null) {
				callback.onCustomViewHidden();
				return;
			}
	    	LogUtil.d(TAG, "ybb00-onShowCustomView2222:" );
	    	ViewGroup parent = (ViewGroup)webView.getParent();
			parent.removeView(webView);
			parent.addView(view);
	    	myView=view;
			myCallBack = callback;
			super.onShowCustomView(view, callback);
			
	}

	private void fullScreen(){
		if(mContext instanceof Activity){
			Activity activity = (Activity)mContext;
			// Saved only while no custom view is shown, so a repeated call cannot overwrite it
			// with the landscape value set below.
			if (myView == null) {
				myOrientation = activity.getRequestedOrientation();
			}
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	/**
	 * Does nothing unless a custom view is shown. addView without an index puts webView at the end
	 * of the parent's children, not at its former position; then the saved orientation is restored
	 * and the stored callback is told the view is hidden.
	 */
	@Override
	public void onHideCustomView() {
		LogUtil.d(TAG, "ybb00-onHideCustomView(:"+(myView == null));
		if (myView == null) {
			return;
		}
		ViewGroup parent = (ViewGroup)myView.getParent();
		parent.removeView(myView);
		parent.addView(webView);
		myView = null;
		if (mContext instanceof Activity) {
			((Activity) mContext).setRequestedOrientation(myOrientation);
		}
		myCallBack.onCustomViewHidden();
		super.onHideCustomView();
	}
	@Override
	public boolean onJsTimeout() {
		LogUtil.d(TAG, "jsTimeout");
		return true;
	}
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		LogUtil.d(TAG, "consoleMessage."+consoleMessage.messageLevel().name()+":"+consoleMessage.message());
		return super.onConsoleMessage(consoleMessage);
	}
	
	@Override
	public void onRequestFocus(WebView view) {
		LogUtil.d(TAG, "requestFocus(url:"+view.getUrl());
		super.onRequestFocus(view);
	}

	@SuppressWarnings("unused")
	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		this.mUploadMessage = new WeakReference<ValueCallback<Uri>>(uploadMsg);
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType(UPLOAD_TYPE);
		if(mContext instanceof Activity){
		    Activity activity = (Activity)mContext;
		    activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
		}
	}
	
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		this.mUploadMessage = new WeakReference<ValueCallback<Uri>>(uploadMsg);
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType(acceptType);
		if(mContext instanceof Activity){
		    Activity activity = (Activity)mContext;
		    activity.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
		}
	}
	
	@SuppressWarnings("unused")
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		this.mUploadMessage = new WeakReference<ValueCallback<Uri>>(uploadMsg);
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType(acceptType);
		if(mContext instanceof Activity){
		    Activity activity = (Activity)mContext;
		    activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
		}
	}
	
	@Override
	public boolean onShowFileChooser(
        WebView webView,
        ValueCallback<Uri[]> filePathCallback,
        FileChooserParams fileChooserParams) {
            this.mUploadCallbackAboveL = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            if (acceptTypes != null && acceptTypes.length != 0) {
                intent.setType(acceptTypes[0]);
            } else {
                intent.setType(UPLOAD_TYPE);
            }
            if (mContext instanceof Activity) {
                Activity mActivity = (Activity) mContext;
                mActivity.startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);
                return true;
            }
            return false;
    }

    /**
     * Delivers a file chooser result to the pending upload callback.
     */
    public void receiveUploadMessage(int requestCode, int resultCode, Intent intent) {
        // The array callback from onShowFileChooser takes priority, and the single-Uri path runs
        // only when none is pending. That path does not check requestCode and passes null for a
        // cancelled pick or a missing intent.
        if (null != mUploadCallbackAboveL) {
            onActivityResultAboveL(requestCode, resultCode, intent);
        } else if (null != mUploadMessage){
            Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
            ValueCallback<Uri> uploadMessage = mUploadMessage.get();
            if (null != uploadMessage) {
                uploadMessage.onReceiveValue(result);
            }
        }
    }

    /**
     * Ignores other request codes. A cancel or missing intent yields null; otherwise multi-select
     * ClipData gives one Uri per item, but a non-null data string replaces that array with a
     * single Uri, so three clip items plus a data string deliver one Uri. Once the code matches,
     * the callback is invoked and cleared, so a later result is dropped.
     */
    @SuppressWarnings("deprecation")
	private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent)  {
        if (requestCode != FILECHOOSER_RESULTCODE || mUploadCallbackAboveL == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        mUploadCallbackAboveL.onReceiveValue(results);
        mUploadCallbackAboveL = null;
    }

	/**
	 * Clears the reference's target, not the field, so receiveUploadMessage still takes the
	 * single-Uri branch but get() returns null and nothing is delivered.
	 */
	public void resetUploadMessage(){
		if(this.mUploadMessage != null) {
			this.mUploadMessage.clear();
		}
	}
	
	@Override
	public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
			WebStorage.QuotaUpdater quotaUpdater) {
		// Grants double the space the page needs, whatever the current quota: needing 5 MB yields
		// a 10 MB quota.
		quotaUpdater.updateQuota(requiredStorage * 2);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void onGeolocationPermissionsShowPrompt(final String origin,
			final GeolocationPermissions.Callback callback) {
		// With no live Activity to show a dialog on, the origin is denied at once.
		if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
			callback.invoke(origin, false, false);
			return;
		}
		// Shows the origin and asks the user: OK grants, while Cancel or dismissing denies. retain
		// is false in every case, so WebView does not remember the decision.
		new AlertDialog.Builder(mContext)
				.setMessage(origin)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, true, false);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, false, false);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						callback.invoke(origin, false, false);
					}
				})
				.show();
		super.onGeolocationPermissionsShowPrompt(origin, callback);
	}
}
