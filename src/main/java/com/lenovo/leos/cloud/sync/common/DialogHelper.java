/*
 * Declares the dialog operations a host screen offers: a loading dialog, showing, finding and
 * dismissing a DialogFragment, and tip dialogs built from a title, a message, up to three button
 * labels and optionally a gravity. ArgsBuilder collects dialog options into a Bundle under fixed
 * string keys; a caller chains its setters, calls build, and passes the Bundle to a method that
 * takes Bundle args. The dialog that reads the Bundle has to use the same key strings, which mix
 * cases freely, such as "Type", "DialogType" and "BtnStyle".
 */
package com.lenovo.leos.cloud.sync.common;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.DialogFragment;

import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;

public interface DialogHelper {

    String DIALOG_TAG = "dialog_tag";

    void showLoadingDialog(String msg);

    void showDialog(DialogFragment fragment, Bundle args);

    void showDialog(DialogFragment fragment);

    void dismissDialog();

    void showDialog(DialogFragment fragment, String title, String message, String positiveBtn, String negativeBtn, String neutralBtn);

    DialogFragment findDialog();

    void showTipDialog(Bundle args);

    void showTipDialog(String title, CharSequence message, String positiveBtn, String negativeBtn, String neutralBtn);
    
    void showTipDialog(String title, CharSequence message, String positiveBtn, String negativeBtn, String neutralBtn, int gravity);

    /**
     * Every setter writes into one Bundle and returns the builder; build hands back that same
     * instance, not a copy, so setter calls after build, or reuse of one builder for two dialogs,
     * change Bundles already returned.
     */
    class ArgsBuilder {
        Bundle arg = new Bundle();

        public ArgsBuilder title(String title) {
            arg.putString("title", title);
            return this;
        }

        /**
         * The String and CharSequence overloads share the key "message", so the last call wins;
         * Bundle.getString returns null for a value stored as a non-String CharSequence such as
         * styled text, so the reader has to fetch it with getCharSequence.
         */
        public ArgsBuilder message(String msg) {
            arg.putString("message", msg);
            return this;
        }

        public ArgsBuilder message(CharSequence msg) {
            arg.putCharSequence("message", msg);
            return this;
        }

        public ArgsBuilder negativeBtn(CharSequence text) {
            arg.putCharSequence("negativeBtn", text);
            return this;
        }

        public ArgsBuilder positiveBtn(CharSequence text) {
            arg.putCharSequence("positiveBtn", text);
            return this;
        }

        public ArgsBuilder negativeBtn(String negativeBtn) {
            arg.putString("negativeBtn", negativeBtn);
            return this;
        }

        public ArgsBuilder positiveBtn(String positiveBtn) {
            arg.putString("positiveBtn", positiveBtn);
            return this;
        }

        public ArgsBuilder neutralBtn(String neutralBtn) {
            arg.putString("neutralBtn", neutralBtn);
            return this;
        }

        public ArgsBuilder neutralBtn(CharSequence neutralBtn) {
            arg.putCharSequence("neutralBtn", neutralBtn);
            return this;
        }
        
        public ArgsBuilder gravity(int gravity) {
            arg.putInt("gravity", gravity);
            return this;
        }
        
        /**
         * Stored under a different key from gravity, so the two settings are independent.
         */
        public ArgsBuilder contentGravity(int Gravity) {
        	arg.putInt("content_gravity", Gravity);
            return this;
        }
        
        /**
         * The key is the simple name of DialogEvent, so renaming that class changes the key the
         * reading side has to look up.
         */
        public ArgsBuilder anchor(String anchor) {
            arg.putString(DialogEvent.class.getSimpleName(), anchor);
            return this;
        }

        public ArgsBuilder btnStyle(int btnStyle) {
            arg.putInt("BtnStyle", btnStyle);
            return this;
        }

        public ArgsBuilder autoDismiss(boolean autoDismiss) {
            arg.putBoolean("AutoDismiss", autoDismiss);
            return this;
        }

        public ArgsBuilder permissionType(int type) {
            arg.putInt("Type", type);
            return this;
        }

        public ArgsBuilder cancelable(boolean cancelable) {
            arg.putBoolean("Cancelable", cancelable);
            return this;
        }

        public ArgsBuilder inputHint(String inputHint) {
            arg.putString("Input_Hint", inputHint);
            return this;
        }

        public ArgsBuilder inputDefault(String inputDef) {
            arg.putString("Input_Default", inputDef);
            return this;
        }

        /**
         * Sets the check-box text and its initial state together, under two keys.
         */
        public ArgsBuilder checkMessage(String msg, boolean isCheck) {
            arg.putString("Check_Msg", msg);
            arg.putBoolean("check_state", isCheck);
            return this;
        }

        public ArgsBuilder dialogType(int type) {
            arg.putInt("DialogType", type);
            return this;
        }

        public ArgsBuilder customLineSpace(float value) {
            arg.putFloat("Line_Add", value);
            return this;
        }

        public ArgsBuilder itemCount(int count) {
            arg.putInt("Item_count", count);
            return this;
        }

        public ArgsBuilder items(String[] items) {
            arg.putStringArray("ITEMS", items);
            return this;
        }

        public ArgsBuilder defaultItem(int defaultItem) {
            arg.putInt("DefaultItem", defaultItem);
            return this;
        }

        public ArgsBuilder parcelable(Parcelable parcelable) {
            arg.putParcelable("Parcelable", parcelable);
            return this;
        }

        /**
         * Stores the two arrays under separate keys with no length check; pairing titles[i] with
         * subs[i] relies on the caller passing arrays of equal length.
         */
        public ArgsBuilder pairedItems(String[] titles, String[] subs) {
            arg.putStringArray("itemsTitle", titles);
            arg.putStringArray("itemsMsg", subs);
            return this;
        }

        public ArgsBuilder width(int widthDp) {
            arg.putInt("dialog_width", widthDp);
            return this;
        }

        public Bundle build() {
            return arg;
        }
    }
}
