package com.lenovo.leos.cloud.sync.blacklist.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversations the user may put on the blacklist: one row per conversation (its contact's
 * name, else its number), ticked by a tap; getCheckedItem gives the ticked numbers.
 */
public class BlackSmsListAdapter extends BaseAdapter {

    private final Context context;
    private final List<SmsConversation> conversations;
    private final boolean[] checked;

    public BlackSmsListAdapter(Context context, List<SmsConversation> conversations) {
        this.context = context;
        this.conversations = conversations;
        this.checked = new boolean[conversations.size()];
    }

    /** The numbers of the ticked conversations, in list order. */
    public List<String> getCheckedItem() {
        List<String> addresses = new ArrayList<String>();
        for (int i = 0; i < checked.length && i < conversations.size(); i++) {
            if (checked[i]) {
                addresses.add(conversations.get(i).getAddress());
            }
        }
        return addresses;
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public Object getItem(int position) {
        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CheckedTextView row = convertView instanceof CheckedTextView ? (CheckedTextView) convertView
                : (CheckedTextView) LayoutInflater.from(context)
                        .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        SmsConversation conversation = conversations.get(position);
        row.setText(TextUtils.isEmpty(conversation.getName()) ? conversation.getAddress() : conversation.getName());
        row.setChecked(position < checked.length && checked[position]);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position < checked.length) {
                    checked[position] = !checked[position];
                    row.setChecked(checked[position]);
                }
            }
        });
        return row;
    }
}
