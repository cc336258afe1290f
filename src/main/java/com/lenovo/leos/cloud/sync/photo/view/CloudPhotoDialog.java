/*
 * Shows the album dialogs and reports the user's choice: an input dialog for creating or renaming,
 * and a confirmation for deleting. Each show method first records the action in state, and the
 * dialog calls back into onClick. A positive click that passes validation dismisses the dialog and
 * hands state and the trimmed text to the registered listener.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;

public class CloudPhotoDialog implements DialogInterface.OnClickListener {

    /**
     * Longest trimmed album name accepted; longer input keeps the dialog open and shows the hint
     * as a toast.
     */
    public static final int MAX_INPUT_LENGTH = 20;

    public static final int STATE_CREATE_ALBUM = 0;
    public static final int STATE_RENAME_ALBUM = 1;
    public static final int STATE_DELETE_ALBUM = 2;

    public static interface onConfirmListener {
        public void onConfirmed(int state, String name);
    }

    private int state;
    private onConfirmListener onConfirmListener;

    private Context mContext;
    private EditText editText;
    private CustomDialog editDialog;

    public CloudPhotoDialog(Context context) {
        mContext = context;
    }

    public void showCreateDialog() {
        setState(STATE_CREATE_ALBUM);
        showEditDialog(R.string.photo_create_title);
    }

    public void showRenameDialog(Album album){
        setState(STATE_RENAME_ALBUM);
        // Prefills the current name, with the cursor placed after it by showEditDialog.
        showEditDialog(R.string.photo_album_rename, album.albumName);
    }

    public void showDeleteDialog(){
        setState(STATE_DELETE_ALBUM);
        showConfirmDialog(Html.fromHtml(mContext.getString(R.string.v53_photo_album_delete_all)));
    }

    private void showConfirmDialog(Spanned content) {
        DialogUtil.showTipDialog(mContext,
                mContext.getString(R.string.photo_album_delete),
                content,
                mContext.getString(R.string.exit_dialog_confirm),
                mContext.getString(R.string.exit_dialog_cancel), false, this, true);
        }

    private void showEditDialog(int titleId){
        showEditDialog(titleId, "");
    }

    private void showEditDialog(int titleId, String content){
        editDialog = DialogUtil.showInputDialog(mContext, titleId,
                mContext.getString(R.string.dialog_edit_hint), this, false);
        editText = (EditText) editDialog.findViewById(R.id.lenovo_dialog_edit_text);
        editText.setText(content);
        if (content != null)
            editText.setSelection(content.length());
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Without a listener, no button does anything and the dialog stays open. An empty trimmed name
     * shows a toast and keeps the dialog. For the delete confirmation, getInputText gives null
     * unless an input dialog is still showing, so the listener receives a null name.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (onConfirmListener == null)
            return;

        if (which == DialogInterface.BUTTON_POSITIVE) {
            String inputText = getInputText();
            if ("".equals(inputText)) {
                ToastUtil.showMessage(mContext, R.string.photo_album_name_not_be_null);
                return;
            }
            if (TextUtils.isEmpty(inputText) || inputText.length() <= MAX_INPUT_LENGTH) {
                DialogUtil.dismissDialog();
                onConfirmListener.onConfirmed(state, inputText);
            } else {
                ToastUtil.showMessage(mContext, R.string.dialog_edit_hint);
            }
        } else {//负面按钮
            DialogUtil.dismissDialog();
        }
    }

    /**
     * Returns null when the input dialog is absent, closed or has no text field, which is the case
     * for the delete confirmation.
     */
    private String getInputText() {
        if (editDialog != null && editDialog.isShowing() && editText != null) {
            return editText.getText().toString().trim();
        }
        return null;
    }

    public void setOnConfirmListener(onConfirmListener listener) {
        onConfirmListener = listener;
    }
}
