/*
 * Lists deleted contacts in the recycle bin with checkboxes, keeping the selection as a set of sid
 * values rather than row positions. The selection therefore survives list replacement and can be
 * saved to a Bundle and restored. Every change to the selection ends by reporting the selected
 * count to the listener. Each row shows the name with the search keyword highlighted, the update
 * text, phone numbers with optional cell descriptions, and email addresses. Phone descriptions can
 * arrive from any thread and are applied on the main thread.
 */
package com.lenovo.leos.cloud.sync.contact.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.PhoneCellInfo;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.contact.activity.ContactRevertActivity;
import com.lenovo.leos.cloud.sync.contact.activity.v5.ContactRecycleBinPhoneView;
import com.lenovo.leos.cloud.sync.contact.task.vo.RecyclableContact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ContactRecycleBinListAdapter extends BaseAdapter {

    private Context mContext;
    private List<RecyclableContact> contactList;
    /**
     * Receives the selected count after every selection change, data replacement or restore.
     */
    private ContactRevertActivity.OnSelectionChangedListener listener;
    private ContactRecycleBinPhoneView.PhoneCallClickListener phoneClickCallback;
    /**
     * Looked up by exact phone string to get the description shown under each number. It is
     * replaced only on the UI thread.
     */
    private Map<String, PhoneCellInfo> cellinfos;
    private String keyword;
    /**
     * Holds contact sid values. A contact whose sid is null can never be selected.
     */
    private HashSet<Long> selected = new HashSet<Long>();

    public ContactRecycleBinListAdapter(Context context, List<RecyclableContact> dataList, ContactRevertActivity.OnSelectionChangedListener listener) {
        mContext = context;
        contactList = dataList;
        this.listener = listener;
    }

    /**
     * For example, 5 rows with 5 selected save only SELECTED_ALL, and 5 rows with 2 selected save
     * a SELECTED array of those 2 ids. An empty list with nothing selected also counts as all
     * selected.
     */
    public void onSaveStated(Bundle outState) {
        if (outState != null) {
            int selnum = getSelectedCount();
            int count = getCount();
            boolean selall = count == selnum;
            if (selall) {
                outState.putBoolean("SELECTED_ALL", true);
            } else {
                long[] sel = new long[selected.size()];
                int i = 0;
                for (Long s : selected) {
                    sel[i++] = s.longValue();
                }
                outState.putLongArray("SELECTED", sel);
            }
        }
    }

    /**
     * Does nothing unless the list already has rows, so it must be called after the data is set.
     * SELECTED_ALL rebuilds the selection from the sids in the current list. Otherwise the
     * selection is replaced by the saved ids as they are.
     */
    public void onRestoreSavedState(Bundle savedInstanceState) {
        int count = 0;
        if (savedInstanceState != null && (count = getCount()) > 0) {
            if (savedInstanceState.getBoolean("SELECTED_ALL", false)) {
                for (RecyclableContact con : contactList) {
                    if (con.sid != null) {
                        selected.add(con.sid);
                    }
                }
                listener.onSelectionChanged(getCount());
            } else {
                long[] sel = savedInstanceState.getLongArray("SELECTED");
                selected.clear();
                if (sel != null && sel.length > 0) {
                    for (long id : sel) {
                        selected.add(id);
                    }
                }
                int numselected = selected != null ? selected.size() : 0;
                listener.onSelectionChanged(numselected);
            }
        }

    }

    public void setPhoneClickCallback(ContactRecycleBinPhoneView.PhoneCallClickListener callback) {
        phoneClickCallback = callback;
    }

    /**
     * Replaces the list reference, redraws and reports the selection size. Selected ids are kept
     * even when their contacts are no longer in the new list.
     */
    public void updateData(List<RecyclableContact> datalist) {
        contactList = datalist;
        if (contactList != null && contactList.size() > 0) {
            for (RecyclableContact con : contactList) {
                if (con.sid != null && !selected.contains(con.sid)) {
                    selected.remove(con.sid);
                }
            }
        }
        notifyDataSetChanged();
        int numselected = getSelectedCount();
        listener.onSelectionChanged(numselected);

    }

    /**
     * Same as updateData without the loop. The selection is kept as it is.
     */
    public void setContactList(List<RecyclableContact> dataList) {
        contactList = dataList;
        notifyDataSetChanged();
        int numselected = getSelectedCount();
        listener.onSelectionChanged(numselected);
    }

    public int getSelectedCount() {
        int count = selected.size();
        return count;
    }

    @Override
    public int getCount() {
        return contactList != null ? contactList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it changes whenever the list changes.
        return position;
    }

    /**
     * Does not redraw. The keyword takes effect at the next getView, so callers must refresh the
     * list.
     */
    public void setKeyword(String key) {
        this.keyword = key;
    }

    public void updatePhoneCell(Map<String, PhoneCellInfo> cellinfos) {
        // The field write and notifyDataSetChanged must happen on the main thread. The runnable
        // runs at once there, or is posted to the main handler otherwise.
        Runnable r = () -> {
            this.cellinfos = cellinfos;
            notifyDataSetChanged();
        };
        if (ThreadUtil.isUiThread()) {
            r.run();
        } else {
            HandlerHelper.getMainHandler().post(r);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final RecyclableContact currentContact = contactList.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).
                    inflate(R.layout.v5_contact_recyclebin_list_item, parent, false);
        }
        TextView nameText = (TextView) convertView.findViewById(R.id.name_text);
        TextView divider_top = (TextView) convertView.findViewById(R.id.divider_top);
        TextView divider = (TextView) convertView.findViewById(R.id.divider);

        // The first row shows the top divider and every later row shows the divider above it.
        if (position == 0) {
            divider_top.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
        } else {
            divider_top.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);
        }
        String name = currentContact.displayName == null ? "" : currentContact.displayName;
        String key = keyword;
        // Only the first, case-sensitive match is highlighted. For example, name "Anna Lee" with
        // key "Lee" gives start 5 and end 8.
        if (key != null && !key.equals("") && name.contains(key)) {
            int start = name.indexOf(key);
            int end = start + key.length();
            SpannableStringBuilder ssb = new SpannableStringBuilder(name);
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#ff7272")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameText.setText(ssb);
        } else {
            nameText.setText(name);
        }
        TextView updateText = (TextView) convertView.findViewById(R.id.update);
        String updateString = currentContact.updated;
        if (!updateString.isEmpty()) {
            updateText.setText(updateString);
        } else {
            updateText.setText("");
        }
        LinearLayout phoneContainer = (LinearLayout) convertView.findViewById(R.id.phone_container);
        // A recycled row would otherwise keep the previous contact's phone and email views.
        phoneContainer.removeAllViews();
        if (currentContact.phoneList != null && currentContact.phoneList.size() > 0) {
            LogHelper.d("recyclebin--ContactRecycleBinPhoneView-setPhoneNumber-phone.size=" + currentContact.phoneList.size() + ",update=" + currentContact.updated);
            for (int index = 0; index < currentContact.phoneList.size(); index++) {
                String phone = null;
                // The first slot shows displayValue instead of phoneList.get(0). For example, a
                // list of 3 shows displayValue, then list[1], then list[2], and any empty value is
                // skipped.
                if (index == 0) {
                    phone = currentContact.displayValue == null ? "" : currentContact.displayValue;
                } else {
                    phone = currentContact.phoneList.get(index);
                }
                if (!TextUtils.isEmpty(phone)) {
                    ContactRecycleBinPhoneView phoneView = new ContactRecycleBinPhoneView(mContext);
                    // The description is empty when no map has arrived or the number has no entry.
                    String describe = (cellinfos != null && cellinfos.get(phone) != null) ? cellinfos.get(phone).getDescription() : "";
                    phoneView.setPhoneNumber(phone, phoneClickCallback, describe);
                    phoneContainer.addView(phoneView);
                }
            }
        }
        if (currentContact.emailList != null && currentContact.emailList.size() > 0) {
            LogHelper.d("recyclebin--ContactRecycleBinPhoneView-setPhoneNumber-emailList.size=" + currentContact.emailList.size());
            for (int index = 0; index < currentContact.emailList.size(); index++) {
                ContactRecycleBinPhoneView phoneView = new ContactRecycleBinPhoneView(mContext);
                // Email addresses reuse the phone view with its phone icon hidden and no
                // description.
                phoneView.setPhoneImgVisable(false);
                phoneView.setPhoneNumber(currentContact.emailList.get(index), phoneClickCallback, null);
                phoneContainer.addView(phoneView);
            }
        }
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
        // The listener is removed before setChecked. Otherwise binding a recycled row would fire
        // the previous row's listener and change that contact's selection.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(currentContact.sid != null ? selected.contains(currentContact.sid) : false);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (currentContact.sid != null) {
                    if (isChecked) {
                        selected.add(currentContact.sid);
                    } else {
                        selected.remove(currentContact.sid);
                    }
                }
                // The count is reported even for a null-sid row, whose checkbox then reverts on
                // the redraw.
                listener.onSelectionChanged(getSelectedCount());
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    public boolean isCheckedAll() {
        // Compares counts only, so an empty list with nothing selected counts as all checked.
        return getCount() == getSelectedCount();
    }

    /**
     * Unchecking clears every id, including ids of contacts not in the list. Checking adds every
     * non-null sid in the current list.
     */
    public void selectByStatus(boolean checked) {
        if (!checked) {
            selected.clear();
        } else {
            if (contactList != null) {
                for (RecyclableContact con : contactList) {
                    if (con.sid != null) {
                        selected.add(con.sid);
                    }
                }
            }
        }
        listener.onSelectionChanged(getSelectedCount());
        notifyDataSetChanged();

    }

    /**
     * Returns the selected contacts in list order. Selected ids that match no current contact are
     * left out.
     */
    public List<RecyclableContact> getSelectedContacts() {
        List<RecyclableContact> cons = new ArrayList<RecyclableContact>();
        for (RecyclableContact con : contactList) {
            if (con.sid != null && selected.contains(con.sid)) {
                cons.add(con);
            }
        }
        return cons;
    }
}
