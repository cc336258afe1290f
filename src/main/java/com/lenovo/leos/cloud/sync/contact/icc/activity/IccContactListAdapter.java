/*
 * Backs a list of SIM contacts: each row reuses or inflates the contact list item layout, hides
 * its check box and shows the contact name. The second line of text falls back from the first
 * number to the second number and then to the emails.
 */
package com.lenovo.leos.cloud.sync.contact.icc.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;

import java.util.List;

public class IccContactListAdapter extends BaseAdapter {

    private Context context;
    private List<IccContact> dataList;

    public IccContactListAdapter(Context context, List<IccContact> iccContacts) {
        this.context = context;
        this.dataList = iccContacts;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are requested and dataList is never indexed.
        if (dataList == null) {
            return 0;
        }
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index serves as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their old state, so the check box and both texts are set again on
        // every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.v4_contact_list_item, null);
        }
        convertView.findViewById(R.id.check_box).setVisibility(View.GONE);
        TextView name = (TextView) convertView.findViewById(R.id.name_text);
        name.setText(dataList.get(position).getName());

        TextView phoneNum = (TextView) convertView.findViewById(R.id.content_text);
        String number = dataList.get(position).getNumber();
        // For example, if number is empty and number2 is "123", the row shows "123". If all three
        // are empty, the emails value is shown as it is.
        if (TextUtils.isEmpty(number)) {
            number = dataList.get(position).getNumber2();
        }
        if (TextUtils.isEmpty(number)) {
            number = dataList.get(position).getEmails();
        }
        phoneNum.setText(number);
        return convertView;
    }
}
