/*
 * Builds, shows and tracks the app's dialogs through static helpers, keeping at most one current
 * CustomDialog in a soft reference that the query and update helpers read back. Most show and
 * create helpers call dismissDialog first and then store the new dialog, so the later setters
 * (title, cancelable, button state, progress, message) act on whatever was shown last.
 * Progress-bar dialogs are driven indirectly: callers feed real values to a SmoothProgress, which
 * calls back through a shared listener into showProgress. When show() throws, the helpers call
 * dismissDialog, which also clears the reference and stops the progress smoother. The soft
 * reference can be cleared by the garbage collector under memory pressure, after which every
 * helper behaves as if no dialog were tracked.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SmoothProgress;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.CustomProgressDialog;
import com.lenovo.leos.cloud.sync.UIv5.util.V6CustomProgressBarDialog;
import com.lenovo.leos.cloud.sync.combine.view.CustomThirdContactTipDialog;
import com.lenovo.leos.cloud.sync.common.view.AutoUpdateDialog;
import com.lenovo.leos.cloud.sync.common.view.ConfirmDialog;
import com.lenovo.leos.cloud.sync.common.view.CustomBackupProgressBarDialog;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;
import com.lenovo.leos.cloud.sync.common.view.CustomImageSettingDialog;
import com.lenovo.leos.cloud.sync.common.view.CustomProgressBarDialog;
import com.lenovo.leos.cloud.sync.common.view.RadioGroupDialog;
import com.lenovo.leos.cloud.sync.sdcard.view.SDcardMulitProgressDialog;
import com.lenovo.leos.cloud.sync.settings.share.view.ShareDialog;

import java.lang.ref.SoftReference;

import zui.app.MessageDialog;

/**
 * @description:提供各种弹窗支持的类
 */
public final class DialogUtil {
	/**
	 * Passed in place of an image or image-title resource id when a button has none; the tip,
	 * progress, confirm and showDialog helpers use it for the negative button's slots.
	 */
	public static final int NULL_SRC = -1;
	/**
	 * Set just before or during each tracked dialog's construction, and set to null only by
	 * dismissDialog; a cleared referent makes getCustomDialog return null, so the setters silently
	 * do nothing.
	 */
	private static SoftReference<CustomDialog> mCustomDialogRef;
	/**
	 * Created and started only by showProgressBarDialog, then stopped and nulled by dismissDialog;
	 * setProgressBarProgress forwards real values to it.
	 */
	private static SmoothProgress smoothProgress;
	/**
	 * Shared by every SmoothProgress created here; each value it reports is pushed to the tracked
	 * dialog through showProgress, which ignores it unless that dialog is a
	 * CustomProgressBarDialog.
	 */
	static SmoothProgress.ProxyListener smoothProgressListener = new SmoothProgress.ProxyListener() {
		
		@Override
		public void onProgress(int progress, int duration) {
			showProgress(progress);
			LogHelper.d("--progress dialog:" + progress);
		}
		
	};
	
	public static boolean BOOLEAN_FLAG_PHOTO = false;
	public static boolean BOOLEAN_FLAG_APP = false;
	
	/**
	 * Returns null both when nothing was tracked and when the soft referent has been collected.
	 */
	public static CustomDialog getCustomDialog() {
		CustomDialog dialog = null;
		if (mCustomDialogRef != null) {
			dialog = mCustomDialogRef.get();
		}
		return dialog;
	}
	/**
	 * Only acts when a tracked dialog is still reachable; if getCustomDialog returns null, neither
	 * the reference nor smoothProgress is reset here.
	 */
	public static void dismissDialog() {
		CustomDialog dialog = getCustomDialog();
		if (dialog != null) {
			try{
				// Pushes 100 first, so a progress-bar dialog shows completion before it closes;
				// other dialog types ignore this.
				showProgress(100);
				dialog.dismiss();
			}catch(IllegalArgumentException pobablyTooQuick){
				// the dialog window may already be gone
			} finally {
				// Runs in finally so the reference is dropped and the smoother stopped even when
				// dismiss() throws the swallowed IllegalArgumentException.
				mCustomDialogRef=null;
				if (smoothProgress != null) {
					smoothProgress.stop();
				}
				smoothProgress = null;
			}
		}
	}

