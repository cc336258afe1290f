/*
 * Shows one dialog for each numeric operation code and, for delete, paste and the three check
 * operations, starts the work on a LeDiskViewModel. The code, file list, extra text and single
 * file travel in the fragment arguments: onCreate unpacks them, onCreateDialog builds the matching
 * CustomDialog or progress dialog, and onStart launches the view-model call once. Button presses
 * and cancels go back as fragment results keyed by the operation code. View-model outcomes arrive
 * through its op LiveData and go to the parent fragment's OperationCallback, after which the
 * dialog dismisses itself. Typed names are checked on every change and capped in bytes by
 * ByteLengthFilter.
 */
package com.lenovo.leos.cloud.sync.clouddisk.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentKt;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.CustomProgressDialog;
import com.lenovo.leos.cloud.sync.clouddisk.model.LeDiskViewModel;
import com.lenovo.leos.cloud.sync.clouddisk.utils.ConversionUtils;
import com.lenovo.leos.cloud.sync.clouddisk.utils.EmojiUtils;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;
import com.syteza.filemanager.sync.LcgFile;
import com.syteza.filemanager.sync.inter.LcgFileType;
import com.syteza.filemanager.sync.utils.FileUtils;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

/**
 * Operation codes handled by onCreateDialog: 10 confirm, 11 delete, 14 paste, 15 new folder, 16
 * rename, 17 rename confirmation, 18 details, 19 no space, and 21, 22, 23 as progress while
 * tryPaste, tryNewFolder or rename runs; any other code makes onCreateDialog throw.
 */
public class LcgFileOperationDialogFragment extends DialogFragment {
    public static final String TAG = "FileOperationDialogFragment";

    // argument keys
    public static final String OPERATION_TYPE = "operation_type";
    /**
     * Also used as the key for the file list in the result bundle built by sendResult.
     */
    public static final String PATHS = "file_paths";
    /**
     * Its meaning depends on the operation: for 10 it is "title&message", for 15 and 16 it is
     * prompt text, and for 15 a non-null value also makes the original name the default and blocks
     * it as a duplicate.
     */
    public static final String EXTRA_DATA = "extra_data";
    /**
     * Read by operations 18, 21, 22 and 23, which are built with the single-file factory.
     */
    public static final String FILE_INFO = "file_info";

    /**
     * Resolved through Koin with the host activity as owner, so the instance belongs to the
     * activity rather than to this dialog.
     */
    private LeDiskViewModel viewModel;

    private int mOperationType;
    /**
     * For 15 and 16, index 0 is replaced by a candidate file carrying the name as typed; the list
     * goes back in every result.
     */
    private ArrayList<LcgFile> mPaths;
    private String extraData;
    private LcgFile mFileInfo;

    /**
     * True when the fragment was recreated from saved state, or once onStart has launched the
     * operation; either way onStart will not launch it again.
     */
    private boolean isRestoreFromBunlde;

    /**
     * The operation code is stored as a long, and onCreate reads it with getLong and narrows it to
     * int, so both sides must keep using the long form.
     */
    public static LcgFileOperationDialogFragment newInstance(final int opType, ArrayList<LcgFile> paths,
                                                             String extraData) {
        LcgFileOperationDialogFragment result = new LcgFileOperationDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(OPERATION_TYPE, opType);
        arguments.putParcelableArrayList(PATHS, paths);
        arguments.putString(EXTRA_DATA, extraData);
        result.setArguments(arguments);
        return result;
    }

    /**
     * With this form PATHS and EXTRA_DATA are absent, so mPaths and extraData end up null; codes
     * 15 and 16 read mPaths.get(0) and therefore need the list factory.
     */
    public static LcgFileOperationDialogFragment newInstance(final int opType, LcgFile fileInfo) {
        LcgFileOperationDialogFragment result = new LcgFileOperationDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(OPERATION_TYPE, opType);
        arguments.putParcelable(FILE_INFO, fileInfo);
        result.setArguments(arguments);
        return result;
    }

