/*
 * Shows one contact handed in through the intent: the first letter of its name, its photo, and a
 * list of its phone numbers and emails, with placeholder rows when it has neither. onCreate gets a
 * ContactViewModel through Koin and observes two streams. Per-number info fills the row
 * descriptions. Delete results drive the progress dialog or close the screen. The delete button
 * shows a confirmation dialog anchored "DeleteWarning", and its positive choice starts the
 * deletion. The dial button on a phone row places a call when CALL_PHONE is granted and otherwise
 * asks for it or opens the dialer.
 */
package com.lenovo.leos.cloud.sync.contact.activity.v5;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.UIv5.util.ProgressBarDialogFragment;
import com.lenovo.leos.cloud.sync.UIv5.util.StandardDialogFragment;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.PhoneCellInfo;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel;
import com.lenovo.leos.cloud.sync.contact.task.vo.V5RecyclableContact;
import com.lenovo.leos.cloud.sync.contact.util.ContactPhotoAsyncLoader;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class ContactDetailActivity extends V52BaseActivity {
    private static final String TAG = "ContactDetailActivity";
    private static final boolean DEBUG = false;

    public static final String CONTACT_OBJECT_KEY = "contact_object";
    public static final String CONTACT_TYPE_KEY = "contact_type";


    // 0 = local contact, otherwise cloud contact
    private int type = 0;
    /**
     * Read from the intent in resolveParams. When it is null, that method has already toasted and
     * called finish.
     */
    private V5RecyclableContact contact;
    /**
     * Created in onCreate only after the contact check, so it stays null if the activity is
     * finishing early.
     */
    private PhoneArrayAdapter mAdapter;

    /**
     * On Success the map goes to the adapter, which looks up each phone row by its number string.
     * Any other result is only logged.
     */
    private void onGotPhoneCellsResult(Result<Map<String, PhoneCellInfo>> result) {
        if (result instanceof Result.Success) {
            if (mAdapter != null) {
                mAdapter.updatePhoneCell(((Result.Success<Map<String, PhoneCellInfo>>) result).getData());
            }
        } else {
            LogUtil.e(TAG, "onGotPhoneCellsResult " + result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v52_contact_detail);
        setStatusBarWhite();

        // 处理参数
        resolveParams();
        // finish() does not stop onCreate, so this return keeps the view setup below from
        // dereferencing a null contact.
        if (contact == null) {
            return;
        }

        ImageView photo = findViewById(R.id.contact_detail_photo);
        TextView defaultPhoto = findViewById(R.id.contact_detail_photo_default);
        // Shows the first character of the display name, or an empty string when the name is
        // empty.
        defaultPhoto.setText(contact != null && !TextUtils.isEmpty(contact.displayName) ? contact.displayName.substring(0, 1) : "");
        TextView displayName = findViewById(R.id.contact_detail_display_name);
        displayName.setText(contact != null && !TextUtils.isEmpty(contact.displayName) ? contact.displayName : "unknown");

        ListView phoneList = findViewById(R.id.contact_detail_phone_list);
        // The adapter constructor strips empty entries from contact.phoneList in place, so the
        // query below sends only the non-empty numbers.
        mAdapter = new PhoneArrayAdapter(contact,this);
        phoneList.setAdapter(mAdapter);

        //初始化删除按钮
        View deleteBtn = findViewById(R.id.delete_btn);
        // The activity is the click listener, and onClick picks out delete_btn by id.
        deleteBtn.setOnClickListener(this);
        // Type 0 is a local contact and hides the delete button. Any other value is treated as a
        // cloud contact.
        if (type == 0) {
            setCenterTitle(R.string.local_contact_array_title);
            deleteBtn.setVisibility(View.GONE);
        } else {
            setCenterTitle(R.string.v52_cloud_contact_detail_title);
            deleteBtn.setVisibility(View.VISIBLE);
        }

        ContactPhotoAsyncLoader.getInstance(this).loadContactPhoto(photo, contact);

        // Uses this activity as the ViewModel owner, so the same ContactViewModel and its LiveData
        // outlive a configuration change.
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(ContactViewModel.class), null, null);
        viewModel.getContactInfo().observe(this, this::onGotPhoneCellsResult);
        viewModel.getDeleteContactsLiveData().observe(this,  this::onDeleteNotify);
        // Queries only on first creation. After recreation the observer above gets the last
        // delivered value again from LiveData.
        if (savedInstanceState == null && contact != null && contact.phoneList != null) {
            viewModel.queryContactInfo(contact.phoneList.toArray(new String[contact.phoneList.size()]));
        }
    }

    /**
     * Leaves type at its default of 0 when the extra is absent. A missing contact toasts and
     * finishes, and the caller must still check for null itself.
     */
    private void resolveParams() {

        Intent intent = getIntent();
        if (intent != null) {
            type = intent.getIntExtra(CONTACT_TYPE_KEY, type);
            contact = intent.getParcelableExtra(CONTACT_OBJECT_KEY);
        }

        if (contact == null) {
            ToastUtil.showMessage(this, "there is no contact");
            finish();
        }

    }

    /**
     * Receives clicks from the dialog whose anchor matches the one set in batchDeleteContacts. The
     * dialog is dismissed for every button, and only BUTTON_POSITIVE deletes.
     */
    @DialogEvent(anchor = "DeleteWarning")
    void onDeleteDialogClick(DialogFragment dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            V5TraceEx.INSTANCE.clickEventWindow("LinkMan", "Y_Delete", null, "D_Contact", "Detail");
            List list = new ArrayList<>();
            list.add(contact);
            // The progress dialog is shown before the deletion starts, so Progress results
            // reaching updateDialogProgress find a ProgressBarDialogFragment to update.
            showProgressDialog();
            viewModel.batchDeleteContacts(list);
        } else {
            V5TraceEx.INSTANCE.clickEventWindow("LinkMan", "Cancel", null, "D_Contact", "Detail");
        }
    }

    /**
     * Only asks for confirmation and records tracking events. The deletion itself starts in
     * onDeleteDialogClick.
     */
    private void batchDeleteContacts() {
        V5TraceEx.INSTANCE.clickEventPage("LinkMan", "N_Delete", null, null, null);

        showDialog(new StandardDialogFragment(), new DialogHelper.ArgsBuilder()
                .title(getResources().getString(R.string.v52_delete_one_warning_dialog_content))
                .anchor("DeleteWarning")
                .btnStyle(1)
                .positiveBtn(getString(R.string.delete))
                .negativeBtn(getString(R.string.cancel))
                .build()
        );

        V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "LinkMan", "D_Contact", null, "Detail");
    }

    /**
     * Success closes the screen. Error shows a try-again toast, calls LiveDataKt.clear on the
     * delete LiveData for this owner, then observes it again and logs. Progress passes its int
     * value to the dialog.
     */
    private void onDeleteNotify(Result<Bundle> result) {
        if (result instanceof Result.Success) {
            finish(); // 删除成功 结束本页面
        } else if (result instanceof Result.Error) {
            ToastUtil.showMessage(this, R.string.batch_deleted_fail_again);
            LiveDataKt.clear(viewModel.getDeleteContactsLiveData(), this);
            viewModel.getDeleteContactsLiveData().observe(this,  this::onDeleteNotify);
            LogUtil.e(TAG,"onDeleteNotify "+result);
        } else if (result instanceof Result.Progress) {
            updateDialogProgress(((Result.Progress<Bundle>) result).getProgress());
        }
    }

    /**
     * Only a ProgressBarDialogFragment gets the value. Any other dialog, or none at all, is only
     * logged.
     */
    private void updateDialogProgress(int progress) {
        DialogFragment dialog = findDialog();
        if (dialog instanceof ProgressBarDialogFragment) {
            ((ProgressBarDialogFragment) dialog).setProgress(progress);
        } else {
            LogUtil.w(TAG,"updateDialogProgress when no ProgressBarDialogFragment "+dialog);
        }
    }

    public void showProgressDialog() {
        showDialog(new ProgressBarDialogFragment(), new DialogHelper.ArgsBuilder()
                .title(getString(R.string.deleted))
                .message(getString(R.string.dialog_loading_desc))
                .build());
    }

    /**
     * The request code sent with the CALL_PHONE request and matched in onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_CALL_PHONE = 546;

    /**
     * Set by dialPhone(View) before the permission request and read back in the result callback,
     * which carries no number.
     */
    private String selectedPhone;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant places the call. A denial or an empty result array opens the dialer, which needs
        // no permission. Other request codes only reach super.
        if (requestCode == PERMISSIONS_REQUEST_CALL_PHONE) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                callPhone(selectedPhone);
            } else {
                dialPhone(selectedPhone);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Called from a phone row's dial button, whose tag holds the number as a String. A tag of any
     * other type does nothing beyond the tracking event. With permission it calls directly.
     * Without it, a pending rationale opens the dialer at once, and otherwise the permission is
     * requested and the result arrives later in onRequestPermissionsResult.
     */
    private void dialPhone(View v) {
        Object numberObj = v.getTag();
        // Records whether the contact is local or cloud before the tag is checked, so it fires on
        // every click.
        V5TraceEx.INSTANCE.clickEventPage("LinkMan", "C_Call", null, null,type == 0 ? "local" : "cloud");
        if (numberObj instanceof String) {
            String phoneNumber = (String) numberObj;
            selectedPhone = phoneNumber;
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CALL_PHONE)) {
                    // When a rationale is due, the dialer opens instead of asking again.
                    dialPhone(phoneNumber);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            PERMISSIONS_REQUEST_CALL_PHONE);
                }
            } else {
                // Phone permission is granted. Dial the phone number.
                callPhone(phoneNumber);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // super sees every click first, and this class handles only the delete button.
        super.onClick(view);
        if (view.getId() == R.id.delete_btn) {
            batchDeleteContacts();
        }
    }

    @Override
    protected boolean needRightBtn() {
        return false;
    }

    @Override
    protected boolean onRightCheckChange(boolean check) {
        return false;
    }

    @Override
    protected boolean needLeftBtn() {
        return true;
    }

    /**
     * Assigned in onCreate and used by the dialog callback and the delete observer.
     */
    private ContactViewModel viewModel;


    /**
     * Rows are all phone numbers first, then all emails. When both lists are empty, two
     * placeholder rows come from RES. Only phone rows are enabled, and their dial button hands the
     * click to the activity's dialPhone(View).
     */
    private class PhoneArrayAdapter extends BaseAdapter implements View.OnClickListener{

        /**
         * Placeholder string ids. Index 0 is the no-phone text and index 1 the no-email text, and
         * they are used only when the contact has no items.
         */
        private final int[] RES = new int[]{
                R.string.v52_no_phone_num,
                R.string.v52_no_email
        };

        private V5RecyclableContact contact;

        private Context mContext;

        /**
         * Filters contact.phoneList in place, dropping null and empty entries, and this changes
         * the contact object the activity also holds. For example, ["123", "", null, "456"]
         * becomes ["123", "456"].
         */
        PhoneArrayAdapter(V5RecyclableContact contacts, Context context) {
            this.contact = contacts;
            if (this.contact.phoneList != null) {
                List<String> array = new ArrayList<String>();
                for (String phoneNum : this.contact.phoneList) {
                    if (!TextUtils.isEmpty(phoneNum)) {
                        array.add(phoneNum);
                    }
                }
                this.contact.phoneList.clear();
                this.contact.phoneList.addAll(array);
            }
            this.mContext = context;
        }

        private Map<String, PhoneCellInfo> infos;

        /**
         * May be called off the main thread. Both the map swap and notifyDataSetChanged run on the
         * UI thread, either directly or posted to the main handler.
         */
        void updatePhoneCell(Map<String, PhoneCellInfo> infos) {
            Runnable uiJob = () -> {

                this.infos = infos;
                notifyDataSetChanged();

            };
            if (ThreadUtil.isUiThread()) {
                uiJob.run();
            } else {
                HandlerHelper.getMainHandler().post(uiJob);
            }

        }

        private int countItem() {
            return countPhones() + countEmails();
        }

        /**
         * A null list counts as zero.
         */
        private int countPhones() {
            return this.contact.phoneList == null ? 0 : this.contact.phoneList.size();
        }

        private int countEmails() {
            return this.contact.emailList == null ? 0 : this.contact.emailList.size();
        }

        /**
         * Only phone rows (type 0) are enabled, so email and placeholder rows cannot be selected.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == 0;
        }

        /**
         * For example, 2 phones and 1 email give 3 rows, and no phones or emails give 2
         * placeholder rows.
         */
        @Override
        public int getCount() {
            return countItem() == 0 ? RES.length : countItem();
        }

        /**
         * Maps the position through the view type. With 2 phones and 1 email, position 2 gives
         * emailList.get(0). With no items, the offset is 0, so position 0 gives the no-phone text
         * and position 1 the no-email text.
         */
        @Override
        public Object getItem(int i) {

            if (getItemViewType(i) == 0) {
                return this.contact.phoneList.get(i);
            } else if (getItemViewType(i) == 1) {
                return contact.emailList.get(i - countPhones());
            } else {
                return mContext.getResources().getString(RES[i - countPhones() - countEmails()]);
            }

        }

        /**
         * Type 0 is a phone, 1 an email and 2 a placeholder. With no items, every position falls
         * through to 2.
         */
        @Override
        public int getItemViewType(int position) {

            if (position < countPhones()) {
                return 0;
            } else if (position >= countPhones() && position < countItem()) {
                return 1;
            }

            return 2;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses convertView, so text size and colour are reset on every call to undo the smaller
         * grey placeholder style.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(this.mContext);
                view = inflater.inflate(R.layout.activity_v52_contact_detail_phone_item, viewGroup, false);
            }

            Object obj = getItem(i);

            if (obj != null) {
                TextView title = view.findViewById(R.id.contact_detail_phone_num);
                title.setTextSize(15);
                title.setTextColor(mContext.getResources().getColor(R.color.v5_text_color_balck));
                TextView subTitle = view.findViewById(R.id.contact_detail_description);
                title.setText(obj.toString());

                View btn = view.findViewById(R.id.contact_detail_dial);
                View email = view.findViewById(R.id.contact_detail_mail);

                // Cleared so that a reused row does not keep a dial listener. Only phone rows set
                // it again below.
                btn.setOnClickListener(null);

                if (getItemViewType(i) == 0) {
                    email.setVisibility(View.GONE);
                    btn.setVisibility(View.VISIBLE);
                    view.setTag(obj);

                    // The description stays hidden until the info map arrives or when the map has
                    // no entry for this number.
                    if (infos != null && infos.get(obj.toString()) != null) {
                        subTitle.setVisibility(View.VISIBLE);
                        subTitle.setText(infos.get(obj.toString()).getDescription());
                    } else {
                        subTitle.setVisibility(View.GONE);
                    }

                    btn.setTag(obj.toString());
                    btn.setOnClickListener(this);
                } else if (getItemViewType(i) == 1){
                    email.setVisibility(View.VISIBLE);
                    subTitle.setVisibility(View.GONE);
                    btn.setVisibility(View.GONE);
                } else {
                    subTitle.setVisibility(View.GONE);
                    title.setTextSize(14);
                    title.setTextColor(mContext.getResources().getColor(R.color.v5_text_color_gray));
                    // Position 0 is the no-phone placeholder and shows the dial icon, and position
                    // 1 shows the mail icon. Neither icon has a listener.
                    if (i == 0) {
                        btn.setVisibility(View.VISIBLE);
                        email.setVisibility(View.GONE);
                    } else {
                        btn.setVisibility(View.GONE);
                        email.setVisibility(View.VISIBLE);
                    }

                }

            }
            return view;
        }


        /**
         * The clicked view is the dial button, whose tag was set to the number in getView.
         */
        @Override
        public void onClick(View view) {
            dialPhone(view);
        }
    }


    /**
     * ACTION_DIAL opens the dialer with the number filled in, for example "tel:123", without
     * placing a call. Any failure to start it shows a toast.
     */
    public void dialPhone(String number) {
        try {
            Intent dial = new Intent(Intent.ACTION_DIAL);
            dial.setData(Uri.parse("tel:" + number));
            startActivity(dial);
        } catch (Exception e) {
            ToastUtil.showMessage(this, R.string.dial_do_not_supported);
        }
    }

    /**
     * Checks the permission again and falls back to the dialer without it. ACTION_CALL places the
     * call directly, and a failure to start it shows a toast.
     */
    public void callPhone(String number) {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            dialPhone(number);
        } else {
            // Phone permission is granted. Dial the phone number.
            try {
                Intent uriIntent = new Intent(Intent.ACTION_CALL);
                uriIntent.setData(Uri.parse("tel:" + number));
                startActivity(uriIntent);
            } catch (Exception e) {
                ToastUtil.showMessage(this, R.string.dial_do_not_supported);
            }
        }

    }

}
