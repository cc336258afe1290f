/*
 * Binds CheckItem entries to contact rows with a checkbox. Each row's checked state is kept in
 * mChecked, a parallel list of flags that starts all false at construction. Every getView call
 * inflates a fresh row, restores the box from mChecked, and attaches click handlers that update
 * the flag at that position. Entries marked isExist get a hidden checkbox, can never be checked,
 * and show a toast when tapped.
 */
package com.lenovo.leos.cloud.sync.combine.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;

import java.util.ArrayList;
import java.util.List;

public class SelectContactAdapter extends BaseAdapter {
    private List<CheckItem> itemList;
    private LayoutInflater inflater;
    /**
     * Public so the owning screen can read which positions are checked; index i matches itemList
     * index i. Its size is fixed at construction, so entries added to itemList later have no flag.
     */
    public List<Boolean> mChecked;
    private Context context;
    public SelectContactAdapter(Context context, List<CheckItem> itemList){
        super();
        this.context = context;
        this.itemList = itemList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mChecked = new ArrayList<Boolean>();
        for (int i = 0; i < itemList.size(); i++) {
            mChecked.add(false);            
        }
    }
    @Override
    public int getCount(){
        return itemList.size();
    }
    @Override
    public Object getItem(int position){
        return itemList.get(position);
    }
    @Override
    public long getItemId(int position){
        return 0;
    }
    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        final int index = position;
		// A new row is inflated on every call rather than reusing convertView, so the state shown
		// always comes from mChecked and never from a recycled row.
		convertView = inflater.inflate(R.layout.combine_contact_list_item, null);
        Holder holder = new Holder();
        holder.name = (TextView) convertView.findViewById(R.id.nameText);
        holder.phoneNumber = (TextView) convertView.findViewById(R.id.contentText);
        holder.checkBox = (CheckBox)convertView.findViewById(R.id.contactCheckBox);
        convertView.setTag(holder);
        // INVISIBLE rather than GONE keeps the space, so rows for existing entries line up with
        // the others.
        if(itemList.get(position).isExist){
        	holder.checkBox.setVisibility(View.INVISIBLE);
        }
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v.findViewById(R.id.contactCheckBox);
				// Tapping the row forces existing entries to unchecked. For other entries it flips
				// the box and copies the new state into mChecked; an unchecked row at position 3
				// becomes checked and mChecked[3] becomes true.
				if (itemList.get(index).isExist) {
					cb.setChecked(false);
					mChecked.set(index, false);
					Toast.makeText(context,context.getString(R.string.user_exist),Toast.LENGTH_SHORT).show();
				} else {
					cb.setChecked(!cb.isChecked());
					mChecked.set(index, cb.isChecked());
				}
			}
		});
        // Restores the checked state kept in mChecked, since the row itself is freshly inflated.
        holder.checkBox.setChecked(mChecked.get(position));
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox)v;
                // The checkbox has already toggled itself when clicked, so isChecked gives the new
                // state to store; existing entries are reset to false.
                if(itemList.get(index).isExist){
                	cb.setChecked(false);
                	mChecked.set(index , false);
					Toast.makeText(context,context.getString(R.string.user_exist),Toast.LENGTH_SHORT).show();
                }else{
                	cb.setChecked(cb.isChecked());
                    mChecked.set(index, cb.isChecked());
                }
                // Redraws the list so every row is rebuilt from mChecked.
                notifyDataSetChanged();
            }
        });
        holder.name.setText(itemList.get(index).getUserName());
        holder.phoneNumber.setText(itemList.get(index).getPhoneNumber());
        return convertView;
    }
   
}