    @Override
    public void onCreate(Bundle bundle) {
        LogUtil.i(TAG, "onCreate :: ");
        // Read before super.onCreate: a non-null bundle means the fragment is being recreated, not
        // shown for the first time.
        isRestoreFromBunlde = bundle != null;
        super.onCreate(bundle);
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), requireActivity(),
                JvmClassMappingKt.getKotlinClass(LeDiskViewModel.class), null, null);

        // getArguments is not checked for null; both factories always set arguments.
        mOperationType = (int) getArguments().getLong(OPERATION_TYPE);
        mPaths = getArguments().getParcelableArrayList(PATHS);
        extraData = getArguments().getString(EXTRA_DATA);
        mFileInfo = getArguments().getParcelable(FILE_INFO);

        // The observer is tied to this fragment's lifecycle, and each OpEntry it sees is handled
        // by onPreCheckResult.
        viewModel.getOpLiveData().observe(this, this::onPreCheckResult);
    }

    /**
     * On success, notifyDataChanged runs before onComplete(op, files, true); on failure onError
     * gets the error code. Both are skipped when the parent fragment does not implement
     * OperationCallback, and the dialog is dismissed in every case.
     */
    private void notifyResult(int op, Collection<LcgFile> files, Boolean success, String errCode) {
        Fragment parent = getParentFragment();
        if (parent instanceof LcgFileOperations.OperationCallback) {
            if (success) {
                LcgFileOperations.Companion.notifyDataChanged();
                ((LcgFileOperations.OperationCallback) parent).onComplete(op, files, true);
            } else {
                ((LcgFileOperations.OperationCallback) parent).onError(op, files, errCode, false);
            }
        }
        dismiss();
    }

    /**
     * Forwards the entry's op, extra files, success flag and error code, then removes this
     * observer, calls resetVersion on the LiveData and observes again, so the reset happens while
     * nothing is observing.
     */
    private void onPreCheckResult(LeDiskViewModel.OpEntry entry) {
        notifyResult(entry.getOp(), entry.getExtra(), entry.getResult().isSuccess(), entry.getResult().getErrCode());
        viewModel.getOpLiveData().removeObservers(this);
        viewModel.resetVersion(viewModel.getOpLiveData());
        viewModel.getOpLiveData().observe(this, this::onPreCheckResult);
    }


    @Override
    public void onStart() {
        super.onStart();

        // On pads the dialog width is fixed to the 400 dimension; phones keep the default width.
        boolean isPad = getResources().getBoolean(R.bool.is_pad);
        if (isPad && getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                int width = getResources().getDimensionPixelOffset(R.dimen.custom_dialog_width_400);
                lp.width = width;
                window.setAttributes(lp);
            }
        }


        // Runs once, and not when restored from a saved bundle, so a restarted or recreated dialog
        // does not repeat the delete, paste, check or rename.
        if (!isRestoreFromBunlde) {
            // Codes 11, 14, 21, 22 and 23 start work here; their outcomes come back through
            // onPreCheckResult. Dialog-only codes do nothing here.
            switch (mOperationType) {
                case 11: // delete
                    viewModel.deleteAnyway(mPaths);
                    break;
                case 14: // copy or move
                    viewModel.paste();
                    break;
                case 21:
                    viewModel.tryPaste(mFileInfo);
                    break;
                case 22:
                    viewModel.tryNewFolder(mFileInfo);
                    break;
                case 23:
                    viewModel.rename(mFileInfo);
                    break;
                default:
                    break;
            }
            // Set after launching so that a later onStart, for example after returning from the
            // background, does not repeat the operation.
            isRestoreFromBunlde = true;
        }
    }

    /**
     * Builds the dialog for mOperationType. Unknown codes leave result null and throw, and every
     * dialog built here ignores touches outside it.
     */
    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        LogUtil.i(TAG, "onCreateDialog ::");
        if (getActivity() == null) {
            throw new RuntimeException("activity is null");
        }

        View rootDialog = null;

        CustomDialog result = null;
        switch (mOperationType) {
            case 10: // confirmation, title and message taken from extraData
                result = new CustomDialog(getActivity());
                if (extraData != null) {
                    // For example "Delete?&Files will be removed" gives title "Delete?" and
                    // message "Files will be removed"; without "&" only the title is set.
                    String[] temp = extraData.split("&");
                    result.setTitle(temp[0]);
                    if (temp.length > 1) {
                        result.setMessage(temp[1]);
                    }
                }

                // Positive sends BUTTON_POSITIVE (-1) and negative sends 0, and the receiver tells
                // them apart by RESULT_CODE.
                result.setPositiveButton(getActivity().getText(R.string.v54_wechat_login_expire_confirm),
                        (dialogInterface, i) -> sendResult(Dialog.BUTTON_POSITIVE), Dialog.BUTTON_POSITIVE,
                        R.color.selector_dialog_btn_text_color);
                result.setNegativeButton(getActivity().getText(android.R.string.cancel),
                        (dialogInterface, i) -> sendResult(0), -1,
                        R.color.selector_dialog_btn_text_color);
                break;
            case 11: // deleting
                LogUtil.i(TAG, "onCreateDialog :: OPERATION_DELETE");
                result = new CustomProgressDialog(getActivity(), getActivity().getString(R.string.deleting));
                break;
            case 14: { // copying or moving
                int strId;
                LcgFilesClipboard clipboard = LcgFilesClipboard.getClipboard();
                // getClipboard returns null when nothing is on the clipboard, and that case falls
                // through to the moving text.
                if (clipboard != null && LcgFilesClipboard.Type.COPY == clipboard.getType()) {
                    strId = R.string.copying;
                } else {
                    strId = R.string.moving;
                }
                result = new CustomProgressDialog(getActivity(), getActivity().getString(strId));
                break;
            }
            case 15: // new folder
            case 16: { // rename
                // -1 means no hint is set; for rename the hint is chosen further down, depending
                // on whether the base is a directory.
                int textMsgId = R.string.dialog_new_folder_hint;
                int titleId;
                int positiveId;
                if (mOperationType == 15) {
                    titleId = R.string.new_folder;
                    textMsgId = R.string.dialog_new_folder_hint;
                    positiveId = R.string.ok;
                } else {
                    titleId = R.string.rename;
                    textMsgId = -1;
                    positiveId = R.string.done;
                }

                LayoutInflater inflater = getActivity().getLayoutInflater();
                rootDialog = inflater.inflate(R.layout.dialog_name_editor, null);
                result = new CustomDialog(getActivity());
                result.setView(rootDialog);
                result.setTitle(titleId);
                result.setNegativeButton(
                        android.R.string.cancel,
                        (dialog, which) -> {
                            Dialog d = (Dialog) dialog;
                            EditText editText = d.findViewById(R.id.editText);
                            hideInputMethod(editText.getWindowToken());
                            sendResult(0);
                        }, -1, R.color.selector_dialog_btn_text_color);
                result.setPositiveButton(
                        positiveId,
                        (dialog, which) -> {
                            Dialog d = (Dialog) dialog;
                            EditText editText = d.findViewById(R.id.editText);
                            hideInputMethod(editText.getWindowToken());
                            sendResult(Dialog.BUTTON_POSITIVE);
                        }, DialogInterface.BUTTON_POSITIVE, R.color.selector_dialog_btn_text_color);
                // Requires mPaths to be non-null and non-empty; orgName is kept for the
                // duplicate-name check in the text watcher.
                final LcgFile basePath = mPaths.get(0);
                final String orgName = basePath.getName();
                EditText editView = (EditText) rootDialog.findViewById(R.id.editText);
                TextView prompt = (TextView) rootDialog.findViewById(R.id.prompt);
                if (mOperationType == 15) {
                    // Create a default name for new folder
                    String defaultName = extraData != null ? orgName : "";
                    LcgFile tempFile = basePath.getTempFile(defaultName);
                    mPaths.set(0, tempFile);
                    editView.setText(defaultName);
                    editView.selectAll();
                } else {
                    textMsgId = basePath.isDirectory() ? R.string.dialog_new_folder_hint : R.string.dialog_rename_file_hint;
                    String name = basePath.getName();
                    // Rename appends the base, so the list becomes [base, base]; index 0 is later
                    // replaced by the typed name while index 1 keeps the original file.
                    mPaths.add(basePath);
                    editView.setText(name);
                    // Select the name without its extension for files, the whole name otherwise
                    int dotPosition = name.lastIndexOf(".");
                    // Selection failures are printed and ignored, leaving the text without a
                    // selection.
                    try {
                        editView.setSelection(0, dotPosition > 0 && !basePath.isDirectory() ? dotPosition : name.length());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (extraData != null) {
                    prompt.setText(extraData);
                    prompt.setVisibility(View.VISIBLE);
                }

                if (textMsgId != -1) {
                    editView.setHint(textMsgId);
                }


                // Caps the field at mMaxLen bytes (255), cutting pasted text down to fit rather
                // than rejecting it.
                editView.setFilters(new InputFilter[]{new ByteLengthFilter(mMaxLen)});
                editView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                        // Runs only while the shown dialog is a CustomDialog. It checks the
                        // trimmed text in order (empty, forbidden characters, duplicate name, byte
                        // cap) and the first failure disables OK and sets the prompt.
                        Dialog d = getDialog();
                        if (d instanceof CustomDialog) {
                            CustomDialog cd = (CustomDialog) d;
                            Button ok = cd.getButton(DialogInterface.BUTTON_POSITIVE);
                            boolean isOk = true;
                            String e = s.toString().trim();
                            // Counts bytes in the default charset, so one non-ASCII character can
                            // count as several bytes.
                            int length = e.getBytes().length;
                            String originStr = s.toString().trim();
                            if (length == 0) {
                                prompt.setText(" ");
                                prompt.setVisibility(View.INVISIBLE);
                                isOk = false;
                            } else if (!originStr.matches("[^:*?<>|/\\\\\"]+")) {
                                String specialChars = "\\:*?\"<>|/";
                                prompt.setText(getActivity().getString(R.string.cannot_contains, specialChars));
                                prompt.setVisibility(View.VISIBLE);
                                isOk = false;
                            } else if (extraData != null && orgName != null && orgName.equals(originStr)) {
                                prompt.setText(R.string.file_exists);
                                prompt.setVisibility(View.VISIBLE);
                                isOk = false;
                            } else if (length == mMaxLen) {
                                prompt.setText(R.string.name_too_long);
                                prompt.setVisibility(View.VISIBLE);
                                isOk = false;
                            } else {
                                prompt.setText(" ");
                                prompt.setVisibility(View.INVISIBLE);
                            }
                            ok.setEnabled(isOk);
                            // A valid name replaces mPaths[0] with basePath.getTempFile(name),
                            // which sendResult then returns to the listener.
                            if (isOk) {
                                LcgFile temp = null;
                                if (mOperationType == 15) {
                                    temp = basePath.getTempFile(originStr);
                                } else if (mOperationType == 16) {
                                    temp = basePath.getTempFile(originStr);
                                }
                                if (temp != null) {
                                    mPaths.set(0, temp);
                                }
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
                break;
            }
            case 17: // rename confirmation
                result = new CustomDialog(getActivity());
                result.setMessage(R.string.rename_confirmation);
                result.setPositiveButton(getActivity().getText(R.string.change),
                        (dialogInterface, i) -> sendResult(Dialog.BUTTON_POSITIVE),
                        Dialog.BUTTON_POSITIVE,
                        R.color.selector_dialog_btn_text_color);
                result.setNegativeButton(getActivity().getText(android.R.string.cancel),
                        (dialogInterface, i) -> sendResult(0),
                        -1,
                        R.color.selector_dialog_btn_text_color);
                break;
            case 18: { // file details
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_file_details, null);
                result = new CustomDialog(getActivity());
                result.setView(view);
                result.setTitleTextAlignment(Gravity.START);
                result.setHalfBottom(true);
                result.setGravity(Gravity.BOTTOM);
                // The neutral button is labelled cancel but still reports BUTTON_POSITIVE.
                result.setNeutralButton(R.string.cancel,
                        (dialog, which) -> sendResult(Dialog.BUTTON_POSITIVE),
                        DialogInterface.BUTTON_POSITIVE,
                        R.color.ss_blue_color_v52);

                // Fills the detail views and sets the dialog title from mFileInfo.
                DetailHolder detailHolder = new DetailHolder(view);
                detailHolder.bindFileInfo(mFileInfo, result);
                break;
            }
            case 19: // no space
                result = new CustomDialog(getActivity());
                result.setTitle(R.string.no_space);
                result.setMessage(R.string.no_space_to_do);
                // OK only closes the dialog and sends no fragment result.
                result.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                });
                break;
            case 21:
            case 22:
            case 23: {
                // A plain loading indicator shown while onStart's tryPaste, tryNewFolder or rename
                // call runs.
                result = new CustomProgressDialog(getActivity(), getActivity().getString(R.string.loading));
                break;
            }
            default:
                break;
        }

        if (result == null) {
            throw new RuntimeException("are you using undefined ops");
        }

        result.setCanceledOnTouchOutside(false);


        // Returning true consumes the key. Back is swallowed for paste (14) and rename
        // confirmation (17), so they cannot be left with back. Menu is always swallowed. Other
        // back presses cancel the dialog and reach onCancel, which sends 0.
        result.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return mOperationType == 14 || mOperationType == 17;
            } else
                return keyCode == KeyEvent.KEYCODE_MENU;
        });


        return result;
    }

    /**
     * The 255-byte cap is shared by ByteLengthFilter and the too-long check. As a field
     * initializer it is set at construction, before onCreateDialog reads it.
     */
    private int mMaxLen = 255;

    @Override
    public void onResume() {
        LogUtil.i(TAG, "onResume :: ");
        super.onResume();
        // Wakes any thread waiting on this fragment's monitor each time the dialog resumes.
        synchronized (LcgFileOperationDialogFragment.this) {
            LcgFileOperationDialogFragment.this.notify();
        }

        // For the name editors, focuses the field and disables OK when the field is empty or
        // extraData is present, so the text watcher must approve a typed name first.
        if (mOperationType == 15 || mOperationType == 16) {
            Dialog d = getDialog();
            EditText editText = d.findViewById(R.id.editText);
            if (editText != null) {
                editText.setFocusable(true);
                editText.requestFocus();
                if (editText.getText().length() == 0) {
                    Dialog cd = getDialog();
                    if (cd instanceof CustomDialog) {
                        ((CustomDialog) cd).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                }
            }
            if (extraData != null) {
                LogUtil.d(TAG, "prompt " + extraData);
                Dialog cd = getDialog();
                if (cd instanceof CustomDialog) {
                    ((CustomDialog) cd).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
            // The keyboard is requested 100 ms later on a Handler for the current looper. Any
            // exception, for example when the dialog has gone, is printed and ignored.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                try {
                    Dialog d1 = getDialog();
                    EditText editText1 = d1.findViewById(R.id.editText);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText1, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 100);

        }
    }

    /**
     * Does nothing when the token is null, as for a view not attached to a window.
     */
    private void hideInputMethod(IBinder windowToken) {
        if (windowToken == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        LogUtil.i(TAG, "onCancel :: ");
        super.onCancel(dialog);
        // A cancel by back key reports 0, the same code the cancel buttons send.
        sendResult(0);

    }

    @Override
    public void onPause() {
        LogUtil.i(TAG, "onPause :: ");
        super.onPause();
    }

    @Override
    public void onStop() {
        LogUtil.i(TAG, "onStop :: ");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        LogUtil.i(TAG, "onDestroyView :: ");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy :: ");
        super.onDestroy();
    }


    /**
     * The result key is the operation code as a string, for example "16". The bundle holds the
     * operation, the current mPaths and RESULT_CODE: BUTTON_POSITIVE (-1) for confirm, 0 for
     * cancel.
     */
    private void sendResult(int button) {
        Bundle data = new Bundle();
        data.putInt(OPERATION_TYPE, mOperationType);
        data.putParcelableArrayList(PATHS, mPaths);
        data.putInt("RESULT_CODE", button);
        FragmentKt.setFragmentResult(LcgFileOperationDialogFragment.this, String.valueOf(mOperationType), data);
    }

    public void updatePasteProgress(PasteProgressModel progress) {
        if (mOperationType != 14) {
            LogUtil.w(TAG, "updatePasteProgress :: No paste operation.");
        }
    }


    /**
     * Holds paste progress as item counts, byte counts and the current item's name; here the
     * fields are read only by toString.
     */
    static class PasteProgressModel {

        long currentCounts;
        long totalCounts;

        long currentBytes;
        long totalBytes;
        String current;
        boolean byBytes;

        @Override
        public String toString() {
            return "PasteProgressModel{" +
                    "currentCounts=" + currentCounts +
                    ", totalCounts=" + totalCounts +
                    ", currentBytes=" + currentBytes +
                    ", totalBytes=" + totalBytes +
                    ", current='" + current + '\'' +
                    ", byBytes=" + byBytes +
                    '}';
        }
    }


    public void updateDeleteProgress(long number, long max) {
        if (mOperationType != 11) {
            return;
        }
    }

    /**
     * Limit length of new name when created.
     * <p>The length of file's name can be more、less、equal 255 byte,Prevent the loss of character points
     * 1、如果长度超过255，那么不显示，而且过滤超过长度的字符
     * 2、如果长度小于255，那么保留
     * 3、相等的时候，就会出现过滤结果前后相等的情况
     * 3、效果:例如， 一些emoji表情等特殊点，显示出来可能是1个点，但是实际的unicode编码不是两位就是四位的  */
    public static class ByteLengthFilter implements InputFilter {
        private final int mMax;

        public ByteLengthFilter(int max) {
            mMax = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            //get the size of dest spanned:
            int dByteSize = dest.toString().getBytes().length
                    - dest.subSequence(dstart, dend).toString().getBytes().length;
            // calculate how many bytes left:
            int mLeftBytes = mMax - dByteSize;
            // dByteSize is the byte size of dest without the span being replaced. For example,
            // with max 255 and 250 bytes kept, 5 bytes are left; at 0 or below the whole insertion
            // is rejected.
            if (mLeftBytes <= 0) {
                //no more left...
                LogUtil.d(TAG, "filter :: Dest :: The length is max! destBytes = " + dByteSize + ", keep = " + mLeftBytes);
                return "";
            }
            int sByteSize = source.toString().getBytes().length;

            int offset = mLeftBytes - sByteSize;

            // The source is returned unchanged when it fits, which tells the framework to keep the
            // input as typed.
            if (offset >= 0)
                return source;

            //means exceeding the max size

            int sCharLength = source.length();
            // Walks the source from start, keeping characters while the budget lasts. With 5 bytes
            // left, "abcdefg" is cut to "abcde", and an emoji pair checked by EmojiUtils is taken
            // or dropped whole, never split.
            int si = start;
            int endPos = si;
            char c;
            int mulOffset;
            String tempString;
            boolean isDoubleSurrogatePair;
            while (si < sCharLength) {
                c = source.charAt(si);
                int next = si + 1;
                isDoubleSurrogatePair = next < sCharLength && EmojiUtils.isEmoji(c, source.charAt(next));
                if (isDoubleSurrogatePair) {
                    tempString = source.subSequence(si, si + 2).toString();
                    mulOffset = tempString.getBytes().length;
                    mLeftBytes -= mulOffset;
                    if (mLeftBytes < 0) {
                        break;
                    }
                    // Together with the si++ below, this moves past both chars of the pair.
                    si = next;
                    endPos += 2;
                } else {
                    tempString = String.valueOf(c);
                    mulOffset = tempString.getBytes().length;
                    mLeftBytes -= mulOffset;
                    if (mLeftBytes < 0) {
                        break;
                    }
                    endPos++;
                }
                si++;
            }
            // An empty return means not even the first character fit.
            if (endPos > start) {
                return source.subSequence(start, endPos);
            } else {
                LogUtil.d(TAG, "filter :: Source :: The length is max! destBytes = " + dByteSize + ", keep = " + mLeftBytes);
                return "";
            }
        }
    }

    /**
     * Holds the text views of the inflated details layout, looked up once in the constructor.
     */
    class DetailHolder {
        TextView location;
        TextView type;
        TextView size;
        TextView sizeDir;
        TextView resolution;
        TextView modifiedTime;

        DetailHolder(View root) {
            location = (TextView) root.findViewById(R.id.detail_location);
            type = (TextView) root.findViewById(R.id.detail_type);
            size = (TextView) root.findViewById(R.id.detail_size);
            sizeDir = (TextView) root.findViewById(R.id.detail_size_dir);
            resolution = (TextView) root.findViewById(R.id.detail_resolution);
            modifiedTime = (TextView) root.findViewById(R.id.detail_modified_time);
        }

        /**
         * A null file leaves the title and every field as the layout gives them.
         */
        private void bindFileInfo(LcgFile fileInfo, Dialog dialog) {
            if (fileInfo == null) {
                return;
            }
            dialog.setTitle(fileInfo.getName());
            location.setMovementMethod(ScrollingMovementMethod.getInstance());
            String path = fileInfo.getAbsolutePath();
            // Appends a space and the underlined absolute path after the layout's own text, with
            // link colours and scrolling for long paths.
            location.append(" ");
            SpannableString sp = new SpannableString(path);
            sp.setSpan(new UnderlineSpan(), 0, path.length(), 0);
            location.append(sp);
            ColorStateList sl = getActivity().getResources().getColorStateList(R.color.selector_link_text_color);
            location.setTextColor(sl);

            // Folders show the folder label and their contained-file count in sizeDir. Files show
            // the extension followed by the file label, plus the formatted size.
            if (fileInfo.isDirectory()) {
                type.setText(getString(R.string.folder));
                sizeDir.setText(getString(R.string.contains_files, fileInfo.getContains()));
            } else {
                type.setText(FileUtils.getFileExtension(fileInfo.getAbsolutePath()) + getString(R.string.file));
                updateFileSize(fileInfo.getSize());
            }

            if (fileInfo.getFileType() == LcgFileType.IMAGE) {
            }
            modifiedTime.setText(ConversionUtils.millisToUTCDate(fileInfo.getTimeModified()));
        }

        public void updateFileSize(long size) {
            String formattedSize = ConversionUtils.formatFileSize(LcgFileOperationDialogFragment.this.getActivity(), size, 1);
            LogUtil.d(TAG, "updateFileSize :: formattedSize = " + formattedSize);
            this.size.setText(formattedSize);
        }
    }

    /**
     * Adds the operation code to the default text, for example "...[16]", so log lines tell the
     * dialogs apart.
     */
    @Override
    public String toString() {
        String base = super.toString();
        return base + "[" + mOperationType + "]";
    }
}
