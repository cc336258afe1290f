/*
 * Backs a list of MMS entries with a parallel list of check flags, all set at start, so the user
 * can pick which messages to back up. Each row shows the contact name found for the message
 * address, or the raw address, plus the subject or, when the subject is empty, the abstract.
 * Tapping a row or its checkbox, or calling selectByStatus, updates the flags, recounts the
 * checked rows, reports the count to the listener and redraws the list. getSelectEntities then
 * returns the entries whose flag is true, in list order.
 */
package com.lenovo.leos.cloud.sync.mms.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.mms.activity.MmsBackupActivity;
import com.lenovo.leos.cloud.sync.mms.protocol.RequestMmsEntity;
import com.lenovo.leos.cloud.sync.mms.util.ContactNameFactory;

import java.util.ArrayList;
import java.util.List;

public class MmsListAdapter extends BaseAdapter {
    private Context context;
    private List<RequestMmsEntity> list;
    /**
     * Check flags kept at the same index as the entries in list; getView and getSelectEntities
     * rely on the two lists having the same length.
     */
    private List<Boolean> mChecked;
    private MmsBackupActivity.OnMmsCountChangedListener listener;
    private ContactNameFactory factory;
    /**
     * Scratch counter: each recount adds to it, reports it and then resets it to zero, so it holds
     * zero between calls.
     */
    private int mmsCount;

    public MmsListAdapter(Context context, List<RequestMmsEntity> list,MmsBackupActivity.OnMmsCountChangedListener listener){
          this.context=context;
          this.list=list;
          this.listener=listener;
          factory=ContactNameFactory.getInstance(context);
          mChecked = new ArrayList<Boolean>();
          // Every row starts checked, so the first count reported equals the list size; for an
          // empty list nothing is reported.
          if( list.size()>0){
        	  for(int i=0;i<list.size();i++){
        		  mChecked.add(true);
        		  mmsCount=list.size();
        	  }
        	  this.listener.onCountChanged(mmsCount);
        	  mmsCount=0;
          }          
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

    static class ViewHolder {
        CheckBox selected;
        TextView name;
        TextView sub;
        boolean isChecked;
    }
    @Override
    public View getView(final int p, View convertView, ViewGroup parent) {
    	
    	final ViewHolder holder;
        if(convertView==null){
            convertView= LayoutInflater.from(context).inflate(R.layout.mms_list_item, null);
            holder=new ViewHolder();
            holder.selected=(CheckBox)convertView.findViewById(R.id.mmsCheckBox);
            holder.name=(TextView)convertView.findViewById(R.id.nameText);
            holder.sub=(TextView)convertView.findViewById(R.id.subText);
            convertView.setTag(holder);
        }else
        {
            holder=(ViewHolder) convertView.getTag();

        }
        // A new listener is set on each bind because p changes when a recycled row is reused. The
        // row click flips the checkbox, stores its new state at p and counts every true flag; for
        // example, 5 rows with 2 unchecked report 3.
        convertView.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			CheckBox cb=(CheckBox) v.findViewById(R.id.mmsCheckBox);
    			cb.setChecked(cb.isChecked()? false : true);
    			
    			mChecked.set(p, cb.isChecked());
    			for(int i=0;i<list.size();i++){
    				if(mChecked.get(i)){
    					mmsCount++;
    				}
    			}
                listener.onCountChanged(mmsCount);
                mmsCount=0;
    			notifyDataSetChanged();
    		}
        });
        
    	// Restores the checkbox from the flag list, since a recycled view may still show another
    	// row's state.
    	holder.selected.setChecked(mChecked.get(p));   	
        holder.selected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                if(view instanceof CheckBox){
                	CheckBox cb=(CheckBox)view;
                	cb.setChecked(cb.isChecked());
                	// A CheckBox toggles itself on click before this runs, so its current state is
                	// the user's new choice.
                	mChecked.set(p, cb.isChecked());
                	for(int i=0;i<list.size();i++){
        				if(mChecked.get(i)){
        					mmsCount++;
        				}
        			}
                    listener.onCountChanged(mmsCount);
                    mmsCount=0;
                	notifyDataSetChanged();                	
                }
			}
		});
        

        // Falls back to the raw address when the lookup finds no contact name.
        String name = factory.getContactNameByAddress(list.get(p).getAddress());
        if (name == null)
            name = list.get(p).getAddress();
        holder.name.setText(name);
        // Only an empty subject switches to the abstract; any other subject value is shown as is.
        if(!"".equals(list.get(p).getSubject())){
            holder.sub.setText(list.get(p).getSubject());
        }else
        {
            holder.sub.setText(list.get(p).getAbst());
        }


        return convertView;
    }

    /**
     * Sets every flag to selectStatu and reports either the list size when selecting or zero when
     * clearing, then redraws; an empty list reports zero.
     */
    public void selectByStatus(boolean selectStatu){ 	
    	mChecked.clear();
    	for(int i=0;i<list.size();i++){
    		if(selectStatu){
    			mChecked.add(selectStatu);
    			mmsCount++;
    		}else{
    			mChecked.add(selectStatu);
    			mmsCount=0;
    		}
    	}
    	listener.onCountChanged(mmsCount);
    	mmsCount=0;
    	notifyDataSetChanged();   	
    }
    
    /**
     * Walks the flag list, so only indexes it covers are returned; each call builds a new list.
     */
    public List<RequestMmsEntity> getSelectEntities(){
    	List<RequestMmsEntity> mmsEntities = new ArrayList<RequestMmsEntity>();
    	for(int i=0;i<mChecked.size();i++){
			if(mChecked.get(i)){
				mmsEntities.add(list.get(i));
			}
		}
    	return mmsEntities;
    }
    
}