	/**
	 * Dismisses the previous tracked dialog before building, so only one stays tracked; the new
	 * dialog is stored but not shown, leaving the caller to configure it and call show().
	 */
	private static CustomDialog createCustomDialog(final Context context, final boolean cancelable,final DialogInterface.OnCancelListener cancelListener) {
		dismissDialog();
		CustomDialog dialog = new CustomDialog(context, cancelable, cancelListener);
		mCustomDialogRef = new SoftReference<CustomDialog>(dialog);
		return dialog;
	}

	/**
	 * Passes which straight to CustomDialog.setButtonEnable; does nothing when no dialog is
	 * tracked.
	 */
	public static void setButtonEnabled(boolean enabled, int which) {
		CustomDialog dialog = getCustomDialog();
		if (dialog != null) {
			dialog.setButtonEnable(enabled, which);
		}
	}

	/**
	 * Also true after the garbage collector has cleared the soft reference, even if a dialog
	 * window is still on screen.
	 */
	public static boolean isDialogNull() {
		CustomDialog dialog = getCustomDialog();
		return (dialog == null);
	}

	/**
	 * Needs both a reachable tracked dialog and isShowing() to return true.
	 */
	public static boolean isDialogShowing() {
		CustomDialog dialog = getCustomDialog();
		return ((dialog != null) && (dialog.isShowing()));
	}

	/**
	 * Uses updateTitle on the tracked dialog, not setTitle; a no-op without one.
	 */
	public static void setDialogTitle(String title) {
		CustomDialog dialog = getCustomDialog();
		if (dialog != null) {
			dialog.updateTitle(title);
		}
	}

	/**
	 * Applies only to the tracked dialog; a no-op without one.
	 */
	public static void setDialogCanCancle(boolean cancelable) {
		CustomDialog dialog = getCustomDialog();
		if (dialog != null) {
			dialog.setCancelable(cancelable);
		}
	}

