/*
 * Builds the app's themed dialogs: a family of Dialog subclasses that share one frame (a title row
 * with an icon, and a body area), plus static factory methods that set up common confirm, edit and
 * list dialogs. LenovoDialog's constructor inflates the frame and then calls the subclass's
 * initBodyView. That method's setContentView override adds the body into the frame's body area and
 * records it as mBody. Buttons are looked up inside that body, and each click goes through the
 * LenovoDialog itself, which passes BUTTON1 or BUTTON2 to the caller's
 * DialogInterface.OnClickListener. List dialogs keep a ListItem array as the model of checked
 * state and copy it onto the ListView and the row images.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Networks;

/**
 * Each factory returns a new dialog that is not yet shown, built with Theme_Sync_Dialog; the
 * caller decides when to call show().
 */
public class Dialogs {
    public static Dialog createNetworkTipsDialog(final Context context) {
        final ConfirmDialog sNetworkConfirmDialog = new ConfirmDialog(context, R.style.Theme_Sync_Dialog);
        sNetworkConfirmDialog.setTitle(R.string.net_title);
        sNetworkConfirmDialog.setMessage(R.string.net_not_connect);
        sNetworkConfirmDialog.setCancelable(true);
        // One listener serves both buttons. It dismisses in every case because
        // LenovoDialog.onClick never dismisses on its own. Only BUTTON_POSITIVE opens the network
        // settings; it equals the BUTTON1 code that onClick passes for the first button.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Networks.opentNetworkSettingActivity(context);
                }
            }
        };
        sNetworkConfirmDialog.setPositiveButton(R.string.netsetting, listener);
        sNetworkConfirmDialog.setNegativeButton(R.string.cancel, listener);
        return sNetworkConfirmDialog;
    }

    /**
     * The caller's listener is set on both buttons, so it must tell them apart by the which
     * argument (BUTTON1 for confirm, BUTTON2 for cancel) and dismiss the dialog itself.
     */
    public static Dialog createDeleteListItemDialog(Context context, DialogInterface.OnClickListener listener) {
        final ConfirmDialog sNetworkConfirmDialog = new ConfirmDialog(context, R.style.Theme_Sync_Dialog);
        sNetworkConfirmDialog.setTitle(R.string.delete_note);
        sNetworkConfirmDialog.setCancelable(true);
        sNetworkConfirmDialog.setMessage(R.string.comfirm_delete_item);
        sNetworkConfirmDialog.setPositiveButton(R.string.exit_dialog_confirm, listener);
        sNetworkConfirmDialog.setNegativeButton(R.string.exit_dialog_cancel, listener);
        return sNetworkConfirmDialog;
    }

    /**
     * Confirm and cancel go to the same listener, and EditDialog cannot be cancelled by back or an
     * outside touch, so closing it is left to that listener or the caller.
     */
    public static EditDialog createEditDialog(Context context, DialogInterface.OnClickListener listener) {
        EditDialog editDialog = new EditDialog(context, R.style.Theme_Sync_Dialog);
        editDialog.setPositiveButton(R.string.exit_dialog_confirm, listener);
        editDialog.setNegativeButton(R.string.exit_dialog_cancel, listener);
        return editDialog;
    }

    /**
     * Only the first button gets a label and listener here; taps on list rows are reported
     * separately through setOnItemClickListener.
     */
    public static ListItemDialog createListDialog(Context context, DialogInterface.OnClickListener listener) {
        ListItemDialog listDialog = new ListItemDialog(context, R.style.Theme_Sync_Dialog);
        listDialog.setPositiveButton(R.string.exit_dialog_cancel, listener);
        return listDialog;
    }

    /**
     * No buttons are wired here; the caller reacts to choices by attaching an item click listener.
     */
    public static SyncListItemDialog createSyncListItemDialog(Context context) {
        SyncListItemDialog syncListItemDialog = new SyncListItemDialog(context, R.style.Theme_Sync_Dialog);
        return syncListItemDialog;
    }

    /**
     * Same dialog as createSyncListItemDialog; only the string array that getItems returns in the
     * subclass differs, as with the cloud variant below.
     */
    public static SyncListItemDialog4LocalBlank createLocalBlankSyncListItemDialog(Context context) {
        SyncListItemDialog4LocalBlank syncListItemDialog = new SyncListItemDialog4LocalBlank(context, R.style.Theme_Sync_Dialog);
        return syncListItemDialog;
    }

    public static SyncListItemDialog4CloudBlank createCloudBlankSyncListItemDialog(Context context) {
        SyncListItemDialog4CloudBlank syncListItemDialog = new SyncListItemDialog4CloudBlank(context, R.style.Theme_Sync_Dialog);
        return syncListItemDialog;
    }

    /**
     * Text passed as a String is shown as given; the int overload further down resolves a resource
     * and delegates here.
     */
    public static Dialog createCommonConfirmDialog(Context context, DialogInterface.OnClickListener onClickListener, int title, String message) {
        final ConfirmDialog sNetworkConfirmDialog = new ConfirmDialog(context, R.style.Theme_Sync_Dialog);
        sNetworkConfirmDialog.setTitle(title);
        sNetworkConfirmDialog.setCancelable(true);
        sNetworkConfirmDialog.setMessage(message);
        sNetworkConfirmDialog.setPositiveButton(R.string.exit_dialog_confirm, onClickListener);
        sNetworkConfirmDialog.setNegativeButton(R.string.exit_dialog_cancel, onClickListener);
        return sNetworkConfirmDialog;
    }

    /**
     * Same setup as the common confirm dialog, except the message is left-aligned, vertically
     * centred and set to text size 17 (in scaled units). These lines must run after construction,
     * because initBodyView sets centred gravity. A Spanned message keeps its styling.
     */
    public static Dialog createPhotoConfirmDialog(Context context, DialogInterface.OnClickListener onClickListener, int title, Spanned message) {
        final ConfirmDialog sNetworkConfirmDialog = new ConfirmDialog(context, R.style.Theme_Sync_Dialog);
        sNetworkConfirmDialog.setTitle(title);
        sNetworkConfirmDialog.setCancelable(true);
        sNetworkConfirmDialog.setMessage(message);
        sNetworkConfirmDialog.mText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        sNetworkConfirmDialog.mText.setTextSize(17);
        sNetworkConfirmDialog.setPositiveButton(R.string.exit_dialog_confirm, onClickListener);
        sNetworkConfirmDialog.setNegativeButton(R.string.exit_dialog_cancel, onClickListener);
        return sNetworkConfirmDialog;
    }
    /**
     * Same as the Spanned overload; setMessage(int) reads the resource with getText, so any
     * styling in the resource text is kept.
     */
    public static Dialog createPhotoConfirmDialog(Context context, DialogInterface.OnClickListener onClickListener, int title, int message) {
        final ConfirmDialog sNetworkConfirmDialog = new ConfirmDialog(context, R.style.Theme_Sync_Dialog);
        sNetworkConfirmDialog.setTitle(title);
        sNetworkConfirmDialog.setCancelable(true);
        sNetworkConfirmDialog.setMessage(message);
        sNetworkConfirmDialog.mText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        sNetworkConfirmDialog.mText.setTextSize(17);
        sNetworkConfirmDialog.setPositiveButton(R.string.exit_dialog_confirm, onClickListener);
        sNetworkConfirmDialog.setNegativeButton(R.string.exit_dialog_cancel, onClickListener);
        return sNetworkConfirmDialog;
    }

    /**
     * Same setup as the int createPhotoConfirmDialog; the left alignment replaces the centred
     * gravity that MessageDialog sets in initBodyView.
     */
    public static Dialog createDeleteConfirmDialog(Context context, DialogInterface.OnClickListener onClickListener, int title, int message) {
        final ConfirmDialog sNetworkConfirmDialog = new ConfirmDialog(context, R.style.Theme_Sync_Dialog);
        sNetworkConfirmDialog.setTitle(title);
        sNetworkConfirmDialog.setCancelable(true);
        sNetworkConfirmDialog.setMessage(message);
        sNetworkConfirmDialog.mText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        sNetworkConfirmDialog.mText.setTextSize(17);
        sNetworkConfirmDialog.setPositiveButton(R.string.exit_dialog_confirm, onClickListener);
        sNetworkConfirmDialog.setNegativeButton(R.string.exit_dialog_cancel, onClickListener);
        return sNetworkConfirmDialog;
    }

    /**
     * getString flattens the resource into a plain String, so any styling in it is lost, unlike
     * with setMessage(int).
     */
    public static Dialog createCommonConfirmDialog(Context context, DialogInterface.OnClickListener onClickListener, int title, int message) {
        return createCommonConfirmDialog(context, onClickListener, title, context.getString(message));
    }

    /**
     * Fixed delete title with a message resource chosen by the caller; the buttons behave as in
     * createDeleteListItemDialog.
     */
    public static Dialog createDocumentDeleteListItemDialog(Context context, DialogInterface.OnClickListener listener, int message) {
        final ConfirmDialog sNetworkConfirmDialog = new ConfirmDialog(context, R.style.Theme_Sync_Dialog);
        sNetworkConfirmDialog.setTitle(R.string.delete_note);
        sNetworkConfirmDialog.setCancelable(true);
        sNetworkConfirmDialog.setMessage(message);
        sNetworkConfirmDialog.setPositiveButton(R.string.exit_dialog_confirm, listener);
        sNetworkConfirmDialog.setNegativeButton(R.string.exit_dialog_cancel, listener);
        return sNetworkConfirmDialog;
    }

    /**
     * Reuses SyncListItemDialog's body and swaps only the rows, through getItems.
     */
    public static class SyncListItemDialog4CloudBlank extends SyncListItemDialog {
        public SyncListItemDialog4CloudBlank(Context context, int theme) {
            super(context, theme);
        }

        /**
         * Called from initBodyView during the base constructor, so it may use only its context
         * argument, not fields of this subclass.
         */
        @Override
        protected String[] getItems(Context context) {
            return context.getResources().getStringArray(R.array.sync_operation_items_cloud);
        }
    }

    public static class SyncListItemDialog4LocalBlank extends SyncListItemDialog {
        public SyncListItemDialog4LocalBlank(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected String[] getItems(Context context) {
            return context.getResources().getStringArray(R.array.sync_operation_items_local);
        }
    }

    /**
     * List dialog whose rows are plain strings from getItems, in single-choice mode; it keeps no
     * checked model of its own.
     */
    public static class SyncListItemDialog extends LenovoDialog {

        private ListView mList;
        public String[] mListItems;

        public SyncListItemDialog(Context context, int theme) {
            super(context, theme);
        }

        /**
         * Runs inside the LenovoDialog constructor. The setContentView override places the list
         * layout in the body area and sets mBody, which the findViewById below searches. A cache
         * color hint of 0 (transparent) stops rows being drawn over a solid color while scrolling.
         */
        @Override
        protected void initBodyView(Context context) {
            setContentView(R.layout.lenovo_sync_dialog_list);
            mList = (ListView)mBody.findViewById(R.id.lenovo_dialog_list_id);
            mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mList.setCacheColorHint(0);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.sync_list_dialog_item,
                    R.id.lenovo_sync_dialog_list_item_text,
                    getItems(context));
            mList.setAdapter(adapter);
        }

        /**
         * Default rows; the subclasses above override this to pick another array.
         */
        protected String[] getItems(Context context) {
            return context.getResources().getStringArray(R.array.sync_operation_items);
        }

        /**
         * Can be called as soon as the constructor returns, since mList is set during
         * construction.
         */
        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            mList.setOnItemClickListener(listener);
        }

    }

    /**
     * Same pattern as SyncListItemDialog, but with a fixed array and a different row layout.
     */
    public static class ListItemDialog extends LenovoDialog {

        private ListView mList;
        public String[] mListItems;

        public ListItemDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected void initBodyView(Context context) {
            setContentView(R.layout.lenovo_dialog_list);
            mList = (ListView)mBody.findViewById(R.id.lenovo_dialog_list_id);
            mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mList.setCacheColorHint(0);

            String[] items = context.getResources().getStringArray(R.array.cloud_photo_operation_items);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.list_item_text_only,
                    R.id.lenovo_dialog_list_item_text,
                    items);
            mList.setAdapter(adapter);
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            mList.setOnItemClickListener(listener);
        }

    }
    /**
     * Neither the back key nor a touch outside the window dismisses this dialog.
     */
    public static class EditDialog extends LenovoDialog {
        public EditDialog(Context context, int theme) {
            super(context, theme);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }

        /**
         * Puts the same listener on confirm and cancel. Each button holds one tag and one click
         * listener, so this replaces any earlier listener.
         */
        public void setListener(OnClickListener listener) {
            setPositiveButton(R.string.exit_dialog_confirm, listener);
            setNegativeButton(R.string.exit_dialog_cancel, listener);
        }

        /**
         * setTitleMargin(-1, 0) keeps the title's top margin and sets its bottom margin to 0
         * before the edit layout is added as the body.
         */
        @Override
        protected void initBodyView(Context context) {
            this.setTitleMargin(-1, 0);
            setContentView(R.layout.lenovo_dialog_edit);
        }
    }

    /**
     * Non-cancelable list dialog whose rows use the list_item_multi layout and whose taps are
     * ignored.
     */
    public static class MultiProgressDialog extends ListDialog {

        public MultiProgressDialog(Context context, int theme) {
            super(context, theme);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }
        @Override
        protected ListSelectAdapter createListAdapter(Context context) {
            ListItem[] items = getListItems();
            return new ListSelectAdapter(context, R.layout.list_item_multi, R.id.lenovo_dialog_list_item_text, items);
        }
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            return ;
        }
    }
    /**
     * Single-choice list dialog whose rows are ListItem objects. The mListItems array holds the
     * checked state, and both onItemClick and the adapter's getView copy it onto the ListView and
     * each row's radio or check image.
     */
    public static class ListDialog extends LenovoDialog implements AdapterView.OnItemClickListener{

        private ListView mList;
        public ListItem[] mListItems;
        public ListDialog(Context context, int theme) {
            super(context, theme);
        }
        public void resetItemData() {
        }
        /**
         * Registers this dialog as the item click listener and builds the adapter during the base
         * constructor. Any getListItems override therefore runs before subclass field initializers
         * and constructor bodies.
         */
        @Override
        protected void initBodyView(Context context) {
            setContentView(R.layout.lenovo_dialog_list);
            mList = (ListView)mBody.findViewById(R.id.lenovo_dialog_list_id);
            mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mList.setCacheColorHint(0);
            mList.setOnItemClickListener(this);
            loadListData(context, mList);
        }
        /**
         * Calling this again builds a fresh adapter through createListAdapter; in this class that
         * also replaces mListItems with a new getListItems result.
         */
        public void loadListData(Context context, ListView list) {
            list.setAdapter(createListAdapter(context));
        }
        public ListView getList() {
            return mList;
        }
        /**
         * Returns an empty list by default; subclasses return the rows to show.
         */
        public ListItem[] getListItems() {
            return new ListItem[0];
        }
        /**
         * The stored array is the one that getSelected, setSelected, onItemClick and getView read.
         */
        protected ListSelectAdapter createListAdapter(Context context) {
            mListItems = getListItems();
            return new ListSelectAdapter(context,
                    R.layout.list_item_single,
                    R.id.lenovo_dialog_list_item_text,
                    mListItems);
        }
        /**
         * In single-choice mode this returns the first checked item in the model, e.g. B when A is
         * unchecked and B is checked. Otherwise, or when nothing is checked or the model is null,
         * it returns the ListView's selected item, which may be null.
         */
        public ListItem getSelected() {
        	if (mListItems != null && isSingleMode()){
                for (ListItem item : mListItems) {
					if (item.isChecked()){
						return item;
					}
                }
            }
            return (ListItem)mList.getSelectedItem();
        }
        /**
         * Checks every item whose value equals the argument and unchecks the rest;
         * TextUtils.equals lets null match null. mListItems must be non-null. With values a, b, a
         * and argument a, items 0 and 2 are checked and the list ends at index 2; with no match,
         * all items are cleared.
         */
        public void setSelected(String value){
            for(int i=0 ;i<mListItems.length;i++){
                if(TextUtils.equals(mListItems[i].getValue(),value)){
                	mListItems[i].setChecked(true);
                    mList.setSelection(i);
                }else{
                	mListItems[i].setChecked(false);
                }
            }
        }
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // In single-choice mode the ListView updates its checked position before calling this
            // listener, so this reads the state after the tap.
            boolean checked = mList.isItemChecked(position);

            ImageView imgView = (ImageView)view.findViewById(R.id.lenovo_dialog_list_item_checkbox);
            // Rows without the checkbox image are ignored, and the model is left unchanged.
            if(imgView == null) {
                return ;
            } else {
                ListItem temp = mListItems[position];
                // Clearing every item first leaves at most one checked item after a tap in single
                // mode. Only the tapped row's image is redrawn here; other rows get their state
                // when getView binds them.
                if (isSingleMode()) {
                    for (ListItem item : mListItems) {
                       item.setChecked(false);
                    }
                }
                temp.setChecked(checked);
                updateState(imgView, checked);
               
            }

        }

        /**
         * Uses radio images in single mode and check images otherwise.
         */
        private  void updateState(ImageView state, Boolean isChecked) {

            if (isSingleMode()) {
                state.setImageResource(isChecked ? R.drawable.btn_radio_on : R.drawable.btn_radio_off);
            } else {
                state.setImageResource(isChecked ? R.drawable.btn_check_on : R.drawable.btn_check_off);
            }
        }

        /**
         * Decided by the ListView's current choice mode, which initBodyView sets to single; mList
         * must already be set.
         */
        private boolean isSingleMode() {
            return mList.getChoiceMode() == ListView.CHOICE_MODE_SINGLE;
        }

        /**
         * Besides the text that ArrayAdapter takes from ListItem.toString, this sets each row's id
         * to its position and its tag to the item value, and copies the model's checked state onto
         * the ListView and the row image.
         */
        class ListSelectAdapter extends ArrayAdapter<ListItem> {
            public ListSelectAdapter(Context context, int resource, int textViewResourceId, ListItem[] objects) {
                super(context, resource, textViewResourceId, objects);
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Rows are recycled, so the id and tag are set again on every bind.
                view.setId(position);
                ListItem item = getItem(position);
                if(item != null) {
                    view.setTag(item.getValue());
                }
                // Guards against a missing model (as in MultiProgressDialog) and against positions
                // past its end.
                if(mListItems != null && mListItems.length > position) {
                    ListItem temp = mListItems[position];
                    ImageView imgView = (ImageView)view.findViewById(R.id.lenovo_dialog_list_item_checkbox);
                    if(imgView == null) {
                        return view;
                    } else {
                        // The adapter must be attached to a ListView for this cast to hold.
                        ListView list = (ListView)parent;
                        list.setItemChecked(position, temp.isChecked());
                        updateState(imgView, temp.isChecked());
                        
                    }
                }
                return view;
            }
        }

        /**
         * One row: name is the displayed text (via toString), value is the key that setSelected
         * matches and getView puts in the row tag, and mChecked is the model state.
         */
        public static class ListItem implements Checkable {
            private String name;
            private String value;

            private boolean mChecked = false;

            public ListItem(String name,String value ,boolean checked) {
                this.name = name;
                this.value = value;
                this.mChecked = checked;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }

            @Override
            public void setChecked(boolean checked) {
                mChecked = checked;
            }

            @Override
            public boolean isChecked() {
                return mChecked;
            }

            /**
             * Goes through setChecked, so any override of setChecked also sees the toggle.
             */
            @Override
            public void toggle() {
                setChecked(!isChecked());
            }

            /**
             * ArrayAdapter shows this string in the row's text view.
             */
            @Override
            public String toString() {
                return name;
            }
        }
    }
    /**
     * Non-cancelable dialog whose body is the update info layout.
     */
    public static class UpdateDialog extends LenovoDialog {
        public UpdateDialog(Context context, int theme) {
            super(context, theme);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }
        @Override
        protected void initBodyView(Context context) {
            // Inflating with a null parent means the layout root's layout_ attributes are not
            // applied; setContentView then adds the view to the body area with default parameters.
            View view = getInflater().inflate(R.layout.updateinfo_dialog, null);
            setContentView(view);
        }

    }
    /**
     * Same pattern as UpdateDialog, with the single progress layout as the body.
     */
    public static class SingleProgressDialog extends LenovoDialog {
        public SingleProgressDialog(Context context, int theme) {
            super(context, theme);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }
        @Override
        protected void initBodyView(Context context) {
            View view = getInflater().inflate(R.layout.lenovo_dialog_single_progress, null);
            setContentView(view);
        }
    }
    /**
     * A MessageDialog that only swaps the body layout; initBodyView reads getLayoutId during
     * construction, which works because it returns a constant.
     */
    public static class ConfirmDialog extends MessageDialog {

        public ConfirmDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.lenovo_dialog_confirm;
        }
    }

    /**
     * Text dialog: the body layout comes from getLayoutId, the message goes in mText, and the
     * first button gets a default confirm label.
     */
    public static class MessageDialog extends LenovoDialog {

        /**
         * Package-private so the factories in Dialogs can change the alignment and size after
         * construction.
         */
        TextView mText;
        public MessageDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected void initBodyView(Context context) {
            // Keeps the title's top margin and sets its bottom margin to 0.
            this.setTitleMargin(-1, 0);
            setContentView(getLayoutId());
            mText = (TextView)mBody.findViewById(R.id.lenovo_dialog_message_id);
            mText.setGravity(Gravity.CENTER);
            // Gives the first button a default label if the layout has one, but no click routing;
            // a later setPositiveButton replaces the label and adds the listener.
            Button button = getButtonById(BUTTON1);
            if(button != null) {
                button.setText(R.string.dialog_confirm);
            }
        }
        protected int getLayoutId() {
            return R.layout.lenovo_dialog_message;
        }

        /**
         * getText keeps any styled spans in the resource text.
         */
        public MessageDialog setMessage(int id) {
            return setMessage(mResources.getText(id));
        }

        /**
         * Returns this so calls can be chained; mText must have been set by initBodyView.
         */
        public MessageDialog setMessage(CharSequence text) {
            mText.setText(text);
            return this;
        }

        /**
         * Off the main thread the dialog is shown from the main thread instead, so only the
         * user's choice runs a listener.
         */
        @Override
        public void show() {
            // Compares thread ids to tell whether the caller is on the main looper's thread.
            long threadId = Thread.currentThread().getId();
            long uiThreadId = Looper.getMainLooper().getThread().getId();
            // Off the UI thread: show it from the UI thread
            if(uiThreadId != threadId) {
                String cls = getClass().getName();
                Log.e("Dialogs", String.format("You must check dialog[%s] is not in UI thread showing.", cls));
                // The posted runnable calls show() again on the main thread, where the check
                // passes and super.show() runs. The call made here returns before the dialog
                // appears.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        show();
                    }
                });
                return ;
            }
            super.show();
        }
    }

    /**
     * Dialog whose body is the two-button layout and nothing else.
     */
    public static class SelectButtonDialog extends LenovoDialog {
        public SelectButtonDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected void initBodyView(Context context) {
            setContentView(R.layout.lenovo_dialog_two_button);
        }
    }

    /**
     * Base of every dialog here. Subclasses supply initBodyView, and all button setters work on
     * views found in the body.
     */
    public abstract static class LenovoDialog extends Dialog implements View.OnClickListener {

        /**
         * Frame inflated from lenovo_dialog, holding the title area and the body area.
         */
        private LinearLayout mRootView;
         private View mTitleDiv;
        private LinearLayout mBodyDiv;
        private LinearLayout.LayoutParams mLayoutParams;
        private ImageView mIcon;
        private TextView mTitle;
        private LayoutInflater mInflater;

        /**
         * The view most recently added to the body area. getButtonById and subclasses search it,
         * so it must be set before any button setter runs.
         */
        View mBody;

        /**
         * Resources of the constructing context, used for button labels and message text.
         */
        Resources mResources;

        public LenovoDialog(Context context, int theme) {
            // A theme of 0 selects Theme_Sync_Dialog.
            super(context, theme == 0 ? R.style.Theme_Sync_Dialog : theme);

            setWindowLayout(context, R.dimen.lenovo_dialog_window_width, ViewGroup.LayoutParams.WRAP_CONTENT);

            mResources = context.getResources();

            // The inflater must exist before initBodyView, because the setContentView overrides
            // use it.
            mInflater = LayoutInflater.from(context);

            mRootView = (LinearLayout)mInflater.inflate(R.layout.lenovo_dialog, null);
            mTitleDiv = mRootView.findViewById(R.id.lenovo_dialog_title_layout);
            mBodyDiv = (LinearLayout)mRootView.findViewById(R.id.lenovo_dialog_body_layout);

            mIcon = (ImageView)mTitleDiv.findViewById(R.id.lenovo_dialog_icon);
            mTitle = (TextView)mTitleDiv.findViewById(R.id.lenovo_dialog_title);

            // Runs before the subclass's own field initializers and constructor body, so it must
            // not depend on them. Values it assigns to subclass fields that have no initializer
            // are kept.
            initBodyView(context);

            mLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // Calls Dialog's own setContentView to make the frame the window content; this class's
            // override would instead add the frame into its own body area.
            super.setContentView(mRootView, mLayoutParams);

        }

        /**
         * Sets both window dimensions to wrap content.
         */
        protected void setWindowLayout(Context context, int widthId, int heightId) {
            final int w = 
            ViewGroup.LayoutParams.WRAP_CONTENT;
            final int h = 
            ViewGroup.LayoutParams.WRAP_CONTENT;
            getWindow().setLayout(w, h);
        }

        /**
         * getDimension returns pixels as a float and the cast truncates, e.g. 12.75 becomes 12.
         */
        protected int getDimen(Context context, int id) throws Resources.NotFoundException {
            Resources resources = context.getResources();

            try {
                id = (int)resources.getDimension(id);
            } catch (Exception e) { }

            return id;
        }

        protected abstract void initBodyView(Context context);

        /**
         * Any id other than BUTTON1 maps to button2. Returns null if the body has no such view;
         * mBody must be set.
         */
        public Button getButtonById(int id) {
            return (Button)mBody.findViewById(id == BUTTON1 ? R.id.button1 : R.id.button2);
        }

        /**
         * Passes a button tap to the DialogInterface.OnClickListener stored in the button's tag,
         * with BUTTON1 for button1 and BUTTON2 for any other view. It never dismisses the dialog,
         * so listeners must do that; a button with a null tag does nothing.
         */
        @Override
        public void onClick(View v) {
            OnClickListener click = (OnClickListener)v.getTag();
            if(click != null) {
                if(R.id.button1 == v.getId()) {
                    click.onClick(this, BUTTON1);
                } else {
                    click.onClick(this, BUTTON2);
                }
            }
        }

        /**
         * Sets the label, sends the button's clicks to onClick and stores the listener in the tag;
         * a later call replaces both. If the body has no such button, nothing changes and this is
         * still returned.
         */
        protected LenovoDialog setButtonListener(int buttonId, CharSequence text, DialogInterface.OnClickListener l) {
            Button button = getButtonById(buttonId);
            if(button != null) {
                button.setText(text);
                button.setOnClickListener(this);
                button.setTag(l);
            }
            return this;
        }

        /**
         * The label is resolved with getString, so any styling in the resource is dropped.
         */
        public LenovoDialog setPositiveButton(int textId, OnClickListener listener) {
            setButtonListener(BUTTON1, mResources.getString(textId), listener);
            return this;
        }

        public LenovoDialog setPositiveButton(CharSequence text, OnClickListener listener) {
            setButtonListener(BUTTON1, text, listener);
            return this;
        }

        public LenovoDialog setNegativeButton(int textId, OnClickListener listener) {
            setButtonListener(BUTTON2, mResources.getString(textId), listener);
            return this;
        }

        public LenovoDialog setNegativeButton(CharSequence text, OnClickListener listener) {
            setButtonListener(BUTTON2, text, listener);
            return this;
        }

        public LayoutInflater getInflater() {
            return mInflater;
        }

        /**
         * Always shows the icon, unlike the Drawable overload, where null hides it.
         */
        public LenovoDialog setIcon(int resId) {
            mIcon.setImageResource(resId);
            mIcon.setVisibility(View.VISIBLE);
            return this;
        }

        public LenovoDialog setIcon(Drawable icon) {
            if(icon != null) {
                mIcon.setImageDrawable(icon);
                mIcon.setVisibility(View.VISIBLE);
            } else {
                mIcon.setVisibility(View.GONE);
            }
            return this;
        }

        /**
         * Writes to the frame's title view, not the window title.
         */
        @Override
        public void setTitle(CharSequence title) {
            mTitle.setText(title);
        }

        @Override
        public void setTitle(int titleId) {
            mTitle.setText(titleId);
        }

        /**
         * Each call adds one more view to the body area without removing earlier ones, and mBody
         * points to the newest.
         */
        @Override
        public void setContentView(int layoutResID) {
            View view = mInflater.inflate(layoutResID, null);
            mBodyDiv.addView(view);
            mBody = view;
        }

        @Override
        public void setContentView(View view, ViewGroup.LayoutParams params) {
            mBodyDiv.addView(view, params);
            mBody = view;
        }

        @Override
        public void setContentView(View view) {
            mBodyDiv.addView(view);
            mBody = view;
        }

        /**
         * A value of -1 (MATCH_PARENT) leaves that margin unchanged; any other value is used as a
         * pixel margin, so (-1, 0) keeps the top margin and sets the bottom to 0. Exceptions, such
         * as a failed params cast, are swallowed and the margins stay as they were.
         */
        protected void setTitleMargin(int top, int bottom) {
            try {
                View titleDiv = mRootView.findViewById(R.id.lenovo_dialog_title_layout);
                if(titleDiv != null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)titleDiv.getLayoutParams();
                    if(top != ViewGroup.LayoutParams.MATCH_PARENT) {
                        params.topMargin = top;
                    }
                    if(bottom != ViewGroup.LayoutParams.MATCH_PARENT) {
                        params.bottomMargin = bottom;
                    }
                }
            } catch (Exception e) { }
        }

    }


}
