/*
 * Backs a flat list of SMS conversations with one checkbox each, keeping a Boolean per position in
 * mChecked that has to match list in length, since getView reads mChecked.get(position). Every
 * conversation starts checked, and the constructor reports the total message count. Each toggle,
 * select-all or select-none recomputes the sum of getCount() over checked positions and passes it
 * to the OnSmsCountChangedListener.
 */
package com.lenovo.leos.cloud.sync.smsv2.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.smsv2.util.OnSmsCountChangedListener;

import java.util.ArrayList;
import java.util.List;

public class SmsContactListAdapter extends BaseAdapter {

    private Context context;
    private List<SmsConversation> list;
    private OnSmsCountChangedListener listener;
    
	/**
	 * Parallel to list by index; selectAll and selectNone refill it with one entry per
	 * conversation to keep that alignment.
	 */
	public ArrayList<Boolean>        mChecked;

	/**
	 * Scratch accumulator for the checked message total, reset to zero right after each report.
	 */
	private int smsCount;

    static class ViewHolder {
        CheckBox selected;
        TextView content;
        TextView countText;
        TextView name;
    }

    /**
     * With an empty list nothing is reported; otherwise counts 4 and 2, say, report 6 with both
     * rows checked.
     */
    public SmsContactListAdapter(Context context, List<SmsConversation> list, OnSmsCountChangedListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
        mChecked = new ArrayList<Boolean>();
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                mChecked.add(true);
                smsCount += list.get(i).getCount();
            }
            listener.onCountChanged(smsCount);
            smsCount = 0;
        }
    }
    
    /**
     * Counts checked rows, not messages.
     */
    public int getCheckedItemCount() {
        int count = 0;
        for (int i = 0; i < mChecked.size(); i++) {
            if (mChecked.get(i)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder item;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.v4_sms_list_item, null);
            item = new ViewHolder();
            item.selected = (CheckBox) view.findViewById(R.id.sms_checkbox);
            item.content = (TextView) view.findViewById(R.id.contentText);
            item.name = (TextView) view.findViewById(R.id.name_Text);
            item.countText = (TextView) view.findViewById(R.id.count_text);
            view.setTag(item);
        } else {
            item = (ViewHolder) view.getTag();
        }
        // Listeners are set again on every bind because the captured position changes when a view
        // is recycled for another row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the row body flips the checkbox by hand and records the new state; no
                // redraw follows, since this row's checkbox already shows it.
                CheckBox cb = (CheckBox) v.findViewById(R.id.sms_checkbox);
                cb.setChecked(!cb.isChecked());
                mChecked.set(position, cb.isChecked());
                // Full recount: rows with counts 4, 2 and 5 where only the first and third are
                // checked report 9.
                for (int i = 0; i < list.size(); i++) {
                    if (mChecked.get(i)) {
                        smsCount += list.get(i).getCount();
                    }
                }
                listener.onCountChanged(smsCount);
                smsCount = 0;
            }
        });
        item.selected.setChecked(mChecked.get(position));
        item.selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the checkbox itself arrives after the checkbox has toggled, so its
                // current state is recorded as it is, and the list is then redrawn.
                CheckBox cb = (CheckBox) v;
                cb.setChecked(cb.isChecked());
                mChecked.set(position, cb.isChecked());
                for (int i = 0; i < list.size(); i++) {
                    if (mChecked.get(i)) {
                        smsCount += list.get(i).getCount();
                    }
                }
                listener.onCountChanged(smsCount);
                smsCount = 0;
                notifyDataSetChanged();
            }
        });
        item.name.setText(list.get(position).getName());
        item.countText.setText("(" + list.get(position).getCount() + ")");
        item.content.setText(list.get(position).getContent() == null ? "" : list.get(position).getContent());
        return view;
    }
    
    public void selectAll() {
        mChecked.clear();
        for (int i = 0; i < list.size(); i++) {
            mChecked.add(true);
            smsCount += list.get(i).getCount();
        }
        listener.onCountChanged(smsCount);
        smsCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Fills false instead of leaving mChecked empty, because getView reads mChecked by position.
     */
    public void selectNone() {
        mChecked.clear();
        for (int i = 0; i < list.size(); i++) {
            mChecked.add(false);
        }
        smsCount = 0;
        listener.onCountChanged(0);
        notifyDataSetChanged();
    }

    /**
     * Empties the list object passed to the constructor as well as mChecked, keeping both at
     * length 0.
     */
    public void clearAllData() {
        mChecked.clear();
        list.clear();
        smsCount = 0;
        listener.onCountChanged(0);
        notifyDataSetChanged();
    }

    /**
     * An empty list gives 0 == 0, so it counts as all selected.
     */
    public boolean isSelectedAll() {
        boolean checkedAll = false;
        if (getCheckedItemCount() == getCount()) {
            checkedAll = true;
        }
        return checkedAll;
    }

}