	/**
	 * The reference is stored before show() so that the dismissDialog in the catch block can find
	 * this dialog and clear it; any exception is caught and printed.
	 */
	public static void showV6LoadingDialog(final Context context, final String message) {
		dismissDialog();
		CustomDialog dialog = new CustomProgressDialog(context, message);
		mCustomDialogRef = new SoftReference<CustomDialog>(dialog);
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			dismissDialog();
		}
	}

	/**
	 * The listener is attached only when positiveText is non-null; otherwise no positive button is
	 * added and listener is not used.
	 */
	public static void showV6ProgressBarDialog(Context context, String title, int progressMax, CharSequence positiveText, DialogInterface.OnClickListener listener, boolean touchOutside) {
		dismissDialog();
		CustomDialog dialog = new V6CustomProgressBarDialog(context, title, progressMax);
		mCustomDialogRef = new SoftReference<CustomDialog>(dialog);
		dialog.setCancelDialogOnTouchOutside(touchOutside);
		if (positiveText != null) {
			dialog.setPositiveButton(positiveText, listener);
		}
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			dismissDialog();
		}
	}

	/**
	 * Passes cancelable as false; the useless flag is accepted but the call forwards nothing for
	 * it.
	 */
	public static CustomDialog showTipDialog(final Context context, CharSequence title, CharSequence msg, CharSequence postiveText, CharSequence negativeText, boolean outside,final DialogInterface.OnClickListener onClickListener, boolean useless) {
		return showTipDialog(context, title, msg, postiveText, negativeText, outside, onClickListener, false, useless);
	}
	/**
	 * Forwards to the fourteen-argument showCommonDialog with NULL_SRC in all four image slots and
	 * null cancel and dismiss listeners, returning the dialog it built.
	 */
	public static CustomDialog showTipDialog(final Context context, CharSequence title, CharSequence msg, CharSequence postiveText, CharSequence negativeText, boolean outside,final DialogInterface.OnClickListener onClickListener, boolean cancelable, boolean useless) {
		return showCommonDialog(context, title, msg, postiveText, NULL_SRC, NULL_SRC, negativeText, NULL_SRC, NULL_SRC, outside, onClickListener, null, null, cancelable);
	}
	
	/**
	 * Routes through the sixteen-argument showCommonDialog, which applies msgGravity with
	 * setContentGravity.
	 */
	public static void showTipDialog(final Context context, CharSequence title, CharSequence msg, int msgGravity, CharSequence postiveText, CharSequence negativeText, boolean outside,final DialogInterface.OnClickListener onClickListener, boolean cancelable, boolean useless) {
		showCommonDialog(context, title, msg, msgGravity, postiveText, NULL_SRC, NULL_SRC, negativeText, NULL_SRC, NULL_SRC, outside, onClickListener, null, null, cancelable, useless);
	}

	/**
	 * The trailing false matches the eight-argument overload whose last parameter is useless, so
	 * the chain ends with cancelable false: this overload, then the one above it, then
	 * showCommonDialog with cancelable false.
	 */
	public static void showTipDialog(final Context context, CharSequence title, CharSequence msg, CharSequence postiveText, CharSequence negativeText, boolean outside,final DialogInterface.OnClickListener onClickListener) {
        showTipDialog(context, title, msg, postiveText, negativeText, outside, onClickListener, false);
    }
	
	/**
	 * Same as the gravity overload above but ends in the fifteen-argument showCommonDialog, which
	 * has no useless flag.
	 */
	public static void showTipDialog(final Context context, CharSequence title, CharSequence msg, int msgGravity, CharSequence postiveText, CharSequence negativeText, boolean outside,final DialogInterface.OnClickListener onClickListener, boolean cancelable) {
	    showCommonDialog(context, title, msg, msgGravity, postiveText, NULL_SRC, NULL_SRC, negativeText, NULL_SRC, NULL_SRC, outside, onClickListener, null, null, cancelable);
	}

	/**
	 * The positive button uses the two-argument setPositiveButton without images, while the
	 * negative one receives negativeImg and negativeImgTitle; both buttons share onClickListener,
	 * so it must tell them apart by its which argument.
	 */
	public static void showCommonDialog(Context context, CharSequence title, CharSequence msg, CharSequence postiveText, CharSequence negativeText, int negativeImg, int negativeImgTitle, boolean outside,final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener cancelListener, DialogInterface.OnDismissListener onDismissListener, boolean cancelable, boolean useless) {
	    CustomDialog dialog = createCustomDialog(context, cancelable, cancelListener);
	    if(onDismissListener != null) {
	        dialog.setOnDismissListener(onDismissListener);
	    }
	    // Applied on every call, unlike title, message and buttons, which are skipped when null.
	    dialog.setCancelDialogOnTouchOutside(outside);
	    if(title != null) {
	        dialog.setTitle(title);
	    }
	    if(msg != null) {
	        dialog.setMessage(msg);
	    }
	    if (postiveText != null) {
	        dialog.setPositiveButton(postiveText, onClickListener);
	    }
	    if (negativeText != null) {
	        dialog.setNegativeButton(negativeText, onClickListener, negativeImg, negativeImgTitle);
	    }
	    // A failed show() is not logged here; dismissDialog closes and untracks the half-built
	    // dialog.
	    try {
			dialog.show();
		} catch (Exception e) {
			dismissDialog();
		}
	}
	/**
	 * Returns the dialog even if show() failed; in that case it has already been dismissed and is
	 * no longer tracked.
	 */
	public static CustomDialog showCommonDialog(Context context, CharSequence title, CharSequence msg, CharSequence postiveText, 
			int postiveImg, int postiveImgTitle,CharSequence negativeText, int negativeImg, int negativeImgTitle, boolean outside, 
			final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener cancelListener, 
			DialogInterface.OnDismissListener onDismissListener, boolean cancelable) {
		CustomDialog dialog = createCustomDialog(context, cancelable, cancelListener);
		if(onDismissListener != null) {
			dialog.setOnDismissListener(onDismissListener);
		}
		dialog.setCancelDialogOnTouchOutside(outside);
		if(title != null) {
			dialog.setTitle(title);
		}
		if(msg != null) {
			dialog.setMessage(msg);
		}
		if (postiveText != null) {
			dialog.setPositiveButton(postiveText, onClickListener, postiveImg, postiveImgTitle);
		}
		if (negativeText != null) {
			dialog.setNegativeButton(negativeText, onClickListener, negativeImg, negativeImgTitle);
		}
		try {
			dialog.show();
		} catch (Exception e) {
			dismissDialog();
		}
		return dialog;
	}

	/**
	 * Same body as the fifteen-argument overload below; the trailing useless flag is not read.
	 */
	public static void showCommonDialog(Context context, CharSequence title, CharSequence msg, int msgGravity, CharSequence postiveText, 
			int postiveImg, int postiveImgTitle,CharSequence negativeText, int negativeImg, int negativeImgTitle, boolean outside, 
			final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener cancelListener, 
			DialogInterface.OnDismissListener onDismissListener, boolean cancelable, boolean useless) {
		CustomDialog dialog = createCustomDialog(context, cancelable, cancelListener);
		
		// Set before the message and buttons; msgGravity is passed through unchanged.
		dialog.setContentGravity(msgGravity);
		
		if(onDismissListener != null) {
			dialog.setOnDismissListener(onDismissListener);
		}
		dialog.setCancelDialogOnTouchOutside(outside);
		if(title != null) {
			dialog.setTitle(title);
		}
		if(msg != null) {
		    dialog.setMessage(msg);
		}
		if (postiveText != null) {
			dialog.setPositiveButton(postiveText, onClickListener, postiveImg, postiveImgTitle);
		}
		if (negativeText != null) {
			dialog.setNegativeButton(negativeText, onClickListener, negativeImg, negativeImgTitle);
		}
		try {
			dialog.show();
		} catch (Exception e) {
			dismissDialog();
		}
	}
	
	/**
	 * Gravity variant without the trailing flag; reached from showTipDialog overloads that take
	 * msgGravity and cancelable.
	 */
	public static void showCommonDialog(Context context, CharSequence title, CharSequence msg, int msgGravity, CharSequence postiveText, 
	        int postiveImg, int postiveImgTitle,CharSequence negativeText, int negativeImg, int negativeImgTitle, boolean outside, 
	        final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener cancelListener, 
	        DialogInterface.OnDismissListener onDismissListener, boolean cancelable) {
	    CustomDialog dialog = createCustomDialog(context, cancelable, cancelListener);
	    
	    dialog.setContentGravity(msgGravity);
	    
	    if(onDismissListener != null) {
	        dialog.setOnDismissListener(onDismissListener);
	    }
	    dialog.setCancelDialogOnTouchOutside(outside);
	    if(title != null) {
	        dialog.setTitle(title);
	    }
	    if(msg != null) {
	        dialog.setMessage(msg);
	    }
	    if (postiveText != null) {
	        dialog.setPositiveButton(postiveText, onClickListener, postiveImg, postiveImgTitle);
	    }
	    if (negativeText != null) {
	        dialog.setNegativeButton(negativeText, onClickListener, negativeImg, negativeImgTitle);
	    }
	    try {
	        dialog.show();
	    } catch (Exception e) {
	        dismissDialog();
	    }
	}
	/**
	 * Plain progress-bar dialog: autoRun false is passed to the CustomProgressBarDialog
	 * constructor.
	 */
	public static void showProgressBarDialog(Context context, String title, String msg, String confirmBtn, String cancelBtn, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener, boolean cancelable, int progress) {
		showProgressBarDialog(context, title, msg, confirmBtn, cancelBtn, onClickListener, onCancelListener, cancelable, progress, false);
	}
	
	/**
	 * Same as showProgressBarDialog but with autoRun true.
	 */
	public static void showAutoRunProgressBarDialog(Context context, String title, String msg, String confirmBtn, String cancelBtn, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener, boolean cancelable, int progress) {
		showProgressBarDialog(context, title, msg, confirmBtn, cancelBtn, onClickListener, onCancelListener, cancelable, progress, true);
	}
	
	/**
	 * Unlike showCommonDialog, title and message are set even when null. Only
	 * WindowManager.BadTokenException is caught; any other exception from show() propagates with
	 * the dialog still tracked and the smoother still running.
	 */
	static void showProgressBarDialog(Context context, String title, String msg, String confirmBtn, String cancelBtn, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener, boolean cancelable, int progress, boolean autoRun) {
		dismissDialog();
		CustomProgressBarDialog dialog = new CustomProgressBarDialog(context, autoRun);
		mCustomDialogRef = new SoftReference<CustomDialog>(dialog);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		if (confirmBtn != null) {
			dialog.setPositiveButton(confirmBtn, onClickListener);
		}
		if (cancelBtn != null) {
			dialog.setNegativeButton(cancelBtn, onClickListener, NULL_SRC, NULL_SRC);
		}
		
		// A fresh smoother replaces the field; dismissDialog at the top of this method stopped the
		// previous one if its dialog was still tracked.
		smoothProgress = new SmoothProgress(smoothProgressListener);
		smoothProgress.start();
		// The initial progress is set on the dialog directly, bypassing the smoother.
		dialog.setProgress(progress);
		dialog.setCustomDismissAction(true);
		if (onCancelListener != null) {
			dialog.setOnCancelListener(onCancelListener);
		}
		// Applied last, after the listeners are attached.
		dialog.setCancelable(cancelable);
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			dismissDialog();
		}
	}

	/**
	 * Same as showV6LoadingDialog, except only BadTokenException is caught and nothing is printed.
	 */
	public static void ShowCustomProgressDialog(final Context context, final String message) {
		dismissDialog();
		CustomDialog dialog = new CustomProgressDialog(context, message);
		mCustomDialogRef = new SoftReference<CustomDialog>(dialog);
		
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			dismissDialog();
		}
	}

	/**
	 * Builds a backup progress dialog constructed with true and passes totalCount to setProgress;
	 * no SmoothProgress is created here.
	 */
	public static void setAppBackUpDialog( Context context, String title, String msg, String confirmBtn, String cancelBtn, final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnCancelListener onCancelListener, boolean confirmBtnClickCancel, int totalCount) {
		
		dismissDialog();
		
		CustomBackupProgressBarDialog dialog = new CustomBackupProgressBarDialog(context, true);
		mCustomDialogRef = new SoftReference<CustomDialog>(dialog);
		
		dialog.setTitle(title);
		dialog.setMessage(msg);
		if (confirmBtn != null) {
			dialog.setPositiveButton(confirmBtn, onClickListener);
		}
		if (cancelBtn != null) {
			dialog.setNegativeButton(cancelBtn, onClickListener, NULL_SRC, NULL_SRC);
		}
		dialog.setProgress(totalCount);
		dialog.setCustomDismissAction(true);
		if (onCancelListener != null) {
			dialog.setOnCancelListener(onCancelListener);
		}
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			dismissDialog();
		}
	}

	/**
	 * Does not touch the dialog: the real value goes to the smoother, which animates toward it and
	 * reports intermediate values through smoothProgressListener. Ignored when no smoother exists.
	 */
	public static void setProgressBarProgress(int v) {
		if (smoothProgress != null) {
			smoothProgress.setRealProgress(v);
			LogHelper.d("--progress dialog set real progress:" + v);
		}
	}
	
	/**
	 * The instanceof test also rejects null; dialogs of other types ignore the value.
	 */
	static void showProgress(int v) {
		CustomDialog dialog = getCustomDialog();
		if ((dialog != null) && (dialog instanceof CustomProgressBarDialog)) {
			((CustomProgressBarDialog) dialog).setProgress(v);
		}
	}
	
	/**
	 * Only a tracked CustomProgressBarDialog gets the message; other dialogs are left unchanged.
	 */
	public static void setProgressBarMessage(String msg) {
		CustomDialog dialog = getCustomDialog();
		if ((dialog != null) && (dialog instanceof CustomProgressBarDialog)) {
			((CustomProgressBarDialog) dialog).updateMessage(msg);
		}
	}
	/**
	 * Replaces the tracked dialog with a new multi-progress dialog without showing it.
	 */
	public static SDcardMulitProgressDialog createMultiProgressDialog(Context context) {
		dismissDialog();
		SDcardMulitProgressDialog dialog = new SDcardMulitProgressDialog(context);
		mCustomDialogRef = new SoftReference<CustomDialog>(dialog);
		return dialog;
	}
	
	public static void showMultiProgressDialog(Context context, String title, boolean cancellable) {
		// A tracked dialog of any other type is dismissed and replaced by a new one. When an
		// SDcardMulitProgressDialog already exists it is reused, not recreated.
		CustomDialog current = getCustomDialog();
		SDcardMulitProgressDialog dialog = null;
		if (current instanceof SDcardMulitProgressDialog) {
			dialog = (SDcardMulitProgressDialog) current;
		}
		if (dialog == null) {
			dialog = createMultiProgressDialog(context);
		} 
		// Title and cancellable are applied to both a reused and a newly created dialog on every
		// call.
		dialog.setTitle(title);
		dialog.setCustomDismissAction(cancellable);
		try {
			dialog.show();
		} catch (Exception e) {
			DialogUtil.dismissDialog();
		}
	}
	
	/**
	 * Tracks the new dialog without calling dismissDialog; showRadioGroupDialog dismisses the
	 * previous dialog itself before calling this.
	 */
	public static RadioGroupDialog createRadioGroupDialog(Context context) {
		RadioGroupDialog dialog = new RadioGroupDialog(context);
		mCustomDialogRef = new SoftReference<CustomDialog>(dialog);
		return dialog;
	}
	
	/**
	 * Reuses a tracked RadioGroupDialog; any other tracked dialog is dismissed and replaced.
	 */
	public static void showRadioGroupDialog(Context context, String title, String confirmText,
			DialogInterface.OnClickListener onClickListener) {
		CustomDialog dialog = getCustomDialog();
		if (dialog == null || !(dialog instanceof RadioGroupDialog)) {
			dismissDialog();
			dialog = createRadioGroupDialog(context);
		} 
		dialog.setTitle(title);
		// confirmText is applied only together with a listener; with a null listener, no positive
		// button is set.
		if (onClickListener != null) {
			dialog.setPositiveButton(confirmText, onClickListener);
		}
		try {
			dialog.show();
		} catch (Exception e) {
			DialogUtil.dismissDialog();
		}
	}

	/**
	 * With an empty title, empty confirmBtn and no listener, for example ("", null, null), a plain
	 * loading dialog showing msg is used; otherwise, for example title "Backup", the custom layout
	 * is used with cancelable false, a visible spinner and no cancel listener.
	 */
	public static void showProgressDialog(Context context, String title, String msg, String confirmBtn, final DialogInterface.OnClickListener onClickListener, boolean showMsg) {
		if(TextUtils.isEmpty(title) && TextUtils.isEmpty(confirmBtn) && onClickListener == null){
			ShowCustomProgressDialog(context, msg);
		}
		else {
			showProgressDialog(context, title, msg, confirmBtn, false, true, onClickListener, null, true, showMsg);
		}
	}

	/**
	 * confirmBtnClickCancel becomes the dialog's cancelable flag, and useless is passed to
	 * setCustomDismissAction.
	 */
	public static void showProgressDialog( Context context, String title, String msg, String confirmBtn, boolean confirmBtnClickCancel, boolean useless, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener, boolean showProgress, boolean showMsg) {
		CustomDialog dialog = createCustomDialog(context, confirmBtnClickCancel, onCancelListener);
		
		dialog.setTitle(title);
		dialog.setDialogBackground(android.R.color.transparent);
		
		dialog.setCustomDismissAction(useless);
		if (confirmBtn != null) {
			dialog.setPositiveButton(confirmBtn, onClickListener);
		}
		
		// Inflated with no parent; the text and spinner visibility then follow showMsg and
		// showProgress.
		View view =  LayoutInflater.from(context).inflate(R.layout.v4_dialog_loading, null);
        TextView pgTv = (TextView) view.findViewById(android.R.id.text1);
        (view.findViewById(android.R.id.progress)).setVisibility(showProgress ? View.VISIBLE : View.GONE);
        pgTv.setText(msg);
        pgTv.setVisibility(showMsg ? View.VISIBLE : View.GONE);
        // With the message hidden, the inflated view's background is also cleared, so only the
        // spinner remains visible.
        if(!showMsg) {
        	view.setBackgroundResource(android.R.color.transparent);
        }
		
		dialog.setCancelDialogOnTouchOutside(false);
		dialog.setView(view);
		
		try {
			dialog.show();
		} catch (Exception e) {
			dismissDialog();
		}
	}
	
	/**
	 * Returns an unshown dialog that is not stored in the tracked reference; the caller must show
	 * and dismiss it.
	 */
	public static CustomImageSettingDialog createImageSettingDialog(Context context, DialogInterface.OnClickListener onClickListener) {

		CustomImageSettingDialog dialog = new CustomImageSettingDialog(context);
		dialog.setTitle(R.string.photo_backup_setting_title);
		dialog.setPositiveButton(R.string.photo_top_bar_right_button, onClickListener);
		dialog.setCancelable(true);
		return dialog;
	}
	/**
	 * Not cancelable, and not tracked or shown here; both buttons share onClickListener.
	 */
	public static CustomThirdContactTipDialog createThirdContactTipDialog(Context context, DialogInterface.OnClickListener onClickListener) {
		
		CustomThirdContactTipDialog dialog = new CustomThirdContactTipDialog(context);
		dialog.setTitle(R.string.dialog_coutesy_reminder);
		dialog.setPositiveButton(R.string.dialog_confirm, onClickListener);
		dialog.setNegativeButton(R.string.contact_third_tip_left_button,
				onClickListener);
		dialog.setCancelable(false);
		return dialog;
	}
	/**
	 * Dismisses the tracked dialog before showing the share dialog; only BadTokenException from
	 * show() is caught.
	 */
	public static void showShareDialog(final Context context, CharSequence title) {
		dismissDialog();
		ShareDialog dialog = new ShareDialog(context);
		dialog.setTitle(title);
		dialog.setCancelable(true);
		
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			dismissDialog();
		}
	}
	
	/**
	 * The null argument matches only the InputFilter[] overload, since an int cannot be null, so
	 * no filters are applied.
	 */
	public static CustomDialog showInputDialog(final Context context, int titleId, String message, final DialogInterface.OnClickListener onClickListener, boolean cancelable){
		return showInputDialog(context, titleId, message, onClickListener, cancelable, null);
	}
	
	/**
	 * A positive maxLength adds a single LengthFilter, for example 20 limits input to 20
	 * characters; zero or a negative value falls back to the unfiltered overload.
	 */
	public static CustomDialog showInputDialog(final Context context, int titleId, String message, final DialogInterface.OnClickListener onClickListener, boolean cancelable, int maxLength){
		if (maxLength > 0) {
			return showInputDialog(context, titleId, message, onClickListener, cancelable, new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
		} else {
			return showInputDialog(context, titleId, message, onClickListener, cancelable);
		}
	}
	
	/**
	 * The button labels are fixed resources; message is used only as the EditText hint, and
	 * non-null filters replace the field's current filters. Returns the dialog even if show()
	 * failed.
	 */
	public static CustomDialog showInputDialog(final Context context, int titleId, String message, final DialogInterface.OnClickListener onClickListener, boolean cancelable, InputFilter[] filters){
		CustomDialog dialog = createCustomDialog(context, cancelable, null);
		dialog.setTitle(titleId);
		dialog.setCustomDismissAction(true);
		dialog.setPositiveButton(context.getString(R.string.exit_dialog_confirm), onClickListener);
		dialog.setNegativeButton(R.string.exit_dialog_cancel, onClickListener);
		View view = LayoutInflater.from(context).inflate(R.layout.v4_dialog_input, null);
		EditText editText = (EditText) view.findViewById(R.id.lenovo_dialog_edit_text);
		if (filters != null) {
			editText.setFilters(filters);
		}
		editText.setHint(message);
		dialog.setCancelDialogOnTouchOutside(false);
		dialog.setView(view);
		
		try {
			dialog.show();
		} catch (Exception e) {
			dismissDialog();
		}
		return dialog;
	}
	
	/**
	 * If the constructor throws, the exception is printed, the reference is set to wrap null, and
	 * nothing is shown.
	 */
	public static void showAutoUpdateDialog(final Context context, VersionUtilResponse response) {
		dismissDialog();
		
		AutoUpdateDialog dialog = null;
		try {
			dialog = new AutoUpdateDialog(context, response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mCustomDialogRef = new SoftReference<CustomDialog>(dialog);
		if(dialog != null) {
			try {
				dialog.show();
			} catch (WindowManager.BadTokenException e) {
				dismissDialog();
			}
		}
	}
	/**
	 * Uses the eight-argument tip overload, so touching outside is allowed but the dialog is not
	 * cancelable; either button dismisses it, and only the positive one opens the network
	 * settings.
	 */
	public static void showNetDialog(final Context context) {
		showTipDialog(context, context.getString(R.string.net_title), context.getString(R.string.net_not_connect), context.getString(R.string.text_ok), context.getString(R.string.text_cancel), true, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DialogUtil.dismissDialog();
				if (which == DialogInterface.BUTTON_POSITIVE) {
					NetworksUtil.opentNetworkSettingActivity(context);
				}

			}
		}, false);
	}
	
	/**
	 * Replaces the tracked dialog with a new ConfirmDialog that is not yet shown.
	 */
	public static ConfirmDialog createConfirmDialog(final Context context){
		dismissDialog();
		ConfirmDialog dialog = new ConfirmDialog(context);
		mCustomDialogRef = new SoftReference<CustomDialog>(dialog);
		return dialog;
	}
	/**
	 * Passes shareDialog false and no dismiss listener.
	 */
	public static void showConfirmDialog(final Context context, int titleTextId, int confirmTextId, int positiveId, int negativeId, DialogInterface.OnClickListener listener){
		showConfirmDialog(context, titleTextId, confirmTextId, false, positiveId, negativeId, listener, null);
	}
	/**
	 * The owner activity is set only when context is an Activity. The positive label is a resource
	 * id, while the negative one is resolved through getText; show() failures are logged before
	 * the dialog is dismissed.
	 */
	public static void showConfirmDialog(final Context context, int titleTextId, int confirmTextId, boolean shareDialog, int positiveId, int negativeId, DialogInterface.OnClickListener listener, 
			DialogInterface.OnDismissListener dismissListener) {
		ConfirmDialog dialog = createConfirmDialog(context);
		if (context instanceof Activity) {
			dialog.setOwnerActivity((Activity) context);
		}
		dialog.setTitle(titleTextId);
		dialog.setConfirmText(confirmTextId);
		dialog.setPositiveButton(positiveId, listener);
		dialog.setNegativeButton(context.getText(negativeId), listener, NULL_SRC, NULL_SRC);

		if (dismissListener != null) {
			dialog.setOnDismissListener(dismissListener);
		}

		try {
			dialog.show();
		} catch (Exception e) {
			LogUtil.d("DialogUtil", "showConfirmDialog exception",e);
			dismissDialog();
		}
	}
	
	/**
	 * Builds a MessageDialog, which is not a CustomDialog, so it is never stored in the tracked
	 * reference; dismissDialog only closes the previously tracked dialog. show() is not guarded,
	 * so its exceptions reach the caller.
	 */
	public static void setCATDialog(Context context, String title, String positiveId, String negativeId, 
    		final DialogInterface.OnClickListener onAppClickListener,
    		final CompoundButton.OnCheckedChangeListener onCheckedChangeListener, DialogInterface.OnDismissListener onAppDismissListener){
    	dismissDialog();
        MessageDialog.Builder builder = new MessageDialog.Builder(context)
                .setTitle(title)
                .setMessageDialogType(0)
                .setCheckMessage(R.string.no_at_prompt,true)
                .setOnCheckedChangeListener(onCheckedChangeListener)
                .setPairedItems(R.array.short_info_list_title, R.array.short_info_list_message,1);
        if(positiveId != null){
            builder.setPositiveButton(positiveId, onAppClickListener);
        }
        if(negativeId != null){
            builder.setNegativeButton(negativeId, onAppClickListener);
        }
        if (onAppDismissListener != null) {
            builder.setOnDismissListener(onAppDismissListener);
        }
        MessageDialog messageDialog = builder.create();
        messageDialog.show();
    }

	
	 /**
	  * Same as the overload above, except the caller supplies the two array resource ids passed to
	  * setPairedItems instead of the fixed pair.
	  */
	 public static void setCATDialog(Context context, String title, int paris1, int paris2, String positiveId, String negativeId, 
			 final DialogInterface.OnClickListener onAppClickListener,
    		 final CompoundButton.OnCheckedChangeListener onCheckedChangeListener, DialogInterface.OnDismissListener onAppDismissListener){
            dismissDialog();
            MessageDialog.Builder builder = new MessageDialog.Builder(context)
                    .setTitle(title)
                    .setMessageDialogType(0)
                    .setCheckMessage(R.string.no_at_prompt,true)
                    .setOnCheckedChangeListener(onCheckedChangeListener)
		            .setPairedItems(paris1, paris2,1);
            if(positiveId != null){
                builder.setPositiveButton(positiveId, onAppClickListener);
            }
            if(negativeId != null){
                builder.setNegativeButton(negativeId, onAppClickListener);
            }
            if (onAppDismissListener != null) {
                builder.setOnDismissListener(onAppDismissListener);
            }
            MessageDialog messageDialog = builder.create();
            messageDialog.show();
	}
	 
	 /**
	  * Adopts a dialog the caller built. dismissDialog runs before the new reference is stored, so
	  * the old dialog closes rather than the new one. If the caller passes the currently tracked
	  * dialog, it is dismissed first and then shown again.
	  */
	 public static void showDialog(CustomDialog dialog, String title, String msg, String confirmBtn, String cancelBtn, final DialogInterface.OnClickListener onClickListener) {
			dismissDialog();

			mCustomDialogRef = new SoftReference<CustomDialog>(dialog);

			dialog.setTitle(title);
			dialog.setMessage(msg);
			if (confirmBtn != null) {
				dialog.setPositiveButton(confirmBtn, onClickListener);
			}
			if (cancelBtn != null) {
				dialog.setNegativeButton(cancelBtn, onClickListener, NULL_SRC, NULL_SRC);
			}

			try {
				dialog.show();
			} catch (WindowManager.BadTokenException e) {
				dismissDialog();
			}
	 }

	 /**
	  * Same adoption as above but without configuring the dialog; only BadTokenException from
	  * show() is caught.
	  */
	 public static void showDialog(CustomDialog dialog) {
			dismissDialog();

			mCustomDialogRef = new SoftReference<CustomDialog>(dialog);

			try {
				dialog.show();
			} catch (WindowManager.BadTokenException e) {
				dismissDialog();
			}
	 }
}
