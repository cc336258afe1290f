/* Stand-in for a missing part of the pay SDK (com.renretra.cashpay): no billing service is reached; every payment ends unpaid. */
package com.renretra.cashpay.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/** Rows of payment channels by name; remembers the chosen one. */
class ChannelListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<HashMap<String, Object>> channels;
    int selected;

    ChannelListAdapter(Context context, ArrayList<HashMap<String, Object>> channels) {
        this.context = context;
        this.channels = channels;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        row.setText(String.valueOf(channels.get(position).get("name")));
        return row;
    }
}
